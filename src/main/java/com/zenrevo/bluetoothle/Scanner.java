/*
 * Runs an unfiltered BLE scan for BluetoothLE while a nonzero scan mode is set and the adapter is
 * enabled, after checking the runtime permissions required by the SDK level. Each result carrying
 * service data for one fixed service UUID is remembered by address and reported to the native side
 * with its RSSI. setMode and adapterStateChanged drive starting and stopping, and onScanFailed
 * retries when a scan was already running.
 */
package com.zenrevo.bluetoothle;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.core.content.ContextCompat;

import com.zenrevo.AppLog;
import com.zenrevo.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.qtproject.qt5.android.QtNative;

class Scanner
{
    private BluetoothLE m_ble;
    private AppScanCallback m_callback;
    private int m_mode = 0; // 0 means scanning is turned off
    /**
     * Holds the latest BluetoothDevice seen for each address; put replaces an earlier entry for
     * the same address.
     */
    private Map<String, BluetoothDevice> m_deviceByAddress = new HashMap<>();
    /**
     * Obtained lazily in startScanning and set back to null in stopScanning, so each start fetches
     * the scanner again from the adapter.
     */
    private BluetoothLeScanner m_leScanner = null;

    Scanner(BluetoothLE ble)
    {
        m_ble = ble;
        m_callback = new AppScanCallback(this);
    }

    /**
     * Returns null for an address not reported by an earlier scan result.
     */
    BluetoothDevice deviceByAddress(String address)
    {
        return m_deviceByAddress.get(address);
    }

    /**
     * Only zero versus nonzero matters to scanning. Moving from one nonzero mode to another calls
     * startScanning again without stopping first.
     */
    void setMode(int mode)
    {
        Utils.assertUiThread();
        AppLog.btInfo("setScanMode " + mode);
        if (m_mode == mode)
            return; // no need to change anything
        AppLog.btInfo("changing scan mode to " + mode);
        m_mode = mode;
        if (mode == 0) {
            stopScanning();
            return;
        }
        startScanning();
    }

    /**
     * Leaves m_mode unchanged, so re-enabling the adapter restarts scanning only if a mode is
     * still set.
     */
    void adapterStateChanged(boolean enabled)
    {
        Utils.assertUiThread();
        AppLog.btInfo("adapterStateChanged " + enabled);
        if (!enabled) {
            stopScanning();
            return;
        }
        startScanning();
    }

    private void startScanning()
    {
        AppLog.btInfo("startScanning");
        if (m_mode == 0) {
            AppLog.btInfo("scanner is turned off");
            return;
        }

        // On Android 12 and later, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT are needed; earlier
        // versions need both location permissions. Missing any one only logs and returns, and
        // nothing here requests them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(QtNative.activity(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(QtNative.activity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                AppLog.btInfo("Have no Bluetooth scan/connect permissions, can not start BLE scanner.");
                return;
            }
        } else {
            if (ContextCompat.checkSelfPermission(QtNative.activity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(QtNative.activity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AppLog.btInfo("Have no location permission, can not start BLE scanner.");
                return;
            }
        }

        if (m_leScanner == null)
            m_leScanner = m_ble.bluetoothAdapter() != null ? m_ble.bluetoothAdapter().getBluetoothLeScanner() : null;
        if (m_leScanner == null) {
            AppLog.btError("cannot get ble scanner");
            return;
        }
        // A report delay of 0 delivers each result through onScanResult instead of in batches.
        ScanSettings.Builder ssb = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setReportDelay(0);
        // Aggressive matching, reporting every matching advertisement
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ssb.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        }

        // With no filters, every advertisement arrives and onScanResult does the filtering.
        m_leScanner.startScan(
                null, // scan filters
                ssb.build(),
                this.m_callback
        );
        AppLog.btInfo("scanning started");

    }

    void stopScanning()
    {
        AppLog.btInfo("stopScanning");
        if (m_leScanner == null) {
            AppLog.btInfo("m_leScanner is null");
            return;
        }
        try {
            // stopScan throws IllegalStateException when the adapter is off; it is swallowed so
            // m_leScanner is still cleared.
            m_leScanner.stopScan(m_callback);
        }
        catch (IllegalStateException ise) {}

        m_leScanner = null;
        AppLog.btInfo("scanning stopped");
    }

    /**
     * Only SCAN_FAILED_ALREADY_STARTED leads to a stop and restart, 1000 ms later on
     * m_ble.m_handler; other codes are only logged. The mode is checked again inside startScanning
     * when the runnable runs.
     */
    void onScanFailed(final int errorCode)
    {
        Utils.assertUiThread();
        AppLog.btError("failed to start ble scanner code=" + errorCode);
        if (m_mode == 0)
            return;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                    AppLog.btError("trying to restart scanner");
                    stopScanning();
                    startScanning();
                }
            }
        };
        m_ble.m_handler.postDelayed(r, 1000);
    }

    /**
     * Each batched result is passed with callbackType 0.
     */
    void onBatchScanResults(List<ScanResult> results)
    {
        Utils.assertUiThread();
        AppLog.btInfo("onBatchScanResults");
        for (ScanResult sr : results)
            onScanResult(0, sr); // each batched result is handled like a single scan result
    }

    void onScanResult(int callbackType, ScanResult result)
    {
        Utils.assertUiThread();
        ScanRecord record = result.getScanRecord();
        byte[] serviceData = record == null ? null : record.getServiceData(ParcelUuid.fromString("0000fdc9-0000-1000-8000-00805f9b34fb"));
        // Devices without an advertisement record or without this service data are ignored
        if (serviceData == null)
            return;
        BluetoothDevice device = result.getDevice();
        m_deviceByAddress.put(device.getAddress(), device);

        // Called for every matching advertisement, including repeats from the same device.
        BluetoothLE.discoveredDevice(
                    m_ble.m_cppObject,
                    device.getAddress(),
                    serviceData,
                    result.getRssi()
                );
    }
}
