/*
 * Shows the back camera preview in a TextureView and feeds its frames to a barcode detector,
 * passing each detected code's display value to a native peer through JNI. Native code calls
 * startScanner to build a FilteredCameraSource and stop to release it. The camera starts only when
 * camera permission is granted, a source exists and the surface texture is available, so start is
 * retried from the surface callback and from onLayout after a size or rotation change. onLayout
 * sizes the texture view and can stretch it with a matrix to fill a square view. Detector results
 * are posted to the handler and dropped if the source was released meanwhile.
 */
package calritec.barcode

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Handler
import android.util.AttributeSet
import android.view.TextureView
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.zenrevo.utils.NativeContainer
import com.zenrevo.utils.Utils
import com.google.android.gms.common.images.Size
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

import calritec.MyLog

import java.io.IOException

class BarcodeScannerView : ViewGroup {

  /**
   * The current source: null before startScanner and after stop, and onItemUpdated checks it to
   * drop late results.
   */
  private var mCameraSource: FilteredCameraSource? = null

  // Tracks whether the surface texture is ready, so the camera is only started once it is.
  private var mSurfaceReady: Boolean = false

  /**
   * True between a successful cameraSource.start and the next stop, so start() can stop a running
   * camera before starting it again and onLayout can decide whether a restart is needed.
   */
  private  var mCameraRunning : Boolean = false
  private val mTextureView : TextureView

  /**
   * The no-argument Handler binds to the looper of the thread that constructs the view; detector
   * results are delivered through it.
   */
  private val mHandler : Handler = Handler()

  /**
   * The last laid-out size and display rotation, compared in onLayout to detect changes.
   */
  private var mCurSize : Size? = null
  private var mCurRotation : Int = 0

  private var mForceSquare = false
  /**
   * Native handle, 0 when built with the plain constructor; native callbacks are skipped while it
   * is 0.
   */
  private var mCppObject : Long = 0

  companion object {
    private const val CAPTURE_RES_X_REGULAR = 1024
    private const val CAPTURE_RES_Y_REGULAR = 768
    private const val CAPTURE_RES_X_FILTERED = 1024
    private const val CAPTURE_RES_Y_FILTERED = 768
  }

  constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {

    setBackgroundColor(Color.WHITE)

    mTextureView = TextureView(context)
    mTextureView.surfaceTextureListener = SurfaceCallback()
    addView(mTextureView)
    // Keeps the texture view at 128x128 until onLayout resizes it to the whole view.
    mTextureView.layout(0, 0, 128, 128)

    keepScreenOn = true
  }
  
  /**
   * Only ORIENTATION_PORTRAIT counts as portrait; undefined or square orientations are treated as
   * landscape.
   */
  private fun isPortraitMode(): Boolean {
    val orientation = context.resources.configuration.orientation

    return when (orientation) {
      Configuration.ORIENTATION_PORTRAIT -> true
      Configuration.ORIENTATION_LANDSCAPE -> false
      else -> false
    }
  }

  /**
   * Stores the native handle and stops the camera when the container is removed.
   */
  constructor(container: NativeContainer, cppObject: Long, context: Context, attrs: AttributeSet? = null)
      : this(context, attrs) {
    mCppObject = cppObject
    container.addOnRemoveCallback { onContainerRemoved() }
  }

  // this is accessible from C++
  fun startScanner(filter: Boolean, useDatamatrix: Boolean, optimizeForDeviceCode: Boolean) : Boolean {
    MyLog.d("BarcodeScannerView.startScanner()")
    return this.start(createCameraSource(filter, useDatamatrix, optimizeForDeviceCode))
  }

  // this is accessible from C++
  fun setForceSquareAspect(force: Boolean) {
    mForceSquare = force
  }

  /**
   * Data matrix uses LibDMTXDetector with the native handle; otherwise the Play Services detector
   * is limited to QR codes. A detector that is not operational is only logged, and the source is
   * still built at 1024x768, 15 fps, with continuous-picture focus.
   */
  private fun createCameraSource(filter: Boolean, useDatamatrix: Boolean, optimizeForDeviceCode: Boolean): FilteredCameraSource {
    val context = context.applicationContext
    val barcodeDetector: Detector<Barcode> =
      if (useDatamatrix)
        LibDMTXDetector.Builder(context).setCppObject(mCppObject).build()
      else
        BarcodeDetector.Builder(context)
          .setBarcodeFormats(Barcode.QR_CODE)
          .build()

    val barcodeTrackerFactory = BarcodeTrackerFactory(this)
    barcodeDetector.setProcessor(
      MultiProcessor.Builder(barcodeTrackerFactory)
        .build())

    if (!barcodeDetector.isOperational)
      MyLog.w("BarcodeDetector dependencies are not yet available.")

    return FilteredCameraSource.Builder(context, barcodeDetector)
      .setFacing(CameraSource.CAMERA_FACING_BACK)
      .setRequestedPreviewSize(CAPTURE_RES_X_REGULAR, CAPTURE_RES_Y_REGULAR)
      .setRequestedFps(15.0f)
      .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
      .setApplyFilters(filter)
      .setOptimizeForDeviceCode(optimizeForDeviceCode)
      .build()
  }

