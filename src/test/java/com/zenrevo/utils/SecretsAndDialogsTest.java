/*
 * Robolectric tests for the app's key-store encryption, biometric prompt, message box and file
 * sharing helpers. Two shadows replace BiometricAuth.authenticationResult and
 * MessageBoxDialog.messageBoxChoice, so each callback appends a line to the static results list,
 * and each test compares that list at its end. tearDown clears the list, closes any activity a
 * test built and destroys any widget service left running. idle() drains the main looper so that
 * posted callbacks and dialogs have run before anything is asserted.
 */
package com.zenrevo.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.IBiometricServiceReceiver;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidhost.AndroidHost;

import calritec.widget.CalritecJNI;
import calritec.widget.FHAppWidgetService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SecretsAndDialogsTest.ShadowBiometricAuth.class, SecretsAndDialogsTest.ShadowMessageBoxDialog.class})
public class SecretsAndDialogsTest {
	// Static because the shadow methods are static; entries look like "2:false" or "choice 1", and
	// tearDown clears them so one test's lines never reach the next.
	static final List<String> results = new ArrayList<>();

	@Implements(BiometricAuth.class)
	public static class ShadowBiometricAuth {
		@Implementation
		protected static void authenticationResult(long cppObject, boolean success) {
			results.add(cppObject + ":" + success);
		}
	}

