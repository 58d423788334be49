/*
 * Shows a modal alert on Qt's current activity and reports the pressed button to native code
 * through messageBoxChoice: 0 for the first button, shown as the negative one, and 1 for the
 * second, shown as the positive one. The second button is left out when its text is empty, giving
 * a one-button box.
 */
package com.zenrevo.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import org.qtproject.qt5.android.QtNative;

public class MessageBoxDialog {
	private final static String LOG_TAG = "free@home";

	public static void showMessageBox(String title, String message, String btn1Text, String btn2Text) {
		DialogFragment messageBoxFragment = new MessageBoxFragment(title, message, btn1Text, btn2Text);
		// Back presses and taps outside the dialog do not dismiss it, so closing it goes through a
		// button and its choice.
		messageBoxFragment.setCancelable(false);

		messageBoxFragment.show(QtNative.activity().getFragmentManager(), "MessageBoxDialog");
	}

	public static native void messageBoxChoice(int choice);

	public static class MessageBoxFragment extends DialogFragment {
		private String m_title;
		private String m_message;
		private String m_btn1Text;
		private String m_btn2Text;

		// The framework recreates the fragment through the no-argument constructor and hands it
		// the saved arguments, so the texts travel there.
		public MessageBoxFragment() {}

		public MessageBoxFragment(String title, String message, String btn1Text, String btn2Text) {
			Bundle arguments = new Bundle();
			// The array order (title, message, first button, second button) must match the indices
			// read in onCreateDialog.
			arguments.putStringArray("texts", new String[] {title, message, btn1Text, btn2Text});
			setArguments(arguments);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Reading from the arguments rather than from fields lets a fragment rebuilt through
			// the no-argument constructor show the same texts.
			String[] texts = getArguments().getStringArray("texts");
			m_title = texts[0];
			m_message = texts[1];
			m_btn1Text = texts[2];
			m_btn2Text = texts[3];
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder messageBoxBuilder = new AlertDialog.Builder(getActivity());
			messageBoxBuilder.setTitle(m_title)
				.setMessage(m_message)
				.setNegativeButton(m_btn1Text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						messageBoxChoice(0);
					}
				});
			// The second button text must not be null; an empty string shows only the first
			// button, so choice 1 can never occur.
			if (!m_btn2Text.isEmpty()) {
				messageBoxBuilder.setPositiveButton(m_btn2Text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						messageBoxChoice(1);
					}
				});
			}
			// Create the AlertDialog object and return it
			return messageBoxBuilder.create();
		}
	}
}
