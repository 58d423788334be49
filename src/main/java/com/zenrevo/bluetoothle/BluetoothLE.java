/*
 * Bridges Android Bluetooth LE to a native object whose long handle is passed back in every native
 * callback. setup fetches the adapter, listens for adapter state broadcasts and starts a 5-second
 * state poll. sendStateUpdate folds permission, adapter and location status into one of four
 * caller-supplied codes and reports only changes. Public request methods post their work to the UI
 * thread, where a map of connections keyed by device address is read and changed. setStateValues
 * and setup should run before the polling and RSSI methods, because the state codes and the
 * runnables are set there.
 */
package com.zenrevo.bluetoothle;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.zenrevo.AppLog;
import com.zenrevo.utils.PlatformUtils;
import com.zenrevo.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BluetoothLE {
    private static String TAG = "free@home-btle";
    /**
     * Bound to the main looper, so the posted state and RSSI runnables run on the UI thread, the
     * same thread that touches the connection map.
     */
    Handler m_handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter m_bluetoothAdapter;
    private Activity m_activity;
    private Scanner m_scanner;
    /**
     * RSSI period in milliseconds; -1 means RSSI polling is off.
     */
    private int m_rssiUpdateInterval = -1;
    /**
     * Native handle, never read here beyond being forwarded as the first argument of each native
     * callback.
     */
    long m_cppObject;

    BluetoothAdapter bluetoothAdapter() {
        return m_bluetoothAdapter;
    }

    Activity activity() {
        return m_activity;
    }

    long cppObject() {
        return m_cppObject;
    }

    /**
     * All scanner calls in this class are made on the UI thread; the mode is applied there later,
     * possibly after this method returns.
     */
    public void setScanMode(int mode) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_scanner.setMode(mode);
            }
        });
    }

    public BluetoothLE(Activity activity, long cppObject) {
        m_activity = activity;
        m_cppObject = cppObject;
        m_scanner = new Scanner(this);
    }

    //
    // Adapter / state
    //

    public static native void stateChanged(long cppObject, int state);

    /**
     * Last state code reported to native; -1 makes the first computed state count as a change,
     * unless a caller maps a state to -1.
     */
    private int m_currentState = -1;

    /**
     * Codes come from setStateValues; until it runs all four are 0, so every state computes as 0
     * and no change is seen after the first report.
     */
    private int stateOn;
    private int stateOff;
    private int stateUnauthorized;
    private int locationDisabled;

    /**
     * Fires on the adapter state broadcasts registered in setup and recomputes the full state, so
     * permission and location are re-checked too.
     */
    private final BroadcastReceiver m_stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendStateUpdate();
        }
    };

    private void sendStateUpdate() {
        int permissionState;
        // From Android 12 the scan permission alone decides the unauthorized state here, and
        // before that fine location alone, unlike checkPermissions, which checks two permissions
        // in each case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionState = ContextCompat.checkSelfPermission(m_activity, Manifest.permission.BLUETOOTH_SCAN);
        }
        else {
            permissionState = ContextCompat.checkSelfPermission(m_activity, Manifest.permission.ACCESS_FINE_LOCATION);
        }

        AppLog.btInfo("Bluetooth: permissionState=" + (permissionState == PackageManager.PERMISSION_GRANTED ?  "granted" : "denied"));

        // Checks run in priority order. A missing permission wins, then a missing adapter or one
        // that is not on, then (below Android 12) disabled location services. Otherwise the state
        // is on.
        int newState = stateOn;
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            newState = stateUnauthorized;
        }
        else {
            // A null adapter means no Bluetooth hardware, and any adapter state other than
            // STATE_ON, such as turning on, counts as off.
            if ((m_bluetoothAdapter == null) || (m_bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON)) {
                newState = stateOff;
            }
            else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) && (!Utils.areLocationServicesEnabled(m_activity))) {
                newState = locationDisabled;
            }
        }
        // Only changes reach native and the scanner; for example, the 5-second poll computing "on"
        // twice in a row reports it once.
        if (newState == m_currentState) {
            return;
        }

        m_currentState = newState;
        stateChanged(m_cppObject, newState);

        // The runnable reads m_currentState when it runs, so a further change before then makes it
        // pass the newer state.
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_scanner.adapterStateChanged(m_currentState == stateOn);
            }
        });

    }

    //
    // Mandatory GATT service filters
    //

    private List<String> m_mandatoryServiceUuids = new ArrayList<>();
    /**
     * Service and characteristic UUID pairs; like the service list, entries are appended without
     * duplicate checks and never removed here.
     */
    private List<Pair<String, String>> m_mandatoryCharacteristics = new ArrayList<>();

    public void addMandatoryService(String uuid) {
        m_mandatoryServiceUuids.add(uuid);
    }

    public void addMandatoryCharacteristic(String service_uuid, String characteristic_uuid) {
        m_mandatoryCharacteristics.add(new Pair<>(service_uuid, characteristic_uuid));
    }

    //
    // Notifiable characteristics
    //

    public void addNotifiableCharacteristic(String uuid) {
        m_notifiableCharacteristicUuids.add(uuid);
    }

    //
    // Manufacturer IDs
    //

    public void addManufacturerId(int id) {
        m_manufacturerIds.add(id);
    }

    //
    // Permissions
    //

    private boolean checkPermission(String permission) {
        int state = ContextCompat.checkSelfPermission(m_activity, permission);
        return state == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks are combined with &=, so one missing permission makes the result false; Android 12+
     * needs scan and connect, older versions both location permissions.
     */
    private boolean checkPermissions() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            granted &= checkPermission(Manifest.permission.BLUETOOTH_SCAN);
            granted &= checkPermission(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            granted &= checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            granted &= checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

        }

        return granted;
    }


    /**
     * sendStateUpdate compares its results against these fields, so they should be set before
     * setup makes its first update.
     */
    public void setStateValues(int stateOn, int stateOff, int stateUnauthorized, int locationDisabled) {
        this.stateOn = stateOn;
        this.stateOff = stateOff;
        this.stateUnauthorized = stateUnauthorized;
        this.locationDisabled = locationDisabled;
    }

    //
    // Public
    //

    public static native void deviceConnected(long cppObject, String deviceAddress, int status);
    public static native void deviceDisconnected(long cppObject, String deviceAddress, int status);

    private void sendStateUpdateTimer() {
        // One-shot post; the runnable re-posts itself on each run, which gives a 5000 ms period.
        m_handler.postDelayed(m_stateUpdateRunnable, 5000);
    }

    public void setup() {
        PlatformUtils.requestBluetoothPermission();

        BluetoothManager bluetoothManager = (BluetoothManager) m_activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter can return null; sendStateUpdate treats that as off.
        m_bluetoothAdapter = bluetoothManager.getAdapter();

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        m_activity.registerReceiver(m_stateChangeReceiver, filter);

        // First report happens at once rather than after the first 5-second poll.
        sendStateUpdate();

        m_stateUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                sendStateUpdateTimer();
                sendStateUpdate();
            }
        };

        m_rssiUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                sendRssiUpdate();
                // Re-posts with the current interval, so a new value from setRssiUpdateInterval
                // applies from the next cycle.
                m_handler.postDelayed(m_rssiUpdateRunnable, m_rssiUpdateInterval);
            }
        };

        sendStateUpdateTimer();
    }

    //
    // State polling
    //

    private Runnable m_stateUpdateRunnable;

    public void enableStatePolling(boolean enable) {
        // hasCallbacks tells whether a poll is pending, so repeated enable or disable calls do
        // nothing.
        if (enable == m_handler.hasCallbacks(m_stateUpdateRunnable)) {
            return;
        }

        if (enable) {
            // Call method once for immediate feedback
            sendStateUpdate();
            m_handler.postDelayed(m_stateUpdateRunnable, 5000);
        } else {
            m_handler.removeCallbacks(m_stateUpdateRunnable);
        }
    }

    //
    // RSSI Polling
    //

    private Runnable m_rssiUpdateRunnable;
    public static native void deviceRssiUpdate(long cppObject, String deviceAddress, float rssi);

    private void sendRssiUpdate() {
        // Only requests RSSI from each open connection; an empty map requests nothing.
        for(Map.Entry<String, Connection> it : m_connectionByAddress.entrySet()) {
            it.getValue().requestRssi();
        }
    }

    public void setRssiUpdateInterval(int seconds) {
        // Clears any pending run first, so changing the interval never leaves two chains of posts
        // running.
        m_handler.removeCallbacks(m_rssiUpdateRunnable);
        if (seconds > 0) {
            // For example, 3 seconds gives 3000 ms between requests; zero or a negative value
            // turns polling off.
            m_rssiUpdateInterval = seconds * 1000;
            // Send update immediately for quick UI feedback
            sendRssiUpdate();
            m_handler.postDelayed(m_rssiUpdateRunnable, m_rssiUpdateInterval);
        }
        else {
            m_rssiUpdateInterval = -1;
        }
    }

    //
    // Connections
    //

    private Map<String, Connection> m_connectionByAddress = new HashMap<>();

    /**
     * Keeps the map entry whatever the status and forwards the status unchanged.
     */
    void onDeviceConnected(String address, int status) {
        Utils.assertUiThread();
        m_connecting = false;
        deviceConnected(m_cppObject, address, status);
    }

    /**
     * Native is notified before the entry is dropped; afterwards requests for this address find no
     * connection and only log.
     */
    void onDeviceDisconnected(String address, int status) {
        Utils.assertUiThread();
        m_connecting = false;
        deviceDisconnected(m_cppObject, address, status);
        m_connectionByAddress.remove(address);
    }

    /**
     * Gives a readable name for a GATT status; codes without a BluetoothGatt constant are matched
     * by raw value, and anything else yields one generic text.
     */
    static String gattStatusToString(int status)
    {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:                      return "GATT_SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:           return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:          return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:  return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:        return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:      return "GATT_INSUFFICIENT_ENCRYPTION";
            case BluetoothGatt.GATT_INVALID_OFFSET:               return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:     return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:         return "GATT_CONNECTION_CONGESTED";
            case BluetoothGatt.GATT_FAILURE:                      return "GATT_FAILURE";

            case 8: return "CONNECTION_TIMEOUT";
            case 19: return "GATT_DISCONNECT_FROM_DEVICE";
            case 22: return "GATT_ERROR_WITH_BOND";

            default:
                return "unknown gatt status code";
        }
    }

    /**
     * Set when a connect starts and cleared by either connection callback.
     */
    private boolean m_connecting = false;

    public void connectToDevice(String address) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLog.btInfo("connectToDevice address=" + address);

                // An address the scanner does not know only logs and returns, leaving m_connecting
                // and the map unchanged.
                BluetoothDevice device = m_scanner.deviceByAddress(address);
                if (device == null) {
                    AppLog.btInfo("no device with address " + address);
                    return;
                }

                m_connecting = true;
                Connection connection = new Connection(BluetoothLE.this, device);
                // put replaces any earlier Connection stored for this address; that one is
                // disconnected.
                Connection previous = m_connectionByAddress.put(address, connection);
                if (previous != null)
                    previous.disconnect();
                connection.connect();
            }
        });
    }

    public void disconnectFromDevice(String address) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLog.btInfo("disconnectFromDevice address=" + address);

                // Unknown addresses only log; a known entry is removed right after disconnect,
                // without waiting for onDeviceDisconnected.
                Connection connection = m_connectionByAddress.get(address);
                if (connection == null) {
                    AppLog.btInfo("no device with address " + address);
                    return;
                }
                connection.disconnect();
                m_connectionByAddress.remove(address);
            }
        });
    }

    //
    // Discovery
    //

    public static native void discoveredDevice(long cppObject, String address, byte[] scanRecord, float rssi);
    /**
     * Package-visible lists filled by addNotifiableCharacteristic and addManufacturerId;
     * duplicates are kept.
     */
    List<String> m_notifiableCharacteristicUuids = new ArrayList<>();
    List<Integer> m_manufacturerIds = new ArrayList<>();


    //
    // Read / write
    //

    public static native void characteristicData(long cppObject, String deviceAddress, String characteristicUuid, byte[] data);
    public static native void characteristicWriteResult(long cppObject, String deviceAddress, String characteristicUuid, int status);

    /**
     * Posts to the UI thread and returns at once; an address with no connection only logs at info
     * level.
     */
    public void readCharacteristic(String deviceAddress, String characteristicUuid) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLog.btDebug(
                    "readCharacteristic deviceAddress=" + deviceAddress +
                    " characteristicUuid=" + characteristicUuid
                );

                Connection connection = m_connectionByAddress.get(deviceAddress);
                if (connection == null) {
                    AppLog.btInfo("no device with address " + deviceAddress);
                    return;
                }

                connection.readCharacteristic(characteristicUuid);
            }
        });
    }

    /**
     * The array reference is captured, not copied, so changing it before the posted runnable runs
     * changes what is written.
     */
    public void writeCharacteristic(String deviceAddress, String characteristicUuid, byte[] data) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLog.btDebug(
                    "writeCharacteristic deviceAddress=" + deviceAddress +
                    " characteristicUuid=" + characteristicUuid
                );

                Connection connection = m_connectionByAddress.get(deviceAddress);
                if (connection == null) {
                    AppLog.btInfo("no device with address " + deviceAddress);
                    return;
                }

                connection.writeCharacteristic(characteristicUuid, data);
            }
        });
    }
}