	@Implements(MessageBoxDialog.class)
	public static class ShadowMessageBoxDialog {
		@Implementation
		protected static void messageBoxChoice(int choice) {
			results.add("choice " + choice);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<ExtendedQtActivity> activity;

	@After
	public void tearDown() {
		results.clear();
		// Only the message box and sharing tests build an activity, so it stays null in the
		// others.
		if (activity != null) {
			activity.pause().stop().destroy();
		}
		// The decryption test starts the widget service through AndroidHost, so its instance is
		// torn down here before the next test.
		if (FHAppWidgetService.Companion.getInstance() != null) {
			FHAppWidgetService.Companion.getInstance().onDestroy();
		}
	}

	private static void idle() {
		// Runs every task queued on the main looper, including posted callbacks and dialog work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void secretsDecryptWithTheirKeyIdOnly() {
		// Places a widget and starts the services the app then requested, so the widget side is
		// running before CalritecJNI.keyChainDecryptData is used.
		AndroidHost.placeWidget();
		AndroidHost.startRequestedServices();
		byte[] widgetKey = "KEYCHAIN_SECRET_PLACEHOLDER".getBytes(UTF_8);
		byte[] data = "sysap password".getBytes(UTF_8);
		// Encrypts the same data twice, so both decryption paths are checked against output from
		// encryptData: the widget's JNI entry and KeyStoreCrypto itself.
		byte[] first = KeyStoreCrypto.encryptData(app, data, widgetKey);
		byte[] second = KeyStoreCrypto.encryptData(app, data, widgetKey);
		assertArrayEquals(data, CalritecJNI.keyChainDecryptData(first));
		assertArrayEquals(data, KeyStoreCrypto.decryptData(app, second, widgetKey));

		// Flips the lowest bit of the last byte, so the ciphertext no longer matches what was
		// encrypted.
		byte[] tampered = first.clone();
		tampered[tampered.length - 1] ^= 1;
		byte[] unknownVersion = first.clone();
		unknownVersion[0] = 7;
		// Each malformed input (tampered, wrong leading byte, one byte, cut to 10 bytes, empty)
		// must give an empty array rather than an exception.
		for (byte[] bad : new byte[][] {tampered, unknownVersion, {1}, Arrays.copyOf(first, 10), {}}) {
			assertEquals(0, KeyStoreCrypto.decryptData(app, bad, widgetKey).length);
		}
		// A different key also yields an empty array instead of wrong plaintext.
		assertEquals(0, KeyStoreCrypto.decryptData(app, first, "other".getBytes(UTF_8)).length);
	}

	@Test
	public void biometricPromptReportsSuccessErrorCancelAndNegativeButton() throws Exception {
		// Availability follows whatever the shadowed BiometricManager reports for canAuthenticate.
		ShadowBiometricManager manager = Shadow.extract(app.getSystemService(BiometricManager.class));
		manager.setCanAuthenticate(false);
		assertFalse(BiometricAuth.biometricAuthAvailable(app));
		manager.setCanAuthenticate(true);
		assertTrue(BiometricAuth.biometricAuthAvailable(app));

		// Handle 1; the three texts become the prompt's title, description and negative button
		// text, as asserted below.
		BiometricAuth.doAuthentication(app, 1, "Sign in", "Touch the sensor", "Password");
		BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
		assertEquals("Sign in", prompt.getTitle());
		assertEquals("Touch the sensor", prompt.getDescription());
		assertEquals("Password", prompt.getNegativeButtonText());
		// Success reports "1:true"; the lockout error two lines down reports "2:false".
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		BiometricAuth.doAuthentication(app, 2, "Sign in", "Touch the sensor", "Password");
		ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
		BiometricAuth.doAuthentication(app, 3, "Sign in", "Touch the sensor", "Password");
		// Cancelling closes the current prompt and reports "3:false".
		BiometricAuth.cancelAuthentication();
		assertNull(ShadowBiometricPrompt.getCurrentPrompt());
		BiometricAuth.doAuthentication(app, 4, "Sign in", "Touch the sensor", "Password");
		// Reaches the prompt's receiver field directly, so the test can report a tap on the
		// negative button the way the system service would.
		IBiometricServiceReceiver system = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mBiometricServiceReceiver");
		system.onDialogDismissed(BiometricPrompt.DISMISSED_REASON_NEGATIVE);
		// Lets any result delivered through the main looper arrive before results is read.
		idle();
		assertEquals(List.of("1:true", "2:false", "3:false", "4:false"), results);
	}

	@Test
	public void messageBoxShowsOnTheQtActivityAndReportsTheButton() {
		activity = Robolectric.buildActivity(ExtendedQtActivity.class).setup();
		// The box is shown, then the activity is recreated; the dialog found afterwards must
		// belong to the new activity instance.
		MessageBoxDialog.showMessageBox("Update", "Install now?", "Later", "Install");
		idle();
		activity.recreate();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertSame(activity.get(), dialog.getOwnerActivity());
		assertEquals("Update", shadowOf(dialog).getTitle().toString());
		assertEquals("Install now?", shadowOf(dialog).getMessage().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The positive button reports choice 1.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// An empty positive text leaves the positive button hidden (View.GONE), so only the
		// negative one can answer, reporting choice 0.
		MessageBoxDialog.showMessageBox("Error", "No connection", "OK", "");
		idle();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(List.of("choice 1", "choice 0"), results);
	}

	@Test
	public void sharedFileIsReadableThroughTheFileProvider() throws Exception {
		activity = Robolectric.buildActivity(ExtendedQtActivity.class).setup();
		// Seeding with 1 makes the 40000 bytes the same on every run; the file lives in the cache
		// directory, which the FileProvider path below exposes.
		byte[] content = new byte[40000];
		new Random(1).nextBytes(content);
		File file = new File(app.getCacheDir(), "backup.fhb");
		Files.write(file.toPath(), content);

		Intent chooser = Sharing.createShareIntent(file.getPath(), "application/octet-stream");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/octet-stream", send.getType());
		// The read grant lets the receiving app open the content URI.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
		assertEquals("content", uri.getScheme());
		assertEquals("com.zenrevo.freeathomeflex.fileprovider", uri.getAuthority());
		// load resolves the FileProvider URI back to the file's exact bytes.
		assertArrayEquals(content, Sharing.load(app, uri.toString()));
		boolean[] closed = {false};
		Uri tracked = Uri.parse("content://docs/backup.fhb");
		// The registered stream marks itself closed, so the next assertion proves load closes what
		// it opens.
		shadowOf(app.getContentResolver()).registerInputStream(tracked, new ByteArrayInputStream(content) {
			@Override public void close() { closed[0] = true; }
		});
		assertArrayEquals(content, Sharing.load(app, tracked.toString()));
		assertTrue(closed[0]);

		// A file under shared_prefs is outside what the provider shares, so no intent is built.
		assertNull(Sharing.createShareIntent(new File(app.getDataDir(), "shared_prefs/x.xml").getPath(), "text/xml"));
		// A provider URI naming a file that does not exist makes load return null.
		assertNull(Sharing.load(app, uri.buildUpon().path("cache/missing").build().toString()));
	}
}
