/*
 * Each of the three scan events is posted as its own Runnable to a main-looper Handler, so Scanner
 * sees them in arrival order. Results and result lists are passed by reference as received. Unlike
 * AppGattCallback there is no finished flag, so events already queued still reach Scanner.
 */
package com.zenrevo.bluetoothle;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Hands the scan events to the Scanner on the main thread.
 */
class AppScanCallback extends ScanCallback
{
    private final Scanner m_scanner;
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    AppScanCallback(Scanner scanner)
    {
        m_scanner = scanner;
    }

    @Override
    public void onScanResult(final int callbackType, final ScanResult result)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                m_scanner.onScanResult(callbackType, result);
            }
        });
    }

    @Override
    public void onBatchScanResults(final List<ScanResult> results)
    {
        // Scanner gets the list on the main thread only after this method has returned to the
        // scanning thread.
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                m_scanner.onBatchScanResults(results);
            }
        });
    }

    @Override
    public void onScanFailed(final int errorCode)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                m_scanner.onScanFailed(errorCode);
            }
        });
    }
}
