/*
 * Drives HappyStudioActivity under Robolectric with two registered cameras and ShadowVisageTracker
 * standing in for the activity's two native methods. It checks the Unity player launch, which
 * camera each request opens and at what preview size, the orientation and frames handed to the
 * tracker, camera release across close, pause, resume and destroy, and how permission results are
 * passed to PermissionsChecker. Each test gets a freshly set-up activity from launch. The shadow's
 * frame list and PermissionsChecker.Results are static, so they are cleared before they are read.
 */
package com.oblanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import visage.ShadowVisageTracker;

@RunWith(RobolectricTestRunner.class)
public class HappyStudioActivityTest
{
    /**
     * Camera ids as registered in launch; the tests compare them with the id the activity opened
     * last.
     */
    static final int BACK = 0, FRONT = 1;

    ActivityController<HappyStudioActivity> controller;
    HappyStudioActivity activity;

    @Before
    public void launch()
    {
        // The back camera's sensor is at 90 degrees and the front one's at 270, so the orientation
        // sent to the tracker can be traced for each camera.
        addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // frames is static and outlives a test, so it is cleared here and index 0 in a test is
        // that test's first frame.
        ShadowVisageTracker.frames.clear();
        // setup runs create, start and resume, so each test begins with a resumed activity.
        controller = Robolectric.buildActivity(HappyStudioActivity.class).setup();
        activity = controller.get();
    }

    static void addCamera(int id, int facing, int orientation)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Checks the size and NV21 format the activity set on the camera, and that preview is running.
     */
    static void assertPreviewing(Camera camera, int width, int height)
    {
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(width, parameters.getPreviewSize().width);
        assertEquals(height, parameters.getPreviewSize().height);
        assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void launchStartsUnityPlayerWithCrossfadeRotation()
    {
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals(WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE,
                activity.getWindow().getAttributes().rotationAnimation);
        assertEquals("com.ralnotra.happystudio.eu", activity.getPackageName());
        // the real ProviderInstaller ran and its failure, with no Play services here, was caught
        assertEquals("Google Play Services not available.",
                ShadowLog.getLogsForTag("SecurityException").get(0).msg);
    }

    @Test
    public void grabFromCameraStreamsFramesOfTheCameraThatPickCamNames()
    {
        // The display is put at ROTATION_90 so that its 90 degrees enter the orientation given to
        // the tracker.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);

        // pickCam CAMERA_FACING_FRONT picks the first back-facing camera
        activity.grabFromCamera(600, 500, Camera.CameraInfo.CAMERA_FACING_FRONT);

        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
        // A request for 600x500 ends in a 640x480 preview.
        assertPreviewing(activity._camera, 640, 480);
        assertEquals(0, ShadowVisageTracker.orientation); // 90 less the display's 90
        assertEquals(640, ShadowVisageTracker.width);
        assertEquals(480, ShadowVisageTracker.height);
        assertEquals(0, ShadowVisageTracker.facing);

        // Ten buffers are added, each one NV21 frame: 640 * 480 * 3 / 2 = 460800 bytes.
        List<byte[]> buffers = shadowOf(activity._camera).getAddedCallbackBuffers();
        assertEquals(10, buffers.size());
        assertEquals(640 * 480 * 3 / 2, buffers.get(0).length);
        byte[] frame = buffers.get(0);
        // A delivered buffer must reach writeFrame as the same array and then be handed back to
        // the camera, which puts it last in the added-buffer list.
        shadowOf(activity._camera).invokePreviewCallback(frame);
        assertSame(frame, ShadowVisageTracker.frames.get(0));
        assertSame(frame, buffers.get(buffers.size() - 1));

        // The back camera is closed before the next grab opens the front one.
        activity.closeCamera();

        // any other pickCam picks the first front-facing camera; -1 asks for 320x240
        activity.grabFromCamera(-1, -1, Camera.CameraInfo.CAMERA_FACING_BACK);

        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
        assertPreviewing(activity._camera, 320, 240);
        assertEquals(0, ShadowVisageTracker.orientation); // 270 plus the display's 90
        assertEquals(1, ShadowVisageTracker.facing);
    }

    @Test
    public void closeCameraStopsAndReleasesItOnce()
    {
        activity.grabFromCamera(320, 240, Camera.CameraInfo.CAMERA_FACING_BACK);
        Camera camera = activity._camera;

        activity.closeCamera();
        // The second call must find _camera null and do nothing, rather than stop or release the
        // camera again.
        activity.closeCamera();

        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(activity._camera);
    }

    @Test
    public void pauseReleasesTheCameraAndResumeReopensItAtTheChosenSize()
    {
        activity.grabFromCamera(600, 500, Camera.CameraInfo.CAMERA_FACING_BACK);
        Camera before = activity._camera;

        // Pausing must release the camera.
        controller.pause();
        assertTrue(shadowOf(before).isReleased());

        controller.resume();
        assertNotSame(before, activity._camera);
        // The grab asked for CAMERA_FACING_BACK, which picks the front camera, and resume keeps
        // that pick and the 640x480 size chosen for 600x500.
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
        assertPreviewing(activity._camera, 640, 480);

        Camera reopened = activity._camera;
        // destroy must release the reopened camera as well.
        controller.destroy();
        assertTrue(shadowOf(reopened).isReleased());
    }

    @Test
    public void permissionResultsOfTheCheckersRequestAreKept()
    {
        // Results is static, so entries left by earlier tests are cleared first.
        PermissionsChecker.Results.clear();
        String[] permissions = { "android.permission.CAMERA", "android.permission.RECORD_AUDIO" };
        int[] grants = { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED };

        // A request code other than REQUEST_CODE is not the checker's, so Results must stay empty.
        activity.onRequestPermissionsResult(PermissionsChecker.REQUEST_CODE + 1, permissions, grants);
        assertTrue(PermissionsChecker.Results.isEmpty());

        activity.onRequestPermissionsResult(PermissionsChecker.REQUEST_CODE, permissions, grants);
        assertEquals(PackageManager.PERMISSION_GRANTED, PermissionsChecker.Results.get(permissions[0]));
        assertEquals(PackageManager.PERMISSION_DENIED, PermissionsChecker.Results.get(permissions[1]));

        // claimed results stay away from the base class; others go on to it
        assertTrue(PermissionsChecker.onReceivePermission(PermissionsChecker.REQUEST_CODE, new String[0], new int[0]));
        // A foreign request code returns false and adds nothing, so the two entries from the
        // earlier call are all that remain.
        assertFalse(PermissionsChecker.onReceivePermission(PermissionsChecker.REQUEST_CODE + 1, permissions, grants));
        assertEquals(2, PermissionsChecker.Results.size());
    }
}
