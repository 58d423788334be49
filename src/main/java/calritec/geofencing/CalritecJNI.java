package calritec.geofencing;

/**
 * Calls from the geofencing code into the native side. Strings cross as UTF-8 byte arrays, except
 * the log text.
 */
public class CalritecJNI {
    // Passes the DNS server list (packed by Utils.stringArrayToByteArray) to the native code
    public native static void setDnsServerList(byte[] dnsServerList);

    // Whether debug mode is switched on in the app's settings
    public native static boolean isDebugMode();

    // Sets whether the device is inside (entering) or outside the location with the given uid
    public native static void setLocationState(byte[] locationUid, boolean entering);

    // Asks the native code to hand over the current locations; it answers with the same operation id
    public native static void requestLocationsModifiedCall(int operationId);

    // Starts fetching and updating the dirty locations; its end is reported with the same operation id
    public native static void fetchAndUpdateDirtyLocationsAsync(int operationId, boolean triggeredByApp);

    // Adds a line to the native geofencing log
    public native static void geoFencingLog(String message);
}
