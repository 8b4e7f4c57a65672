/*
 * Opens an Android camera and streams its NV21 preview frames into a native tracking plugin, tying
 * the camera to this Unity activity's lifecycle. grabFromCamera does the setup: it chooses the
 * device with getCameraId, sets the preview size, preallocates frame buffers and reports rotation,
 * size and facing through setParameters before starting the preview. Each frame goes to
 * writeFrame, and its buffer is then returned to the camera. onPause and onDestroy release the
 * camera through closeCamera, and onResume calls grabFromCamera again with the stored size and
 * camera choice.
 */
package com.oblanex;

import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.util.List;

public class HappyStudioActivity extends UnityPlayerActivity
{
    public final String TAG = "JavaCamTrackerView";
    /**
     * -1 means no size yet, and grabFromCamera turns that into 320x240; after a successful open
     * these hold the actual preview size, which onResume passes back in.
     */
    int _imageWidth = -1, _imageHeight = -1;
    Camera _camera;
    SurfaceTexture _surfaceTexture;
    int _orientation;
    
    /**
     * _pickCam keeps the last request so onResume can repeat it; _camId is the index from
     * getCameraId, or -1 when nothing matched.
     */
    int _pickCam = -1, _camId = -1;
    /**
     * Becomes true after the first successful open and is not cleared by closeCamera, so from then
     * on every onResume reopens the camera.
     */
    boolean _openCam = false;
    
    /**
     * setParameters takes a rotation in degrees (0 to 359), the actual preview size and facing (1
     * for front, 0 otherwise); writeFrame takes one NV21 frame.
     */
    public native static void setParameters(int orientation, int width, int height, int facing);
    public native static void writeFrame(byte[] data);
    
    Camera.PreviewCallback _previewCallback;
    static
    {
        System.loadLibrary("VisageVision");
        System.loadLibrary("VisageTrackerUnityPlugin");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setRotationAnimation();
        updateAndroidSecurityProvider();
    }

    @Override
    public void onPause()
    {
        // Releasing before the superclass pauses frees the exclusive camera device while the
        // activity is in the background.
        closeCamera();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Reopen the camera if it was open before the pause
        if(_openCam)
            grabFromCamera(_imageWidth, _imageHeight, _pickCam);
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        // Results that PermissionsChecker does not handle (it returns false) go on to Unity's own
        // handler.
        if (! PermissionsChecker.onReceivePermission (requestCode, permissions, grantResults))
            super.onRequestPermissionsResult (requestCode, permissions, grantResults);
    }
    
    // Picks the supported preview size closest to the requested one
    private void setPreviewSize (Camera.Parameters cameraPars, int width, int height)
    {
        List <Camera.Size> previewSizes = cameraPars.getSupportedPreviewSizes ();
        
        // Size choice uses Euclidean distance: for a 320x240 request, 352x288 scores
        // sqrt(32²+48²)≈57.7 and 320x240 scores 0, so 320x240 wins; the strict < keeps the earlier
        // entry on ties.
        int bestSize = 0;
        double bestSizeDist = Double.MAX_VALUE;
        
        for (int s = 0; s < previewSizes.size (); s ++)
        {
            double dist = Math.sqrt (Math.pow (previewSizes.get (s).width - width, 2) + 
                                        Math.pow (previewSizes.get (s).height - height, 2));
            
            if (dist < bestSizeDist)
            {
                bestSizeDist = dist;
                bestSize = s;
            }
        }

        cameraPars.setPreviewSize (previewSizes.get (bestSize).width, previewSizes.get (bestSize).height);
    }
    
