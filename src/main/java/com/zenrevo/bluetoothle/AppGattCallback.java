/*
 * Each override copies what the Connection needs into final locals: the status codes, the UUID as
 * a string, and the value bytes. It then posts a Runnable that calls the Connection method of the
 * same name, with onReadRemoteRssi going to onRssi. The read and changed events each come in two
 * overloads, and the older one forwards to the newer one with the characteristic's current value.
 * Both Android versions therefore take the same single path into Connection.
 */
package com.zenrevo.bluetoothle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

/**
 * Hands the GATT events of one Connection to it on the main thread. The values are taken on the
 * binder thread the event arrives on, before posting. After finish() nothing more is handed on,
 * including events that were already posted.
 */
class AppGattCallback extends BluetoothGattCallback
{
    private final Connection m_connection;
    /**
     * Bound to the main looper whatever thread builds this callback, so every posted Runnable runs
     * on the main thread in the order it was posted.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    /**
     * Set by finish() and read inside each posted Runnable; nothing sets it back to false, so a
     * finished callback stays silent for good.
     */
    private boolean m_finished = false;

    AppGattCallback(Connection connection)
    {
        m_connection = connection;
    }

    /**
     * Queued Runnables are not removed from the handler; they still run, but each returns at once
     * on the flag check in post().
     */
    void finish()
    {
        m_finished = true;
    }

    private void post(final Runnable r)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is checked when the Runnable runs, not when it is posted, so an event
                // queued just before finish() is also dropped.
                if (m_finished)
                    return;
                r.run();
            }
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState)
    {
        post(new Runnable() {
            @Override
            public void run() {
                // Both values are handed over unchanged: status is the GATT status code and
                // newState the new connection state.
                m_connection.onConnectionStateChange(status, newState);
            }
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, final int status)
    {
        post(new Runnable() {
            @Override
            public void run() {
                m_connection.onServicesDiscovered(status);
            }
        });
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, final int mtu, final int status)
    {
        post(new Runnable() {
            @Override
            public void run() {
                m_connection.onMtuChanged(mtu, status);
            }
        });
    }

    // Called before Android 13 (API 33); the value is read from the characteristic.
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        // getValue() is read here, on the event's own thread, so the posted Runnable carries the
        // bytes instead of reading the characteristic later on the main thread.
        onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
    }

    // Called from Android 13 (API 33) on, with the value.
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final byte[] value, final int status)
    {
        // Turning the UUID into a string here means Connection receives only strings, ints and
        // byte arrays, never the Android GATT objects.
        final String uuid = characteristic.getUuid().toString();
        post(new Runnable() {
            @Override
            public void run() {
                m_connection.onCharacteristicRead(uuid, value, status);
            }
        });
    }

    // Called before Android 13 (API 33); the value is read from the characteristic.
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        // Same split as onCharacteristicRead: the value is taken from the characteristic before
        // anything is posted.
        onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }

    // Called from Android 13 (API 33) on, with the value.
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final byte[] value)
    {
        final String uuid = characteristic.getUuid().toString();
        post(new Runnable() {
            @Override
            public void run() {
                m_connection.onCharacteristicChanged(uuid, value);
            }
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status)
    {
        final String uuid = characteristic.getUuid().toString();
        post(new Runnable() {
            @Override
            public void run() {
                m_connection.onCharacteristicWrite(uuid, status);
            }
        });
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status)
    {
        final String uuid = descriptor.getUuid().toString();
        post(new Runnable() {
            @Override
            public void run() {
                m_connection.onDescriptorWrite(uuid, status);
            }
        });
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status)
    {
        // Only the rssi reaches Connection; the status of the read is not passed on.
        post(new Runnable() {
            @Override
            public void run() {
                m_connection.onRssi(rssi);
            }
        });
    }
}
