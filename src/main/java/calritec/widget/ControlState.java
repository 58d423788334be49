package calritec.widget;

/**
 * Holds one channel's widget state. Every text field arrives as a byte array and is converted with
 * Utils.byteArrayToString().
 */
public class ControlState {
    // We cache the channelSerial as String
    final public String mChannelSerial;

    public boolean mIsEnabled;

    // Whether the channel is stateless
    public boolean mIsStateless;

    // These are the texts and icons to be drawn
    public String mDisplayName;
    public String mIconName;
    public int    mIconColor;

    public String mOverlayName;
    public int    mOverlayColor;
    public int    mBlendMode;

    public float  mGlowValue;


    // This determines what data point to write to and the value to be written
    public String  mNextDataPointToWriteTo;
    public String  mNextValueToWrite;


    public ControlState(boolean isEnabled, byte[] channelSerial, boolean isStateless, byte[] displayName,
                        byte[] iconName, int iconColor, byte[] overlayName, int overlayColor,
                        int blendMode, float glowValue, byte[] nextDataPoint, byte[] nextValue) {

        mIsEnabled = isEnabled;
        // The converted strings may be null. Only the two write fields below are replaced with "",
        // so the other text fields can stay null.
        mChannelSerial = Utils.byteArrayToString(channelSerial);
        mIsStateless = isStateless;

        mDisplayName = Utils.byteArrayToString(displayName);
        mIconName = Utils.byteArrayToString(iconName);
        mIconColor = iconColor;

        mOverlayName = Utils.byteArrayToString(overlayName);
        mOverlayColor = overlayColor;
        mBlendMode = blendMode;
        mGlowValue = glowValue;

        mNextDataPointToWriteTo = Utils.byteArrayToString(nextDataPoint);
        // The write target and value are never null after construction.
        if (mNextDataPointToWriteTo == null) {
            // Use empty string as default if none there
            mNextDataPointToWriteTo = "";
        }

        mNextValueToWrite = Utils.byteArrayToString(nextValue);
        if (mNextValueToWrite == null) {
            // Use empty string as default if none there
            mNextValueToWrite = "";
        }
    }
}
