package com.pelvalin.media;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.pelvalin.logger.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Video capture via the camera on Android
 */
public class VideoCapture {
    
    /**
     * Callback indicating a video frame is captured by the camera
     */
    public interface CaptureListener {
        
        /**
         * Get triggered when a video frame is captured
         * 
         * @param data The frame of YUV data
         * @param width The width of the frame
         * @param height The height of the frame
         * @param orientation The orientation of the camera
         * @param facing The facing of the camera
         */
        public void onYUVFrame(final byte[] data, final int width,
                final int height, final int orientation, final int facing);
    }
    
    /**
     * Predefined video quality setting for easy configuration
     *
     */
    public enum Quality {
        LOW("low"), MEDIUM("medium"), HIGH("high");
        
        private final String quality;
        
        private Quality(final String quality) {
            this.quality = quality;
        }
        
        @Override
        public String toString() {
            return quality;
        }
    }
    
    /**
     * Supported camera type 
     *
     */
    public enum CameraType {
        DEFAULT("default"), FRONT("front"), BACK("back");
        
        private final String camera;
        
        private CameraType(final String camera) {
            this.camera = camera;
        }
        
        @Override
        public String toString() {
            return camera;
        }
    }
    
    /**
     * Exception captured during capture
     *
     */
    public static class CaptureException extends Exception {
        private static final long serialVersionUID = 1L;
        
        public CaptureException(final String message) {
            super(message);
        }
    }
    
    private static final String LOG_TAG = "VideoCapture";
    /**
     * The camera handle owned by this instance; stop() or a camera error on this instance
     * releases it.
     */
    private Camera camera;
    private int cameraId;
    private int width;
    private int height;
    private CaptureListener captureListener;
    private int orientation;
    private int facing;
    private Quality quality;
    private final Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
        
