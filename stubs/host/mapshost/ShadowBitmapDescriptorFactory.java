/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Play services
 * maps 17.0.0), which needs the map renderer: a descriptor made from a bitmap wraps that bitmap.
 */
package mapshost;

import android.graphics.Bitmap;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BitmapDescriptorFactory.class)
public class ShadowBitmapDescriptorFactory {
	@Implementation
	protected static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(ObjectWrapper.wrap(image));
	}
}
