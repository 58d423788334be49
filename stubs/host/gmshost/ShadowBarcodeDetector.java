/*
 * Stand-in for Google Play services' barcode engine behind BarcodeDetector, as a Robolectric
 * shadow: it decodes the luminance of each frame with ZXing and returns the codes found of the
 * formats given to BarcodeDetector.Builder (all by default) as Barcode objects, keyed by their raw
 * value as the engine keys them. The detector is built without
 * Play services' native handle, which is loaded from the Play services app. The rest of the
 * detector pipeline (Detector.receiveFrame, processors, trackers) is Play services' own code.
 */
package gmshost;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

@Implements(BarcodeDetector.class)
public class ShadowBarcodeDetector {
	@RealObject
	private BarcodeDetector realDetector;
	private int formats = Barcode.ALL_FORMATS;

	@Implements(BarcodeDetector.Builder.class)
	public static class ShadowBuilder {
		@RealObject
		private BarcodeDetector.Builder realBuilder;
		private int formats = Barcode.ALL_FORMATS;

		@Implementation
		protected BarcodeDetector.Builder setBarcodeFormats(int formats) {
			this.formats = formats;
			return realBuilder;
		}

		@Implementation
		protected BarcodeDetector build() {
			BarcodeDetector detector = Shadow.newInstanceOf(BarcodeDetector.class);
			((ShadowBarcodeDetector) Shadow.extract(detector)).formats = formats;
			return detector;
		}
	}

	@ForType(Detector.class)
	interface DetectorReflector {
		@Direct
		void release();
	}

	@Implementation
	protected void __constructor__() {
	}

	/** Releases the processor as Detector does; there is no native handle to release. */
	@Implementation
	protected void release() {
		Reflector.reflector(DetectorReflector.class, realDetector).release();
	}

	/** The engine is always present here. */
	@Implementation
	protected boolean isOperational() {
		return true;
	}

	@Implementation
	protected SparseArray<Barcode> detect(Frame frame) {
		if (frame == null)
			throw new IllegalArgumentException("No frame supplied.");
		ByteBuffer data = frame.getGrayscaleImageData();
		byte[] bytes = new byte[data.remaining()];
		data.duplicate().get(bytes);
		int width = frame.getMetadata().getWidth();
		int height = frame.getMetadata().getHeight();
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
				new PlanarYUVLuminanceSource(bytes, width, height, 0, 0, width, height, false)));
		SparseArray<Barcode> barcodes = new SparseArray<>();
		Result[] results;
		try {
			results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap);
		} catch (NotFoundException e) {
			return barcodes;
		}
		for (Result result : results) {
			Barcode barcode = new Barcode();
			barcode.format = formatOf(result);
			if (formats != Barcode.ALL_FORMATS && (barcode.format & formats) == 0)
				continue;
			barcode.rawValue = result.getText();
			barcode.displayValue = result.getText();
			barcode.rawBytes = result.getRawBytes();
			barcodes.append(barcode.rawValue.hashCode(), barcode);
		}
		return barcodes;
	}

	/** Barcode's format constants carry ZXing's format names (QR_CODE, DATA_MATRIX, EAN_13, ...). */
	private static int formatOf(Result result) {
		try {
			return Barcode.class.getField(result.getBarcodeFormat().name()).getInt(null);
		} catch (ReflectiveOperationException e) {
			return 0;
		}
	}
}
