package calritec.barcode;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs a camera preview into a SurfaceTexture and hands every preview frame (NV21) to the
 * detector, on the thread that receives the camera's callbacks. Like the play services
 * CameraSource, but frames can be filtered before detection and the capture can be set up for
 * close-up device codes.
 *
 * Instances come only from Builder. stop() closes the camera, so start() can open it again;
 * release() also releases the detector.
 */
@SuppressWarnings("deprecation")
public class FilteredCameraSource {

  private final Context mContext;
  private final Detector<?> mDetector;

  private int mFacing = CameraSource.CAMERA_FACING_BACK;
  private int mRequestedPreviewWidth = 1024;
  private int mRequestedPreviewHeight = 768;
  private float mRequestedFps = 30.0f;
  private String mFocusMode = null;
  private boolean mApplyFilters = false;
  private boolean mOptimizeForDeviceCode = false;

  private Camera mCamera;
  /**
   * The sensor orientation of the open camera in degrees, read when it is opened.
   */
  private int mSensorOrientation;
  /**
   * Null until the first start.
   */
  private Size mPreviewSize;
  /**
   * Frame.ROTATION_* value that turns the frames upright for the display rotation at start.
   */
  private int mFrameRotation;
  private int mNextFrameId = 0;

  private FilteredCameraSource(Context context, Detector<?> detector) {
    mContext = context;
    mDetector = detector;
  }

  /**
   * Opens the camera with the requested facing, sets it up and starts the preview into the given
   * texture. Throws IOException when there is no such camera or the texture cannot be used.
   */
  public FilteredCameraSource start(SurfaceTexture surfaceTexture) throws IOException {
    int cameraId = -1;
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
      Camera.getCameraInfo(i, cameraInfo);
      if (cameraInfo.facing == mFacing) {
        cameraId = i;
        break;
      }
    }
    if (cameraId == -1) {
      throw new IOException("Could not find requested camera.");
    }

    mSensorOrientation = cameraInfo.orientation;
    mCamera = Camera.open(cameraId);

    Camera.Parameters parameters = mCamera.getParameters();