        @Override
        public void onError(final int error, final Camera camera) {
            Log.e(LOG_TAG, "VideoCapture error: " + error);
            // A camera error releases the camera; afterwards isStarted() reports false and the
            // setters throw IllegalStateException.
            stop();
        }
    };
    
    /**
     * Stays -1 unless a frame rate is requested. start() uses the smallest-size, lowest-rate
     * branch when width and height are left at 0.
     */
    private int frameRate = -1;
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        
        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            try {
                final Camera.Size size = camera.getParameters().getPreviewSize();
                // This is the size of a 12-bit-per-pixel YUV 4:2:0 frame, e.g. 640x480 gives
                // 460800 bytes. Buffers of any other length are dropped rather than passed on with
                // mismatched dimensions, such as frames produced before a preview size change.
                final int yuvLength = size.width * size.height * 3 / 2;
                if (yuvLength == data.length) {
                    // orientation and facing are the sensor values cached in openCamera, not the
                    // value given to setCaptureOrientation.
                    captureListener.onYUVFrame(data, size.width, size.height, orientation, facing);
                }
            } catch (final Exception e) {
                // Exceptions from the listener or the parameter query are logged here and do not
                // propagate into the camera's preview callback.
                Log.e(LOG_TAG, "onPreviewFrame exception: " + e.getMessage());
            }
        }
    };
    
    /**
     * Constructor to initialize the {@link VideoCapture} and open the camera, the smallest available resolution and the lowest FPS of the camera will be used
     * 
     * @param cameraType The {@link CameraType capture camera type}
     * @param captureListener The {@link CaptureListener capture callback} to receive video frames 
     * @throws IllegalArgumentException Argument not availble or null
     * @throws CaptureException Camera cannot be opened
     */
    public VideoCapture(final CameraType cameraType, final CaptureListener captureListener) throws IllegalArgumentException,
            CaptureException {
        if (captureListener == null) {
            throw new IllegalArgumentException();
        }
        
        if (cameraType == CameraType.FRONT) {
            cameraId = findFrontFacingCamera();
        } else if (cameraType == CameraType.BACK) {
            cameraId = findBackFacingCamera();
        } else if (cameraType == CameraType.DEFAULT) {
            // DEFAULT prefers the front camera and falls back to the back one.
            cameraId = findFrontFacingCamera();
            if (cameraId < 0) {
                cameraId = findBackFacingCamera();
            }
        } else {
            throw new IllegalArgumentException();
        }
        
        // A missing camera is reported as IllegalArgumentException; CaptureException is kept for a
        // camera that fails to open.
        if (cameraId < 0) {
            throw new IllegalArgumentException("Camera is not available");
        }
        
        this.captureListener = captureListener;
        // Only the camera is opened here; resolution and frame rate are applied later in start().
        openCamera();
    }
    
    /**
     * Constructor to initialize the {@link VideoCapture} and open the camera by specifying resultion and FPS.
     * The nearest match will be choose to fit the camera.
     * 
     * @param cameraType The {@link CameraType capture camera type}
     * @param captureListener The {@link CaptureListener capture callback} to receive video frames
     * @param width Desired width of the capture yuv data
     * @param height Desired height of the capture yuv data
     * @param frameRate Desired frame rate of the capture video
     * @throws IllegalArgumentException Argument not availble or null
     * @throws CaptureException Camera cannot be opened
     */
    public VideoCapture(final CameraType cameraType, final CaptureListener captureListener, final int width, final int height,
            final int frameRate) throws IllegalArgumentException, CaptureException {
        if ((captureListener == null) || (width <= 0) || (height <= 0) || (frameRate <= 0)) {
            throw new IllegalArgumentException();
        }
        
        if (cameraType == CameraType.FRONT) {
            cameraId = findFrontFacingCamera();
        } else if (cameraType == CameraType.BACK) {
            cameraId = findBackFacingCamera();
        } else if (cameraType == CameraType.DEFAULT) {
            cameraId = findFrontFacingCamera();
            if (cameraId < 0) {
                cameraId = findBackFacingCamera();
            }
        } else {
            throw new IllegalArgumentException();
        }
        
        if (cameraId < 0) {
            throw new IllegalArgumentException();
        }
        
        this.captureListener = captureListener;
        // Stored for start(), which applies them after the preview surface is attached.
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        openCamera();
    }
    
    /**
     * Constructor to initialize the {@link VideoCapture} and open the camera by specifying a predefined {@link Quality capture quality}
     * The nearest match will be choose to fit the camera.
     * 
     * @param cameraType The {@link CameraType capture camera type}
     * @param captureListener The {@link CaptureListener capture callback} to receive video frames
     * @param quality The predefined {@link Quality capture quality}
     * @throws IllegalArgumentException Argument not availble or null
     * @throws CaptureException Camera cannot be opened
     */
    public VideoCapture(final CameraType cameraType, final CaptureListener captureListener, final Quality quality)
            throws IllegalArgumentException, CaptureException {
        if ((captureListener == null) || (quality == null)) {
            throw new IllegalArgumentException();
        }
        
        if (cameraType == CameraType.FRONT) {
            cameraId = findFrontFacingCamera();
        } else if (cameraType == CameraType.BACK) {
            cameraId = findBackFacingCamera();
        } else if (cameraType == CameraType.DEFAULT) {
            cameraId = findFrontFacingCamera();
            if (cameraId < 0) {
                cameraId = findBackFacingCamera();
            }
        } else {
            throw new IllegalArgumentException();
        }
        
        if (cameraId < 0) {
            throw new IllegalArgumentException();
        }
        
        // Stored for start(), which applies it after the preview surface is attached.
        this.quality = quality;
        this.captureListener = captureListener;
        openCamera();
    }
    
    /**
     * Find the back facing camera
     * 
     * @return The id of the back facing camera, -1 if no match camera found
     */
    public static int findBackFacingCamera() {
        // Returns the lowest id with back facing, so any further back cameras are never chosen.
        for (int i = 0, cameraCount = Camera.getNumberOfCameras(); i < cameraCount; i++) {
            final Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Find the front facing camera
     * 
     * @return The id of the front facing camera, -1 if no match camera found
     */
    public static int findFrontFacingCamera() {
        for (int i = 0, cameraCount = Camera.getNumberOfCameras(); i < cameraCount; i++) {
            final Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Get a list of available cameras
     * 
     * @return A list of available camera 
     */
    public static List<String> getCameras() {
        
        final List<String> cameras = new ArrayList<String>();
        // Only front and back cameras are listed, in id order. Positions match camera ids only
        // when every camera has one of those facings.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameras.add("Front facing camera");
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameras.add("Back facing camera");
            }
        }
        
        return cameras;
    }
    
    /**
     * Get a list of available fps ranges
     * 
     * @return A list of available fps ranges
     * @throws IllegalStateException Camera is not opened
     */
    public synchronized List<int[]> getAvailableFpsRange() throws IllegalStateException {
        if (camera == null) {
            throw new IllegalStateException();
        }
        return camera.getParameters().getSupportedPreviewFpsRange();
    }
    
    /**
     * Get a list of availabel resolutions
     * 
     * @return A list of available resolutions
     * @throws IllegalStateException Camera is not opened
     */
    public synchronized List<Camera.Size> getAvailableResolutions() throws IllegalStateException {
        if (camera == null) {
            throw new IllegalStateException();
        }
        return camera.getParameters().getSupportedPreviewSizes();
    }
    
    /**
     * Get the current fps range
     * 
     * @return An {@code int} array with lower range at index 0 and upper range at index 1
     * @throws IllegalStateException Camera is not opened
     */
    public synchronized int[] getFpsRange() throws IllegalStateException {
        if (camera == null) {
            throw new IllegalStateException();
        }
        
        final int[] ranges = new int[2];
        final Camera.Parameters parameters = camera.getParameters();
        parameters.getPreviewFpsRange(ranges);
        return ranges;
    }
    
    /**
     * Get current frame rate
     */
    public synchronized int getFrameRate() {
        return frameRate;
    }
    
    /**
     * Get the current {@link Quality}, null if not set by user
     */
    public synchronized Quality getQuality() {
        return quality;
    }
    
    /**
     * Get the current {@link Camera.Size resolution}
     * 
     * @return The current resolution
     * @throws IllegalStateException Camera is not opened
     */
    public synchronized Camera.Size getResolution() throws IllegalStateException {
        if (camera == null) {
            throw new IllegalStateException();
        }
        return camera.getParameters().getPreviewSize();
    }
    
    /**
     * Check if capture is started
     * 
     * @return {@code true} if capture is started, {@code false} otherwise
     */
    public synchronized boolean isStarted() {
        return (camera != null);
    }
    
    /**
     * Set desired capture orientation
     * 
     * @param orientation The capture orientation in steps of 90 degrees
     * @throws IllegalStateException Camera is not opened
     * @throws IllegalArgumentException Argument is not supported
     */
    public synchronized void setCaptureOrientation(final int orientation) throws IllegalStateException, IllegalArgumentException {
        if (camera == null) {
            throw new IllegalStateException();
        }
        
        // The preview is stopped while reconfiguring, and the callbacks are attached again before
        // it restarts.
        camera.stopPreview();
        
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        
        // orientation counts quarter turns, e.g. 1 means 90 degrees.
        final int degrees = orientation * 90;
        int result;
        
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera preview is mirrored, so the rotation is added and then inverted.
            // Example: sensor 270 with orientation 0 gives 270, which is inverted to 90. The
            // double modulo keeps the result within 0..359.
            result = (info.orientation + degrees) % 360;
            result = ((360 - result) % 360 + 360) % 360;
        } else {
            // For the back camera the rotation is subtracted, and 360 is added before the modulo
            // so a negative difference wraps. Example: sensor 90 with orientation 2 gives (90 -
            // 180 + 360) % 360 = 270.
            result = (info.orientation - degrees + 360) % 360;
        }
        
        try {
            // An angle that setDisplayOrientation rejects surfaces as IllegalArgumentException,
            // and the preview is left stopped.
            camera.setDisplayOrientation(result);
        } catch (final RuntimeException e) {
            throw new IllegalArgumentException();
        }
        
        camera.setPreviewCallback(previewCallback);
        camera.setErrorCallback(errorCallback);
        camera.startPreview();
    }
    
    /**
     * Set the desired capture fps range
     * 
     * @param min The desired minimum fps range
     * @param max The desired maximum fps range
     * @throws IllegalStateException Camera is not opened
     * @throws IllegalArgumentException Argument is not supported
     */
    public synchronized void setFpsRange(final int min, final int max) throws IllegalStateException, IllegalArgumentException {
        if (camera == null) {
            throw new IllegalStateException();
        }
        
        // Values are in thousandths of a frame per second, as in getAvailableFpsRange. If
        // setParameters rejects them, IllegalArgumentException is thrown and the preview is left
        // stopped.
        camera.stopPreview();
        final Camera.Parameters cameraParameters = camera.getParameters();
        
        cameraParameters.setPreviewFpsRange(min, max);
        
        try {
            camera.setParameters(cameraParameters);
        } catch (final RuntimeException e) {
            throw new IllegalArgumentException();
        }
        
        camera.setPreviewCallback(previewCallback);
        camera.setErrorCallback(errorCallback);
        camera.startPreview();
    }
    
    /**
     * Set the desired capture frame rate
     * 
     * @param frameRate The desired frame rate
     * @throws IllegalStateException Camera is not opened
     */
    public synchronized void setFrameRate(final int frameRate) throws IllegalStateException {
        if (camera == null) {
            throw new IllegalStateException();
        }
        
        // Ranges are scaled by 1000, so the request is scaled to match and compared only with each
        // range's upper bound. Example: 15 against {7500,15000} and {15000,30000} gives diffs 0
        // and 15000, so the first range wins. Ties keep the earlier range. At least one range must
        // be listed.
        final List<int[]> fpsRanges = getAvailableFpsRange();
        int[] fpsRange = fpsRanges.get(0);
        float minDiff = Float.MAX_VALUE;
        for (final int[] range : fpsRanges) {
            final float diff = Math.abs(range[1] - frameRate * 1000);
            if (diff < minDiff) {
                minDiff = diff;
                fpsRange = range;
            }
        }
        
        setFpsRange(fpsRange[0], fpsRange[1]);
        Log.d(LOG_TAG, "The selected FPS ranage is " + fpsRange[0] / 1000 + "-" + fpsRange[1] / 1000);
        // The stored rate is the chosen upper bound in whole frames and may differ from the
        // request.
        this.frameRate = fpsRange[1] / 1000;
    }
    
    /**
     * Set the desired capture {@link Quality capture quality}
     * 
     * @param quality The desired capture quality
     * @return {@code true} if the {@link Quality capture quality} is set, {@code false} if the {@link Quality capture quality} is not set
     * 
     * @throws IllegalStateException Camera is not opened
     * @throws IllegalArgumentException Argument is not supported
     */
    public synchronized boolean setQuality(final Quality quality) throws IllegalStateException, IllegalArgumentException {
        
        if (camera == null) {
            throw new IllegalStateException();
        }
        
        final List<Camera.Size> resolutions = getAvailableResolutions();
        if (resolutions.isEmpty()) {
            return false;
        }
        
        // These defaults equal MEDIUM and are used when quality is null.
        int expectedWidth = 640;
        int expectedHeight = 480;
        int expectedFr = 20;
        if (quality == Quality.LOW) {
            expectedWidth = 176;
            expectedHeight = 144;
            expectedFr = 10;
        } else if (quality == Quality.MEDIUM) {
            expectedWidth = 640;
            expectedHeight = 480;
            expectedFr = 20;
        } else if (quality == Quality.HIGH) {
            expectedWidth = 1280;
            expectedHeight = 720;
            expectedFr = 20;
        }
        
        Camera.Size nearestSize = resolutions.get(0);
        float minDiff = Float.MAX_VALUE;
        for (final Camera.Size size : resolutions) {
            // Only sizes with both sides a multiple of 16 are candidates. If none qualify, the
            // first listed size is used even if it is unaligned.
            if ((size.width % 16 != 0) || (size.height % 16 != 0)) {
                continue;
            }
            // Distance is the mean absolute difference of the sides. Example: target 640x480
            // against 1280x720 gives (640 + 240) / 2 = 440. Ties keep the earlier size.
            final float diff = (Math.abs(size.width - expectedWidth) + Math.abs(size.height - expectedHeight)) / 2.0f;
            if (diff < minDiff) {
                minDiff = diff;
                nearestSize = size;
            }
        }
        
        // Resolution is set before the frame rate, and each step restarts the preview.
        setResolution(nearestSize.width, nearestSize.height);
        Log.d(LOG_TAG, "The selected resolution for quality " + quality + " is " + nearestSize.width + "x" + nearestSize.height);
        setFrameRate(expectedFr);
        // The quality is stored only after both settings succeed.
        this.quality = quality;
        return true;
    }
    
    /**
     * Set the desired capture resolution
     * 
     * @param width The desired capture width
     * @param height The desired capture height
     * @throws IllegalStateException Camera is not opened
     * @throws IllegalArgumentException Argument is not supported
     */
    public synchronized void setResolution(final int width, final int height) throws IllegalStateException, IllegalArgumentException {
        if (camera == null) {
            throw new IllegalStateException();
        }
        
        camera.stopPreview();
        final Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        
        try {
            camera.setParameters(parameters);
        } catch (final RuntimeException e) {
            throw new IllegalArgumentException();
        }
        camera.setPreviewCallback(previewCallback);
        camera.setErrorCallback(errorCallback);
        camera.startPreview();
    }
    
    /**
     * Start the video capture
     * 
     * @param surface The preview on screen, surface must not be {@code null}
     * @throws CaptureException Cannot start capture
     */
    @SuppressLint("InlinedApi")
    public synchronized void start(final SurfaceHolder surface) throws CaptureException {
        
        try {
            // The surface is attached first. If that fails, the camera is released and isStarted()
            // reports false.
            camera.setPreviewDisplay(surface);
        } catch (final IOException e) {
            camera.release();
            camera = null;
            throw new CaptureException("Cannot attach preview surface");
        }
        
        // A stored quality takes precedence over an explicit width, height and frame rate.
        if (quality != null) {
            setQuality(quality);
        } else {
            // Only the size-and-rate constructor sets a positive width and height. The other
            // constructors leave them at 0 and reach the smallest-size branch unless a quality is
            // set.
            if ((width > 0) && (height > 0) && (frameRate >= 0)) {
                try {
                    setResolution(width, height);
                } catch (final Exception e) {
                    throw new CaptureException("Cannot set resolution");
                }
                try {
                    setFrameRate(frameRate);
                } catch (final Exception e) {
                    throw new CaptureException("Cannot set framerate");
                }
            } else {
                final List<Camera.Size> resolutions = getAvailableResolutions();
                if (resolutions.isEmpty()) {
                    throw new CaptureException("No available capture resolutions");
                }
                
                Camera.Size nearestSize = resolutions.get(0);
                for (final Camera.Size size : resolutions) {
                    if ((size.width % 16 != 0) || (size.height % 16 != 0)) {
                        continue;
                    }
                    // The candidate is replaced whenever either side is smaller.
                    if ((size.width < nearestSize.width) || (size.height < nearestSize.height)) {
                        nearestSize = size;
                    }
                }
                
                setResolution(nearestSize.width, nearestSize.height);
                // A request of 1 fps picks the range whose upper bound is closest to 1000,
                // normally the lowest.
                setFrameRate(1);
            }
        }
    }
    
    /**
     * Stop the video capture
     */
    public synchronized void stop() {
        if (camera != null) {
            camera.stopPreview();
            // The preview callback is cleared before release so no further frames reach the
            // listener.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }
    
    /**
     * Open the camera for capturing
     * 
     * @throws CaptureException Failed to open camera
     */
    private void openCamera() throws CaptureException {
        try {
            // Camera.open throws RuntimeException when the camera is in use or cannot be
            // connected, and this is reported as CaptureException.
            camera = Camera.open(cameraId);
        } catch (final RuntimeException e) {
            throw new CaptureException("Cannot open camera.");
        }
        
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        
        // These values are cached here and attached to every frame delivered to the listener.
        orientation = info.orientation;
        facing = info.facing;
    }
}