  /**
   * The new source is kept even if start returns false, so the surface callback can start it
   * later.
   */
  private fun start(cameraSource: FilteredCameraSource) : Boolean {
    // A source that is still running is released before the new one replaces it.
    mCameraSource?.release()
    mCameraSource = cameraSource
    return this.start()
  }

  // this is accessible from C++
  fun stop() {
    MyLog.d("BarcodeScannerView.stop()")
    mCameraSource?.stop()
    mCameraSource?.release()
    mCameraSource = null
  }

  /**
   * Returns false when there is no permission, no source, or no surface yet; in each case the
   * source stays stored for a later attempt.
   */
  private fun start() : Boolean {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      MyLog.e("Cannot start barcode view: Have no camera permission. Caller should have checked that.")
      return false
    }

    val cameraSource = mCameraSource ?: return false
    if (!mSurfaceReady)
      return false

    if (mCameraRunning) {
      cameraSource.stop()
      mCameraRunning = false
    }
    try {
      cameraSource.start(mTextureView.surfaceTexture)
      mCameraRunning = true

      // Relayout so onLayout uses the real preview size instead of the 1024x768 default.
      requestLayout()

      if (mCppObject != 0L) {
        val previewSize = cameraSource.previewSize
        // Native code gets the size as displayed: a 1024x768 preview is reported as 768x1024 when
        // the aspect must be flipped.
        if (cameraSource.shouldFlipAspect())
          onVideoSizeChanged(mCppObject, previewSize.height, previewSize.width)
        else
          onVideoSizeChanged(mCppObject, previewSize.width, previewSize.height)
      }
      return true
    } catch (e: IOException) {
      MyLog.e("BarcodeScannerView Exception: $e")
      return false
    }
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    val width: Int = r - l
    val height : Int = b - t

    val cameraSource = mCameraSource ?: return

    val rot = cameraSource.displayRotation
    // A restart is needed only when an earlier size exists, the camera is running and the size or
    // rotation changed; the first layout just records the size.
    val needsRestart = if (mCurSize != null && width == mCurSize!!.width && height == mCurSize!!.height && mCurRotation == rot) false else {
      if (mCurSize != null && mCameraRunning) {
        mCurRotation = rot
        true
      }
      else false
    }

    if (mCurSize == null || width != mCurSize!!.width || height != mCurSize!!.height) {
      mCurSize = Size(width, height)
    }

    var cam = Size(CAPTURE_RES_X_REGULAR, CAPTURE_RES_Y_REGULAR)

    if (cameraSource.previewSize != null)
      cam = cameraSource.previewSize!!
    if (isPortraitMode())
      // Portrait swaps the axes, so the default 1024x768 becomes 768x1024.
      cam = Size(cam.height, cam.width)
    mTextureView.layout(0, 0, width, height)

    // scale aspect ratio to make the view square
    val scaleMatrix = Matrix()
    val aspectRatio = cam.width.toFloat() / cam.height.toFloat()

    // The stretch is centered on the view. At aspect 1024/768 ≈ 1.333 it scales x by 1.333; at
    // 768/1024 = 0.75 it scales y by 1/0.75 ≈ 1.333.
    if (mForceSquare) {
      if (aspectRatio > 1) // landscape
        scaleMatrix.setScale(aspectRatio, 1f, width / 2f, height / 2f)
      else
        scaleMatrix.setScale(1f, 1f / aspectRatio, width / 2f, height / 2f)
    }
    // Without forcing a square this is the identity matrix, which clears any earlier stretch.
    mTextureView.setTransform(scaleMatrix)


    if (needsRestart) {
      start()
    }
  }

  private fun onContainerRemoved() {
    stop()
  }

  /**
   * Called when the latest barcode/QR code in front of us changes.
   *
   * @param value the code's display value as a byte array
   */
  private external fun onBarcodeScanned(cppObject: Long, value: ByteArray)
  private external fun onVideoSizeChanged(cppObject: Long, width: Int, height: Int)

  fun onNewItem(item: Barcode) = onItemUpdated(item)

  /**
   * Converts the value and captures the handle at once, then posts; the posted block runs only
   * while a source exists, so codes that arrive after stop are not passed on.
   */
  fun onItemUpdated(item: Barcode) {
    val obj = mCppObject
    if (obj == 0L) return
    val value = Utils.stringToByteArray(item.displayValue)
    mHandler.post {
      if (mCameraSource != null) {
        onBarcodeScanned(obj, value)
      }
    }
  }

  private inner class SurfaceCallback : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
      mSurfaceReady = true
      start()
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
      mSurfaceReady = false
      // The camera stops with its surface; onSurfaceTextureAvailable starts it again.
      mCameraSource?.stop()
      mCameraRunning = false
      return true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) { }
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) { }
  }
}
