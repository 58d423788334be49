package calritec.widget;

import android.content.Context;

import com.zenrevo.utils.KeyStoreCrypto;

import calritec.MyLog;

import java.nio.charset.StandardCharsets;

public class CalritecJNI {
    /**
     * These values must match the type codes the C++ side passes to showMessage().
     */
    private final static int ICON_TYPE_ERROR =      0;
    private final static int ICON_TYPE_INFO =       1;
    private final static int ICON_TYPE_THROBBER =   2;

    public enum IconType {
        Error,
        Info,
        Throbber
    }


    // Runs the pending events on the main thread
    public static native void RunEventsOnMainThread(long localClockTimeInMs);

    public static byte[] keyChainDecryptData(byte[] payload) {
        Context context = FHAppWidgetService.Companion.getApplicationContextInstance();
        String decryptionSecret = "KEYCHAIN_SECRET_PLACEHOLDER";
        // The secret is encoded as UTF-8, so the decrypting side must use the same bytes.
        return KeyStoreCrypto.decryptData(context, payload, decryptionSecret.getBytes(StandardCharsets.UTF_8));
    }


    // Creates the native widget controller
    public native static void WidgetController_Create(byte[] _applicationPersistentFilePath, byte[] _deviceUid);

    // Destroys the native widget controller
    public native static void WidgetController_Destroy();

    // Used to trigger an update of the state
    public native static void WidgetController_RequestState();

    // Used to update whether our UI is active.
    public native static void WidgetController_SetWidgetEnabledForPlatform(boolean value);

    // Used to trigger persisting the state
    public native static void WidgetController_StoreState();


    // Passes the current connectivity info to the native code
    public native static void setConnectivityInfo(boolean connected, boolean wifi, byte[] wifiNetworkName, byte[] wifiNetworkAddress, boolean mobileRoaming);


    // Called when clicking on a bubble, this identifies the clicked bubble so that
    // the widget can decide what has to be done
    public native static boolean widgetBubbleClicked(byte[] bubbleId);


    public static byte[] loadAssetsFile(byte[] name) {
        Context context = FHAppWidgetService.Companion.getApplicationContextInstance();
        return Utils.loadAssetsFile(context, name);
    }

    public static void setDebugInfoText(byte[] displayText) {
        Utils.byteArrayToString(displayText);
    }


    // Called when a timer fires
    public native static void widgetTimerTimeout(int timerId, long timerObjectPtr);


    // Called from C++ code to show a message
    public static void showMessage(int type, byte[] header, byte[] body, byte[] footer) {
        String headerString = Utils.byteArrayToString(header);
        String bodyString = Utils.byteArrayToString(body);
        String footerString = Utils.byteArrayToString(footer);

        IconType iconType;
        // Unknown type codes are logged and shown as Error rather than dropped.
        switch (type) {
            case ICON_TYPE_ERROR:
                iconType = IconType.Error;
                break;
            case ICON_TYPE_INFO:
                iconType = IconType.Info;
                break;
            case ICON_TYPE_THROBBER:
                iconType = IconType.Throbber;
                break;
            default:
                MyLog.e("Unhandled iconType value " + type);
                iconType = IconType.Error;
                break;
        }

        // The Kotlin side always receives non-null strings. A missing header, body or footer
        // becomes "".
        if (headerString == null) {
            // Use empty string as default if none there
            headerString = "";
        }

        if (bodyString == null) {
            // Use empty string as default if none there
            bodyString = "";
        }

        if (footerString == null) {
            // Use empty string as default if none there
            footerString = "";
        }

        FHAppWidgetService.Companion.showMessage(iconType, headerString, bodyString, footerString);
    }

    public static void showBubblesView() {
        FHAppWidgetService.Companion.showBubblesView();
    }


    // Array with the modified states
    public static void updateFromModel(ControlState[] stateList) {
        // There can be null entries in the list of modified states.
        // We do not want to deal with those, so we send a smaller list
        // to the Kotlin code.
        int countNull = 0;
        // The first pass counts nulls so the new array has exactly the right size. With no nulls
        // the original array is passed through and nothing is copied. Example: 5 entries with 2
        // null give a 3-element array in the original order.
        for (int i = 0; i < stateList.length; ++i) {
            if (stateList[i] == null) {
                MyLog.w("updateFromModel: Have null state at index " + i);
                ++countNull;
            }
        }

        if (countNull > 0) {
            // Copy the remaining states to a smaller list
            ControlState[] newStateList = new ControlState[stateList.length - countNull];

            int iCopy = 0;
            for (int i = 0; i < stateList.length; ++i) {
                if (stateList[i] == null) {
                    continue;
                }
                newStateList[iCopy] = stateList[i];
                ++iCopy;
            }

            stateList = newStateList;
        }


        FHAppWidgetService.Companion.updateFromModel(stateList);
    }

    public static int createTimer(long msIntervalToRun, boolean repeat, long timerObjectPtr) {
        // A zero native pointer is rejected and returns 0 without creating a timer.
        if (timerObjectPtr == 0) {
            MyLog.e("Invalid NULL timerObjectPtr, cannot create timer");
            return 0;
        }

        return Timer.Companion.createTimer(msIntervalToRun, !repeat, timerObjectPtr);
    }

    public static void stopTimer(int id) {
        Timer.Companion.stopTimer(id);
    }

    public static void requestRunEventsOnMainThread(long localClockTimeInMs) {
        FHAppWidgetService.Companion.requestRunEventsOnMainThread(localClockTimeInMs);
    }

    public static void cancelRunEventsOnMainThread() {
        FHAppWidgetService.Companion.cancelRunEventsOnMainThread();
    }

    // Reloads the app configuration
    public static void reloadAppConfig() {
        Context context = FHAppWidgetService.Companion.getApplicationContextInstance();
        ConfigReader.Companion.loadConfig(context);
    }
}