    // The supported preview size closest to the requested one, by the sum of the width and
    // height differences.
    Camera.Size bestSize = null;
    int bestSizeDiff = Integer.MAX_VALUE;
    for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
      int diff = Math.abs(size.width - mRequestedPreviewWidth) + Math.abs(size.height - mRequestedPreviewHeight);
      if (diff < bestSizeDiff) {
        bestSize = size;
        bestSizeDiff = diff;
      }
    }
    parameters.setPreviewSize(bestSize.width, bestSize.height);
    mPreviewSize = new Size(bestSize.width, bestSize.height);

    // The supported fps range closest to the requested rate. Ranges are in fps * 1000.
    List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
    if (fpsRanges != null) {
      int requestedFps = (int) (mRequestedFps * 1000.0f);
      int[] bestRange = null;
      int bestRangeDiff = Integer.MAX_VALUE;
      for (int[] range : fpsRanges) {
        int diff = Math.abs(requestedFps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
            + Math.abs(requestedFps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        if (diff < bestRangeDiff) {
          bestRange = range;
          bestRangeDiff = diff;
        }
      }
      if (bestRange != null) {
        parameters.setPreviewFpsRange(bestRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], bestRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
      }
    }

    // optimizeForDeviceCode: device codes are small and read from close up, so the macro focus
    // mode is used instead of the requested one where the camera has it. Macro focus only moves
    // the lens on an autoFocus call, so one is made once the preview runs.
    List<String> focusModes = parameters.getSupportedFocusModes();
    String focusMode = mFocusMode;
    boolean macroFocus = false;
    if (mOptimizeForDeviceCode && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
      focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
      macroFocus = true;
    }
    if (focusMode != null && focusModes != null && focusModes.contains(focusMode)) {
      parameters.setFocusMode(focusMode);
    }

    parameters.setPreviewFormat(ImageFormat.NV21);

    // The preview is turned to match the display; the frames keep the sensor's orientation and
    // carry the rotation that turns them upright.
    int angle = (mSensorOrientation - getDisplayRotation() + 360) % 360;
    mFrameRotation = angle / 90;

    mCamera.setParameters(parameters);
    mCamera.setDisplayOrientation(angle);

    int bufferSize = mPreviewSize.getWidth() * mPreviewSize.getHeight() * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
    mCamera.setPreviewCallbackWithBuffer(new PreviewCallback());
    mCamera.addCallbackBuffer(new byte[bufferSize]);

    mCamera.setPreviewTexture(surfaceTexture);
    mCamera.startPreview();

    if (macroFocus) {
      mCamera.autoFocus(null);
    }

    return this;
  }

  /**
   * Stops the preview and closes the camera. Does nothing when it is not open.
   */
  public void stop() {
    if (mCamera == null) {
      return;
    }
    mCamera.stopPreview();
    mCamera.setPreviewCallbackWithBuffer(null);
    mCamera.release();
    mCamera = null;
  }

  /**
   * Stops the camera and releases the detector. The source is not used again after this.
   */
  public void release() {
    stop();
    mDetector.release();
  }

  /**
   * The preview size the camera runs at, in the sensor's orientation; null before the first
   * start.
   */
  public Size getPreviewSize() {
    return mPreviewSize;
  }

  /**
   * The current display rotation in degrees: 0, 90, 180 or 270.
   */
  public int getDisplayRotation() {
    DisplayManager displayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
    switch (displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRotation()) {
      case Surface.ROTATION_90:
        return 90;
      case Surface.ROTATION_180:
        return 180;
      case Surface.ROTATION_270:
        return 270;
      default:
        return 0;
    }
  }

  /**
   * True when the sensor's image is turned by a quarter against the display (sensor orientation
   * minus display rotation is 90 or 270), so the preview's width and height appear swapped.
   */
  public boolean shouldFlipAspect() {
    int diff = (mSensorOrientation - getDisplayRotation() + 360) % 360;
    return diff == 90 || diff == 270;
  }

  /**
   * applyFilters: stretches the contrast of the luminance (Y) plane, the first width * height
   * bytes of an NV21 frame, so its darkest pixel becomes 0 and its brightest 255. A frame of a
   * single brightness stays as it is.
   */
  private static void stretchLuminanceContrast(byte[] data, int width, int height) {
    int count = width * height;
    int min = 255;
    int max = 0;
    for (int i = 0; i < count; ++i) {
      int v = data[i] & 0xff;
      if (v < min) min = v;
      if (v > max) max = v;
    }
    if (max <= min) {
      return;
    }
    int range = max - min;
    for (int i = 0; i < count; ++i) {
      data[i] = (byte) (((data[i] & 0xff) - min) * 255 / range);
    }
  }

  /**
   * Passes each frame to the detector synchronously, then gives the buffer back to the camera for
   * the next frame.
   */
  private class PreviewCallback implements Camera.PreviewCallback {
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
      int width = mPreviewSize.getWidth();
      int height = mPreviewSize.getHeight();
      if (mApplyFilters) {
        stretchLuminanceContrast(data, width, height);
      }
      Frame frame = new Frame.Builder()
          .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
          .setId(mNextFrameId++)
          .setTimestampMillis(SystemClock.elapsedRealtime())
          .setRotation(mFrameRotation)
          .build();
      mDetector.receiveFrame(frame);
      camera.addCallbackBuffer(data);
    }
  }

  public static class Builder {
    private final FilteredCameraSource mSource;

    public Builder(Context context, Detector<?> detector) {
      mSource = new FilteredCameraSource(context, detector);
    }

    /**
     * CameraSource.CAMERA_FACING_BACK: the scanner's camera. The preview and frame rotation are
     * those of a back camera.
     */
    public Builder setFacing(int facing) {
      mSource.mFacing = facing;
      return this;
    }

    public Builder setRequestedPreviewSize(int width, int height) {
      mSource.mRequestedPreviewWidth = width;
      mSource.mRequestedPreviewHeight = height;
      return this;
    }

    public Builder setRequestedFps(float fps) {
      mSource.mRequestedFps = fps;
      return this;
    }

    /**
     * A Camera.Parameters.FOCUS_MODE_* value; it is used only where the camera supports it.
     */
    public Builder setFocusMode(String focusMode) {
      mSource.mFocusMode = focusMode;
      return this;
    }

    public Builder setApplyFilters(boolean applyFilters) {
      mSource.mApplyFilters = applyFilters;
      return this;
    }

    public Builder setOptimizeForDeviceCode(boolean optimizeForDeviceCode) {
      mSource.mOptimizeForDeviceCode = optimizeForDeviceCode;
      return this;
    }

    public FilteredCameraSource build() {
      return mSource;
    }
  }
}
