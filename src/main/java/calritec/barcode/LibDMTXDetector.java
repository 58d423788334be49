/*
 * Connects a native Data Matrix decoder to the Vision Detector pipeline. Each frame that arrives
 * through receiveFrame has its grayscale bytes, width and height passed to the static native
 * dmtxDetect, together with a native handle. detect itself always returns an empty array, so no
 * results come back through it. Objects are built only through Builder, and setCppObject must
 * store a non-zero handle before build succeeds.
 */
package calritec.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import java.nio.ByteBuffer;

public final class LibDMTXDetector extends Detector<Barcode> {

  /**
   * Handle passed unchanged to every dmtxDetect call; 0 means it was never set, and Builder.build
   * rejects that value.
   */
  private long mCppObject = 0L;

  private LibDMTXDetector() {
  }

  @Override
  public SparseArray<Barcode> detect(Frame frame) {
    return new SparseArray<>();
  }

  @Override
  public void receiveFrame(Frame frame) {

    ByteBuffer buf = frame.getGrayscaleImageData();
    // Passes the buffer's backing array, so the native call gets the raw grayscale bytes, which
    // the width and height read below describe.
    byte[] array = buf.array();

    Frame.Metadata metadata = frame.getMetadata();
    int width = metadata.getWidth();
    int height = metadata.getHeight();

    dmtxDetect(array, width, height, mCppObject);
  }

  public static native void dmtxDetect(byte[] data, int width, int height, long mCppObject);

  public static class Builder {
    private LibDMTXDetector mDetector;

    @SuppressWarnings("unused")
    public Builder(Context context) {
      mDetector = new LibDMTXDetector();
    }

    public LibDMTXDetector build() {
      // Enforces that setCppObject was called with a non-zero value; the builder cannot hand out a
      // detector without a native handle.
      if (mDetector.mCppObject == 0) {
        throw new IllegalArgumentException("CppObject must be set");
      }
      return mDetector;
    }

    @SuppressWarnings("unused")
    public Builder setBarcodeFormats(int format) {
      // Only Barcode.DATA_MATRIX is accepted, and the value is not stored; any other format code
      // throws immediately.
      if (format != Barcode.DATA_MATRIX) {
        throw new IllegalArgumentException("Invalid barcode format specified");
      }
      return this;
    }

    @SuppressWarnings("unused")
    public Builder setCppObject(long detector) {
      mDetector.mCppObject = detector;
      return this;
    }
  }
}
