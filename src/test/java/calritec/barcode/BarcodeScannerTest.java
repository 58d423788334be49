/*
 * Robolectric tests that drive BarcodeScannerView inside a NativeContainer through its TextureView
 * listener and the shadow camera. Three shadows stand in for the native side. Core records the
 * view's size and scan callbacks, Dmtx records what reaches the Data Matrix detector, and Cameras
 * records each opened Camera. These records live in static lists that tearDown clears after every
 * test. Each test makes the surface available, starts the scanner, feeds synthetic NV21 frames
 * built from ZXing-encoded codes, and then checks the recorded calls and camera states.
 */
package calritec.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenrevo.utils.NativeContainer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowViewGroup;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BarcodeScannerTest.Core.class, BarcodeScannerTest.Dmtx.class, BarcodeScannerTest.Cameras.class})
public class BarcodeScannerTest {
	// The native handle given to the view; the shadows write it first in every recorded call,
	// hence the "42 " prefixes.
	private static final long CPP = 42;
	// The size the synthetic frames are built at; the size and detector checks expect the preview
	// to run at it.
	private static final int W = 640, H = 480;
	private static final List<String> calls = new ArrayList<>();
	// Every Camera opened through the Cameras shadow, in order, so tests can check that earlier
	// ones were released.
	private static final List<Camera> opened = new ArrayList<>();
	private static byte[] dmtxData;

	// Replaces the view's native callbacks with recorders, so no native library is needed; each
	// call becomes a string such as "42 size 480x640".
	@Implements(BarcodeScannerView.class)
	public static class Core extends ShadowViewGroup {
		@Implementation
		protected void onVideoSizeChanged(long cppObject, int width, int height) {
			calls.add(cppObject + " size " + width + "x" + height);
		}

		@Implementation
		protected void onBarcodeScanned(long cppObject, byte[] value) {
			calls.add(cppObject + " scanned " + new String(value, StandardCharsets.UTF_8));
		}
	}

	@Implements(LibDMTXDetector.class)
	public static class Dmtx {
		@Implementation
		protected static void dmtxDetect(byte[] data, int width, int height, long cppObject) {
			dmtxData = data;
			calls.add(cppObject + " dmtx " + width + "x" + height);
		}
	}

	@Implements(Camera.class)
	public static class Cameras extends ShadowCamera {
		@Implementation
		protected static Camera open(int id) {
			// Delegates to ShadowCamera so the camera keeps its shadow behaviour, and keeps it for
			// later checks.
			Camera camera = ShadowCamera.open(id);
			opened.add(camera);
			return camera;
		}
	}

	private Activity activity;
	private NativeContainer container;
	private BarcodeScannerView view;

