/*
 * Manages one GATT connection to a single device on behalf of BluetoothLE. connect opens the gatt,
 * and the callbacks run in a fixed chain on the UI thread: a successful link triggers service
 * discovery, discovery requests an MTU of 512, and the MTU answer starts subscribing to each UUID
 * in m_ble.m_notifiableCharacteristicUuids, one descriptor write at a time. When the last
 * subscription is written, the state becomes CONNECTED and onDeviceConnected is reported. A failed
 * connect is retried after a delay on the main-looper handler. Read, change, write and RSSI
 * results are forwarded to the native side through BluetoothLE's static methods, and disconnect
 * clears m_device so later callbacks are ignored.
 */
package com.zenrevo.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.zenrevo.AppLog;
import com.zenrevo.utils.Utils;

import java.util.UUID;

class Connection
{
    /**
     * Values kept in m_state; the GATT success path compares the platform's own STATE_* codes, and
     * m_state only decides how a failed status is handled.
     */
    final static int DISCONNECTED = 1
        , CONNECTING = 2
        , CONNECTED = 3
        , DISCONNECTING = 4
        ;
    /**
     * m_tryCount starts at 0 and each retry adds 1, so a device that always fails gets attempts at
     * counts 0, 1, 2 and 3: four connects in all before onDeviceDisconnected is reported.
     */
    final static int MAX_RETRY_COUNT = 3;

    /**
     * Used only in log lines; an unexpected value comes back as text with the number, e.g.
     * "Unknown state 7".
     */
    static String stateToString(int state) {
        switch (state) {
            case CONNECTING: return "CONNECTING";
            case CONNECTED: return "CONNECTED";
            case DISCONNECTED: return "DISCONNECTED";
            case DISCONNECTING: return "DISCONNECTING";
            default: return "Unknown state " + state;
        }
    }

