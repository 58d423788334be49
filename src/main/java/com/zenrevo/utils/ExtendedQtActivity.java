/*
 * Qt host activity that passes incoming intents to native code and tracks whether the app's
 * process is in the foreground. An intent that arrives before native code calls checkForIntents
 * only sets haveIntentAvailable; checkForIntents then records the temporary directory and replays
 * the current intent, and later intents from onNewIntent are handled at once. View intents with
 * file or calritec URIs hand over the URI string, while content URIs are first copied into the
 * temporary directory and the file path is handed over. Process resume and pause set the static
 * active flag and go on to PlatformUtils.onResumePause.
 */
package com.zenrevo.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.WindowManager;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import calritec.MyLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.qtproject.qt5.android.bindings.QtActivity;

public class ExtendedQtActivity extends QtActivity implements DefaultLifecycleObserver {
	/**
	 * Written only by the process lifecycle callbacks and read through isActive.
	 */
	private static boolean gIsActive = false;
	/**
	 * Marks that getIntent holds an intent not yet handled; cleared by checkForIntents.
	 */
	private static boolean haveIntentAvailable = false;
	/**
	 * Set by checkForIntents before any intent is handled, so handleViewIntent always has a
	 * directory to copy into.
	 */
	private static String tempFileDir;
	private static boolean nativeSideInitialized = false;
	/**
	 * Most recently created activity, used by the no-argument setWelcomeWindowFlags and to detach
	 * the previous lifecycle observer.
	 */
	private static ExtendedQtActivity mInstance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// a recreated activity replaces the previous one as observer; a destroyed one stays
		// until then, so the process's pause still reaches it after the last activity is gone
		if (mInstance != null)
			ProcessLifecycleOwner.get().getLifecycle().removeObserver(mInstance);
		mInstance = this;
		MyLog.d("ExtendedQtActivity.onCreate");

		// observe the process lifecycle to get onResume/onPause callbacks
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