	@Before
	public void setUp() {
		// Registers a front camera at id 0 and a back camera at id 1, both with a sensor
		// orientation of 90; the tests expect id 1 to be opened.
		for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK}) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			info.orientation = 90;
			ShadowCamera.addCameraInfo(facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 1 : 0, info);
		}
		activity = Robolectric.setupActivity(Activity.class);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		container = new NativeContainer(activity);
		view = new BarcodeScannerView(container, CPP, activity, null);
		container.addView(view);
		activity.setContentView(container);
		// Drains the main looper so any work the view posted during setup has run before a test
		// starts.
		idle();
	}

	@After
	public void tearDown() {
		// Stops the view before the static records shared with the shadows are cleared for the
		// next test.
		view.stop();
		ShadowCamera.clearCameraInfo();
		calls.clear();
		opened.clear();
	}

	private static void idle() {
		// Robolectric's main looper is paused, so posted callbacks and layout passes run only
		// here; tests call this before checking their results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TextureView surfaceReady(BarcodeScannerView view) {
		TextureView textureView = (TextureView) view.getChildAt(0);
		// No real surface exists under Robolectric, so one is made and announced to the view's
		// listener by hand.
		SurfaceTexture surface = new SurfaceTexture(0);
		textureView.setSurfaceTexture(surface);
		textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 128, 128);
		return textureView;
	}

	private static byte[] frame(BitMatrix code) {
		// An NV21 frame is W*H luminance bytes followed by W*H/2 chroma bytes, 460800 bytes here;
		// 128 fills the chroma, and the luminance is overwritten below.
		byte[] frame = new byte[W * H * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				frame[y * W + x] = (byte) (x < code.getWidth() && y < code.getHeight() && code.get(x, y) ? 0 : 255);
		return frame;
	}

	@Test
	public void qrCodeInPreviewFramesReachesTheCoreUntilTheContainerIsRemoved() throws Exception {
		surfaceReady(view);
		assertTrue(view.startScanner(false, false, false));
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		ShadowCamera camera = shadowOf(opened.get(0));
		assertTrue(camera.isPreviewing());

		// The Code 128 frame must give only the size report and no scanned call; distinct() folds
		// the repeated size reports.
		camera.invokePreviewCallback(frame(new Code128Writer().encode("4006381333931", BarcodeFormat.CODE_128, 400, H)));
		idle();
		assertEquals(List.of("42 size 480x640"), calls.stream().distinct().collect(Collectors.toList()));

		camera.invokePreviewCallback(frame(new QRCodeWriter().encode("fh://device/7F5A1C20", BarcodeFormat.QR_CODE, 400, 400)));
		idle();
		assertEquals(List.of("42 size 480x640", "42 scanned fh://device/7F5A1C20"), calls.stream().distinct().collect(Collectors.toList()));

		((ViewGroup) container.getParent()).removeView(container);
		// Removing the container runs its remove callbacks, which must release the camera without
		// opening another.
		assertTrue(camera.isReleased());
		assertEquals(1, opened.size());
	}

	@Test
	public void aSecondStartOrALostSurfaceReleasesTheRunningCamera() {
		TextureView textureView = surfaceReady(view);
		view.startScanner(false, false, false);
		// A second start without a stop must open a new camera and release the first.
		view.startScanner(false, false, false);
		assertEquals(2, opened.size());
		assertTrue(shadowOf(opened.get(0)).isReleased());
		assertTrue(shadowOf(opened.get(1)).isPreviewing());

		SurfaceTexture surface = textureView.getSurfaceTexture();
		// Losing the surface releases the camera; its return opens a third camera without another
		// startScanner call.
		textureView.getSurfaceTextureListener().onSurfaceTextureDestroyed(surface);
		assertTrue(shadowOf(opened.get(1)).isReleased());
		textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 128, 128);
		assertEquals(3, opened.size());
		assertTrue(shadowOf(opened.get(2)).isPreviewing());
	}

	@Test
	public void withoutCameraPermissionStartScannerOpensNothing() {
		// The permission granted in setUp is taken back, so startScanner must return false and
		// open no camera.
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		surfaceReady(view);
		assertFalse(view.startScanner(false, false, false));
		assertTrue(opened.isEmpty());
	}

	@Test
	public void dataMatrixFramesGoToTheCoresDetector() throws Exception {
		surfaceReady(view);
		// With the second flag set, frames go to the Data Matrix detector at 640x480, while the
		// view still reports 480x640.
		assertTrue(view.startScanner(false, true, false));
		byte[] frame = frame(new QRCodeWriter().encode("data", BarcodeFormat.QR_CODE, 400, 400));
		byte[] luminance = Arrays.copyOf(frame, W * H);
		shadowOf(opened.get(0)).invokePreviewCallback(frame);
		assertEquals(List.of("42 size 480x640", "42 dmtx 640x480"), calls);
		// The luminance plane must reach the detector unchanged; the bytes past W*H are not
		// compared.
		assertArrayEquals(luminance, Arrays.copyOf(dmtxData, W * H));

		// A view built without a native handle must refuse this mode with
		// IllegalArgumentException.
		BarcodeScannerView noHandle = new BarcodeScannerView(activity, null);
		surfaceReady(noHandle);
		assertThrows(IllegalArgumentException.class, () -> noHandle.startScanner(false, true, false));
	}

	@Test
	public void sizeOrRotationChangeRestartsTheCameraAndSquareStretchesThePreview() {
		TextureView textureView = surfaceReady(view);
		view.setForceSquareAspect(true);
		view.startScanner(false, false, false);
		idle();
		float[] values = new float[9];
		textureView.getTransform(null).getValues(values);
		assertEquals(1f, values[Matrix.MSCALE_X], 1e-4);
		// With a forced square aspect the width scale stays 1 and the height is stretched by
		// 640/480, about 1.3333.
		assertEquals(640f / 480f, values[Matrix.MSCALE_Y], 1e-4);
		assertEquals(1, opened.size());

		// A new layout size must restart the camera: a second camera opens and the first is
		// released.
		view.setLayoutParams(new FrameLayout.LayoutParams(300, 200));
		idle();
		assertEquals(2, opened.size());
		assertTrue(shadowOf(opened.get(0)).isReleased());

		// With the display at 90 degrees, sensor 90 minus display 90 is 0, so the third size
		// report is no longer swapped: 640x480.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		view.requestLayout();
		idle();
		assertEquals(3, opened.size());
		assertEquals(List.of("42 size 480x640", "42 size 480x640", "42 size 640x480"), calls);
	}
}
