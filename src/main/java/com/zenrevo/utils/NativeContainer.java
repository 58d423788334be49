package com.zenrevo.utils;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * The view the native side puts a native view (map, web view, barcode scanner) into. When the
 * container is removed from its window, it runs every callback given to addOnRemoveCallback, in
 * the order they were added, so the views inside can release what they hold.
 */
public class NativeContainer extends FrameLayout
{
	private final ArrayList<Runnable> m_onRemoveCallbacks = new ArrayList<>();

	public NativeContainer(Context context)
	{
		super(context);
	}

	public void addOnRemoveCallback(Runnable callback)
	{
		m_onRemoveCallbacks.add(callback);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		for (Runnable callback : m_onRemoveCallbacks)
			callback.run();
	}
}
