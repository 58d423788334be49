package calritec.geofencing;

import com.zenrevo.utils.Utils;

/**
 * One location to watch as a geofence, as the native side hands it over. The texts arrive as
 * byte arrays and are converted with Utils.byteArrayToString().
 */
public class FHGeoLocation {
    // Used as the geofence's request id
    public final String mUid;
    public final String mDisplayName;

    public final double mLatitude;
    public final double mLongitude;
    // Radius in meters
    public final double mRadius;

    public FHGeoLocation(byte[] uid, byte[] displayName, double latitude, double longitude, double radius) {
        mUid = Utils.byteArrayToString(uid);
        mDisplayName = Utils.byteArrayToString(displayName);
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
    }
}
