// Stand-in for the Unity engine's player activity, which is not rebuilt here: it only makes the
// created activity the engine's current one, as the engine does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        UnityPlayer.currentActivity = this;
    }
}
