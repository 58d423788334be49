package calritec.barcode;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Makes one tracker per detected barcode. Each tracker hands its barcode to the view when it is
 * first seen and on every update.
 */
class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

  private final BarcodeScannerView mView;

  BarcodeTrackerFactory(BarcodeScannerView view) {
    mView = view;
  }

  @Override
  public Tracker<Barcode> create(Barcode barcode) {
    return new Tracker<Barcode>() {
      @Override
      public void onNewItem(int id, Barcode item) {
        mView.onNewItem(item);
      }

      @Override
      public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
        mView.onItemUpdated(item);
      }
    };
  }
}
