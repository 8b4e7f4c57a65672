// Stand-in for the Visage face tracker's native libraries (VisageVision, VisageTrackerUnityPlugin),
// which can't be had here: a Robolectric shadow of the activity's two native methods that keeps
// the last parameters and the frames it was given. robolectric.properties registers it.
package visage;

import com.oblanex.HappyStudioActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@Implements(HappyStudioActivity.class)
public class ShadowVisageTracker extends ShadowActivity
{
    public static int orientation, width, height, facing;
    public static final List<byte[]> frames = new ArrayList<>();

    @Implementation
    protected static void setParameters(int orientation, int width, int height, int facing)
    {
        ShadowVisageTracker.orientation = orientation;
        ShadowVisageTracker.width = width;
        ShadowVisageTracker.height = height;
        ShadowVisageTracker.facing = facing;
    }

    @Implementation
    protected static void writeFrame(byte[] data)
    {
        frames.add(data);
    }
}
