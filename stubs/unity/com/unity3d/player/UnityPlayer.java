// Stand-in for the Unity engine's player class, which is not rebuilt here: it holds only the
// activity that the engine runs in, as the download service reads it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;
}
