package com.zenrevo.welcome;

import android.content.Context;
import android.content.Intent;

import com.zenrevo.utils.ExtendedQtActivity;

/**
 * Entry point for incoming welcome calls.
 */
public class AndroidTelcoInterface
{
	/**
	 * Opens ExtendedQtActivity with the "calritec.welcome_push" action it handles, carrying the
	 * call id in the "call-id" extra. It is started from a service, so it needs a new task.
	 */
	public static void incomingCall(Context context, String callId)
	{
		Intent intent = new Intent(context, ExtendedQtActivity.class);
		intent.setAction("calritec.welcome_push");
		intent.putExtra("call-id", callId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