    public void grabFromCamera (int tmpImageWidth, int tmpImageHeight, int pickCam)
    {
        Log.d("HS-FR", "[HS-FR] : grabFromCamera() was called.");
        
        int facingCamera;

        // If either dimension is -1, both are replaced, giving 320x240.
        if (tmpImageWidth == -1 || tmpImageHeight == -1)
        {
            tmpImageWidth = 320;
            tmpImageHeight = 240;
        }

        _pickCam = pickCam;

        _camId = getCameraId (pickCam);

        _previewCallback = new Camera.PreviewCallback ()
        {
            @Override
            public void onPreviewFrame (byte[] data, Camera camera)
            {
                writeFrame (data);

                // Handing the buffer back lets the camera reuse it; without this the ten
                // preallocated buffers run out and callbacks stop.
                camera.addCallbackBuffer (data);
            }
        };

        try
        {
            _camera = Camera.open (_camId);
        }
        catch (Exception ex)
        {
            Log.d("HS-FR", "[HS-FR] : _camera was not opened.");
            Log.e (TAG, "Unable to open camera");
            Toast.makeText (getBaseContext (), "Unable to open camera", Toast.LENGTH_SHORT).show ();
            
            // On failure the stored size and _openCam are left as they were.
            return;
        }

        // The requested size is stored first so setPreviewSize can aim at it; the actual size
        // overwrites these fields later.
        _imageWidth = tmpImageWidth;
        _imageHeight = tmpImageHeight;

        Camera.Parameters tmpParams = _camera.getParameters ();

        setPreviewSize (tmpParams, _imageWidth, _imageHeight);

        tmpParams.setPreviewFormat (ImageFormat.NV21);

        _camera.setParameters (tmpParams);
        
        WindowManager wm = (WindowManager) getSystemService (WINDOW_SERVICE);

        int deviceRotation = wm.getDefaultDisplay ().getRotation ();
        
        Camera.Size sz = _camera.getParameters ().getPreviewSize ();

        Log.i (TAG, "Current preview size is " + sz.width + ", " + sz.height);
        
        // NV21 uses 12 bits per pixel, so a 320x240 preview needs 320*240*1.5 = 115200 bytes per
        // buffer.
        int bufferSize = (int) (sz.height * sz.width * 
                    (ImageFormat.getBitsPerPixel (_camera.getParameters ().getPreviewFormat ()) / 8.0));

        for (int k = 0; k < 10; k ++)
            _camera.addCallbackBuffer (new byte[bufferSize]);
        
        // The preview needs a target to run; frames are read through the callback, not drawn from
        // this texture.
        _surfaceTexture = new SurfaceTexture (0);

        try
        {
            _camera.setPreviewTexture (_surfaceTexture);
        }
        catch (IOException ioe)
        {
            // A failure here is only printed, and setup continues.
            ioe.printStackTrace ();
        }
        
        Camera.CameraInfo info = new Camera.CameraInfo ();
        Camera.getCameraInfo (_camId, info);

        _orientation = info.orientation;

        _imageWidth = sz.width;
        _imageHeight = sz.height;

        facingCamera = 0;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            facingCamera = 1;
        
        // deviceRotation is a quarter-turn count from 0 to 3, so
        // multiplying by 90 gives degrees. For a back camera with orientation 90 at rotation 1,
        // this gives (90 - 90 + 360) % 360 = 0. The added 360 keeps the result non-negative before
        // the modulo.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            setParameters ((_orientation + deviceRotation * 90) % 360, _imageWidth, _imageHeight, facingCamera);
        else
            setParameters ((_orientation - deviceRotation * 90 + 360) % 360, _imageWidth, _imageHeight, facingCamera);

        // The buffered callback is installed before startPreview so that the first frames also
        // reach writeFrame.
        _camera.setPreviewCallbackWithBuffer (_previewCallback);
        

        _camera.startPreview ();

        _openCam = true;
        Log.d("HS-FR", "[HS-FR] : _camera was opened.");
    }
    
    public void closeCamera ()
    {
        Log.d("HS-FR", "[HS-FR] : closeCamera() called.");
        
        // The null check makes a second call, such as onDestroy after onPause, do nothing.
        if (_camera != null)
        {
            _camera.stopPreview ();
            _camera.setPreviewCallbackWithBuffer (null);
            _camera.release ();
            _camera = null;
            // grabFromCamera makes a new texture each time, so the one for this camera goes with it
            _surfaceTexture.release ();

            Log.d("HS-FR", "[HS-FR] : _camera was released.");
        }
    }
    
    /**
     * Returns the first camera whose facing is opposite to pickCam: pickCam 1
     * (CAMERA_FACING_FRONT) gives the first back camera, and any other value, including 0 and -1,
     * gives the first front camera. Cameras facing neither way are skipped, and -1 means no match.
     */
    int getCameraId (int pickCam)
    {
        int nrCameras = Camera.getNumberOfCameras ();
        
        for (int i = 0; i < nrCameras; i ++)
        {
            Camera.CameraInfo info = new Camera.CameraInfo ();
            Camera.getCameraInfo (i, info);
            
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                if (pickCam != Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    return i;
                }
            }
            else
            {
                if  (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                {
                    if (pickCam == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    {
                        return i;
                    }
                }
            }
        }
        
        return -1;
    }

    private void setRotationAnimation()
    {
        Window win = getWindow();

        WindowManager.LayoutParams winParams = win.getAttributes();

        // The window crossfades instead of rotating when the device orientation changes.
        winParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;

        win.setAttributes(winParams);
    }

    private void updateAndroidSecurityProvider() {
        try {
            // Asks Google Play services to bring the security provider up to date; errors are
            // logged or ignored, so onCreate continues either way.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Thrown when Google Play Services is not installed, up-to-date, or enabled
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }
    }

    @Override
    public void onDestroy() {
        // If onPause has already closed the camera, this call does nothing.
        closeCamera();
        super.onDestroy();
    }
}