    private BluetoothLE m_ble;
    private BluetoothDevice m_device;
    /**
     * Replaced on every connect; it stays as it was if connectGatt returns null.
     */
    private BluetoothGatt m_gatt;
    private int m_state = DISCONNECTED;
    private int m_tryCount = 0;
    /**
     * Receives this connection as its owner; finish is called on it before each close of the gatt.
     */
    private AppGattCallback m_callback = new AppGattCallback(this);
    /**
     * Bound to the main looper, so delayed retries and deferred subscribe steps run on the UI
     * thread, which the callbacks assert.
     */
    private Handler m_handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so that removeCallbacks in disconnect can cancel a retry that is
     * already posted.
     */
    private Runnable m_reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            connect();
        }
    };
    /**
     * Set in onMtuChanged and passed to onDeviceConnected.
     */
    private int m_mtu; // mtu = maximum transmission unit
    /**
     * Position in m_ble.m_notifiableCharacteristicUuids of the next UUID to subscribe; reaching
     * the list size means every one is done.
     */
    private int m_nextSubscribeCharacteristicIndex;
    /**
     * Descriptor looked up on each subscribed characteristic and written with the notification or
     * indication value.
     */
    private static String clientCharacteristicConfig = "00002902-0000-1000-8000-00805f9b34fb";

    Connection(BluetoothLE ble, BluetoothDevice device)
    {
        m_ble = ble;
        m_device = device;
    }

    /**
     * Uses autoConnect false and LE transport. m_state becomes CONNECTING only once a gatt exists;
     * on null no retry is scheduled.
     */
    void connect()
    {
        // A retry subscribes every characteristic again on its new gatt.
        m_nextSubscribeCharacteristicIndex = 0;
        m_gatt = m_device.connectGatt(m_ble.activity(), false, m_callback, BluetoothDevice.TRANSPORT_LE);
        if (m_gatt == null) {
            AppLog.btError("connectGatt returned null");
            return;
        }
        m_state = CONNECTING;
    }

    void disconnect()
    {
        if (m_gatt == null) {
            AppLog.btWarning("cannot disconnect from device having no gatt");
            return;
        }
        m_gatt.disconnect();
        // Clearing m_device makes every later callback return early; only the change to
        // disconnected still closes the gatt. Removing the runnable cancels a pending retry.
        m_device = null;
        m_state = DISCONNECTED;
        m_handler.removeCallbacks(m_reconnectRunnable);
    }

    /**
     * Completion of the descriptor write arrives in onDescriptorWrite, which calls
     * subscribeToNextCharacteristic, so only one descriptor write is pending at a time.
     */
    private void subscribeToCharacteristic(String uuid)
    {
        BluetoothGattCharacteristic ch = findCharacteristic(uuid);
        if (ch == null) {
            AppLog.btError("no characteristic with uuid " + uuid);
            // Goes on with the next one once the index has moved past this one.
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    subscribeToNextCharacteristic();
                }
            });
            return;
        }
        AppLog.btDebug("subscribing to characteristic " + uuid);
        m_gatt.setCharacteristicNotification(ch, true);
        // This one UUID is subscribed with notifications; every other UUID uses indications.
        if(uuid.equals("09c9be05-7b3f-4164-bc97-9c59517440e0"))
        {
            BluetoothGattDescriptor dd = ch.getDescriptor(UUID.fromString(clientCharacteristicConfig));
            dd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            m_gatt.writeDescriptor(dd);
        } else {
            BluetoothGattDescriptor dd = ch.getDescriptor(UUID.fromString(clientCharacteristicConfig));
            dd.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            m_gatt.writeDescriptor(dd);
        }

    }

    /**
     * Searches the discovered services in order and returns the first match, or null; it needs
     * m_gatt with services already discovered.
     */
    private BluetoothGattCharacteristic findCharacteristic(String uuid)
    {
        for (BluetoothGattService s : m_gatt.getServices()) {
            BluetoothGattCharacteristic ch = s.getCharacteristic(UUID.fromString(uuid));
            if (ch != null)
                return ch;
        }
        return null;
    }

    /**
     * Called once from onMtuChanged and then after each descriptor write. The caller-side
     * increment happens after subscribeToCharacteristic returns, which is fine because the next
     * step only comes from a later callback or posted runnable.
     */
    private void subscribeToNextCharacteristic()
    {
        if (m_device == null) {
            AppLog.btError("cannot subscribe to next characteristic because device is null");
            return;
        }
        AppLog.btInfo("subscribeToNextCharacteristic()");
        // With an empty UUID list, the first call reports the device connected at once.
        if (m_nextSubscribeCharacteristicIndex == m_ble.m_notifiableCharacteristicUuids.size()) {
            AppLog.btInfo("all characteristics subscribed");
            m_state = CONNECTED;
            m_ble.onDeviceConnected(m_device.getAddress(), m_mtu);
            return;
        }
        AppLog.btInfo("subscribing to next characteristic");
        subscribeToCharacteristic(m_ble.m_notifiableCharacteristicUuids.get(m_nextSubscribeCharacteristicIndex));
        ++m_nextSubscribeCharacteristicIndex;
    }

    /**
     * The delay goes through m_reconnectRunnable, so disconnect can still cancel it.
     */
    private void retryConnectDelayed()
    {
        m_tryCount += 1;
        AppLog.btInfo("retrying to connect to bt device (try=" + m_tryCount + ")");
        // We must wait for a moment here.
        m_handler.postDelayed(m_reconnectRunnable, 1000);
    }

    /**
     * Dispatches by status first. On success, a connect starts discovery and a disconnect closes
     * and reports. On failure, m_state picks between retrying and reporting a disconnect.
     */
    void onConnectionStateChange(int status, int newState)
    {
        Utils.assertUiThread();
        // After disconnect, this branch is the only place that closes the old gatt, and only once
        // the link reports disconnected.
        if (m_device == null) {
            AppLog.btInfo("ignoring changed connection state " + newState + " because m_device is null");
            if (newState == BluetoothGatt.STATE_DISCONNECTED)
                m_gatt.close();
            return;
        }
        AppLog.btInfo("connection state changed to " + newState + " status=" + status + " m_state=" + stateToString(m_state));
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                int bondState = m_device.getBondState();
                if (bondState != BluetoothDevice.BOND_NONE) {
                    AppLog.btError("bond state should be NONE");
                }
                // The outcome arrives in onServicesDiscovered, which continues the chain.
                if (!m_gatt.discoverServices())
                    AppLog.btError("discoverServices failed");
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                m_callback.finish();
                m_gatt.close();
                if (m_device != null)
                    m_ble.onDeviceDisconnected(m_device.getAddress(), 0);
            }
        } else {
            if (m_state == CONNECTING) {
                AppLog.btError("failed to connect - gatt state code " + status + "(" + BluetoothLE.gattStatusToString(status) + ")");

                // Closed before retrying because connect opens a new gatt rather than reusing this
                // one.
                m_gatt.close();
                // Retries while m_tryCount is below MAX_RETRY_COUNT; once it equals 3, the failure
                // is reported as a disconnect with code 0.
                if (m_tryCount != MAX_RETRY_COUNT)
                    retryConnectDelayed();
                else if (m_device != null)
                    m_ble.onDeviceDisconnected(m_device.getAddress(), 0);
            } else if (m_state == CONNECTED) {
                AppLog.btInfo("gatt connection closed with code " + BluetoothLE.gattStatusToString(status));
                m_callback.finish();
                m_gatt.close();
                if (m_device != null)
                    m_ble.onDeviceDisconnected(m_device.getAddress(), 0);
            } else {
                AppLog.btInfo("gatt connection closed with code " + BluetoothLE.gattStatusToString(status));
                m_callback.finish();
                m_gatt.close();
                if (m_device != null)
                    m_ble.onDeviceDisconnected(m_device.getAddress(), 0);
            }
        }
    }

    /**
     * Asynchronous; the value comes back through onCharacteristicRead.
     */
    void readCharacteristic(String uuid)
    {
        Utils.assertUiThread();
        BluetoothGattCharacteristic ch = findCharacteristic(uuid);
        if (ch == null) {
            AppLog.btWarning("characteristic not found");
            return;
        }
        if (!m_gatt.readCharacteristic(ch))
            AppLog.btError("readCharacteristic failed");
    }

    /**
     * Stores data on the characteristic object before the write; the outcome comes back through
     * onCharacteristicWrite.
     */
    void writeCharacteristic(String uuid, byte[] data)
    {
        Utils.assertUiThread();
        BluetoothGattCharacteristic ch = findCharacteristic(uuid);
        if (ch == null) {
            AppLog.btWarning("characteristic not found");
            return;
        }
        ch.setValue(data);
        if (!m_gatt.writeCharacteristic(ch))
            AppLog.btError("writeCharacteristic failed");
    }

    /**
     * The reading comes back through onRssi.
     */
    void requestRssi()
    {
        if(m_gatt == null) {
            AppLog.btInfo("not requesting RSSI because m_gatt is null");
            return;
        }
        m_gatt.readRemoteRssi();
    }

    void onServicesDiscovered(int status)
    {
        Utils.assertUiThread();
        if (m_gatt == null) {
            AppLog.btInfo("ignoring discovered services (status " + status + ") because m_gatt is null");
            return;
        }
        AppLog.btInfo("services discovered");
        /**
         * Request maximum transmission unit.
         * onMtuChanged continues by subscribing to the characteristics.
         */
        m_gatt.requestMtu(512);
    }

    /**
     * Stores the MTU as reported and begins the subscription chain.
     */
    void onMtuChanged(int mtu, int status)
    {
        Utils.assertUiThread();
        if (m_device == null) {
            AppLog.btInfo("ignoring mtu change (" + mtu + "/" + status + ") because m_device is null");
            return;
        }
        AppLog.btInfo("mtu changed to " + mtu);
        m_mtu = mtu;
        subscribeToNextCharacteristic();
    }

    /**
     * Forwards through the same characteristicData call as notifications; status is not passed on.
     */
    void onCharacteristicRead(String uuid, byte[] value, int status)
    {
        Utils.assertUiThread();
        if (m_device == null)
            return;
        AppLog.btInfo("onCharacteristicRead");
        BluetoothLE.characteristicData(
                m_ble.cppObject(),
                m_device.getAddress(),
                uuid,
                value
                );
    }

    void onCharacteristicChanged(String uuid, byte[] value)
    {
        Utils.assertUiThread();
        if (m_device == null)
            return;
        AppLog.btInfo("onCharacteristicChanged");
        BluetoothLE.characteristicData(
                m_ble.cppObject(),
                m_device.getAddress(),
                uuid,
                value
                );
    }

    /**
     * Unlike read results, the write status is forwarded to the native side.
     */
    void onCharacteristicWrite(String uuid, int status)
    {
        Utils.assertUiThread();
        if (m_device == null)
            return;
        AppLog.btInfo("onCharacteristicWrite " + uuid + " status " + status);
        BluetoothLE.characteristicWriteResult(
                m_ble.cppObject(),
                m_device.getAddress(),
                uuid,
                status
                );
    }

    /**
     * Advances the subscription chain whatever the uuid or status of the write.
     */
    void onDescriptorWrite(String uuid, int status)
    {
        Utils.assertUiThread();
        if (m_device == null)
            return;
        subscribeToNextCharacteristic();
    }

    /**
     * Forwards the signal strength together with the device address.
     */
    void onRssi(final int rssi) {
        Utils.assertUiThread();
        if (m_device == null)
            return;
        AppLog.btInfo("rssi value" + rssi);
        BluetoothLE.deviceRssiUpdate(
            m_ble.cppObject(),
            m_device.getAddress(),
            rssi
        );
    }
}