		Intent intent = getIntent();
		// Any launch intent is marked pending, even one without an action; handleIntent later
		// returns early for those.
		if (null != intent) {
			String action = intent.getAction();
			haveIntentAvailable = true;
			// Window flags for a welcome push are set here at once rather than waiting for native
			// code, and native code is told the launch came from such a call.
			if(action == "calritec.welcome_push"){
				MyLog.i("Incoming welcome call, adjusting window flags");
				setWelcomeWindowFlags(this);
				setLaunchedByWelcomeCall(true);
			}
		}
	}

	/**
	 * Does nothing before the first onCreate.
	 */
	public static void setWelcomeWindowFlags(){
		if(mInstance == null){
			return;
		}
		setWelcomeWindowFlags(mInstance);
	}

	public static void setWelcomeWindowFlags(Activity a){
		MyLog.d("setWelcomeWindowFlags");
		// The same three flags are removed by clearWelcomeWindowFlags, so adding and clearing
		// match.
		int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
								WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		a.getWindow().addFlags(flags);
	}

	public static void clearWelcomeWindowFlags(Activity a){
		MyLog.d("clearWelcomeWindowFlags");
		int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		a.getWindow().clearFlags(flags);
	}
	private static native void uriReceived(byte[] uri);
	private static native void contentReceived(byte[] data);
	private static native void scheduledNotificationReceived(byte[] userdata);
	private static native void callReceived();
	private static native void setLaunchedByWelcomeCall(boolean launched);

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// handleIntent reads getIntent, so without this the launch intent would be handled again
		// instead of the new one.
		setIntent(intent);
		// Before native code is ready only the latest intent survives, because a pending one is
		// replaced by setIntent.
		if (nativeSideInitialized)
			handleIntent();
		else
			haveIntentAvailable = true;
	}

	private void handleIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		MyLog.i("handleIntent action=" + action);
		// Checked in order: view, scheduled-notification prefix, welcome push; anything else is
		// only logged.
		if (action == Intent.ACTION_VIEW) {
			handleViewIntent(intent);
		} else if (action.startsWith("calritec.scheduled_notification.")) {
			handleScheduledNotificationIntent(intent);
		} else if(action == "calritec.welcome_push") {
			callReceived();
		} else {
			MyLog.i("Ignoring intent with action " + intent.getAction());
		}

	}

	private void handleViewIntent(Intent intent) {
		Uri uri = intent.getData();
		if (uri == null || uri.getScheme() == null) {
			MyLog.d("received intent with invalid URI");
			return;
		}
		MyLog.d("URI of intent: " + uri.toString());
		// These schemes are passed as the URI string without reading any content.
		if (uri.getScheme().equals("file") ||
			uri.getScheme().equals("calritec")) {
			uriReceived(Utils.stringToByteArray(uri.toString()));
			return;
		}
		if (!uri.getScheme().equals("content")) {
			MyLog.i("ignoring VIEW intent with unexpected scheme: " + uri.toString());
			return;
		}

		ContentResolver cr = getContentResolver();
		InputStream contentInputStream;

		MyLog.d("MIME type of content: " + cr.getType(uri));

		// the filename is usually available as the NAME column in the
		// content metadata, but using this when opening the content isn't possible
		// as it's not an actual file path. Instead, copy the data into a temporary
		// file with the same name.
		Cursor nameCursor = cr.query(uri, /*projection*/null, /*selection*/null, /*selectionargs*/null, /*sortorder*/null);
		// Only the first row's DISPLAY_NAME column is used.
		nameCursor.moveToFirst();
		int colname = nameCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		String name;
		if (colname < 0) {
			// The random number may be negative, giving names such as "content--42".
			name = "content-" + Integer.toString(new Random().nextInt());
			MyLog.i("content did not provide a file name, using " + name);
		} else {
			name = nameCursor.getString(colname);
			if (name != null) {
				// Keeping only the last path segment turns "a/b/report.pdf" into "report.pdf", so
				// the copy cannot leave tempFileDir.
				name = new File(name).getName();
				if (name.isEmpty() || name.equals(".") || name.equals("..")) {
					name = "content-" + Integer.toString(new Random().nextInt());
					MyLog.i("content did not provide a usable file name, using " + name);
				}
			}
		}
		nameCursor.close();
		String path = tempFileDir + "/" + name;

		try {
			File outputFile = new File(path);
			// Any older file with the same name is removed before the copy is written.
			if (outputFile.exists()) {
				outputFile.delete();
			}
			contentInputStream = cr.openInputStream(uri);
			if (contentInputStream == null) {
				MyLog.e("Failed to open input stream");
			} else {
				FileOutputStream outputFileStream = new FileOutputStream(outputFile);
				byte[] buffer = new byte[4096];
				int len;
				// Copies in 4096-byte chunks and stops at the first read that returns no bytes.
				do {
					len = contentInputStream.read(buffer);
					if (len > 0) {
						outputFileStream.write(buffer, 0, len);
					}
				} while (len > 0);
				outputFileStream.close();
				contentInputStream.close();
				// Native code gets the path only after both streams are closed, so the file is
				// complete.
				contentReceived(Utils.stringToByteArray(path));
			}
		} catch (FileNotFoundException exception) {
			MyLog.i("file not found exception");
		} catch(IOException ioException) {
			MyLog.i("IO Exception");
		}

	}

	/**
	 * The extra must be a byte array named "userdata"; a missing extra or one of another type is
	 * ignored.
	 */
	public void handleScheduledNotificationIntent(Intent intent) {
		if (!intent.hasExtra("userdata")) {
			MyLog.i("Ignoring scheduled notification intent without userdata");
			return;
		}
		byte[] extra = intent.getByteArrayExtra("userdata");
		if (extra == null) {
			MyLog.i("Ignoring scheduled notification intent with wrong userdata type");
			return;
		}
		scheduledNotificationReceived(extra);
	}

	public void checkForIntents(String tempFileDir) {
		// The flag and the directory are set before replaying, so the replayed intent can use
		// tempFileDir and later intents skip the queue.
		nativeSideInitialized = true;
		ExtendedQtActivity.tempFileDir = tempFileDir;
		if (haveIntentAvailable) {
			haveIntentAvailable = false;
			handleIntent();
		}
	}


	/**
	 * Driven by the process lifecycle, not by this activity alone, so it tracks whether the whole
	 * app is in the foreground.
	 */
	@Override
	public void onResume(LifecycleOwner owner){
		gIsActive = true;
		
		// forward onResume event to PlatformUtils
		PlatformUtils.onResumePause(true);
	}

	@Override
	public void onPause(LifecycleOwner owner){
		gIsActive = false;
		
		// forward onPause event to PlatformUtils
		PlatformUtils.onResumePause(false);
	}

	public static boolean isActive() {
		return gIsActive;
	}
}
