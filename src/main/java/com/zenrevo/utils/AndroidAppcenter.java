/*
 * Static start, page-tracking and event-tracking calls that callers may make at any time and in
 * any order; no state is kept and nothing is recorded.
 */
package com.zenrevo.utils;

import android.app.Activity;

import java.util.Map;

/*
 * No-op stand-in: every method is empty.
 */
public class AndroidAppcenter {
	
	public static void start(Activity a) 
	{
	}
	
	public static void trackPage(String title)
	{
		
	}
	
	public static void trackPage(String title, Map<String,String> values)
	{
		
	}
	
	public static void trackEvent(String title)
	{
		
	}
	
	public static void trackEvent(String title, Map<String,String> values)
	{
		
	}
}
