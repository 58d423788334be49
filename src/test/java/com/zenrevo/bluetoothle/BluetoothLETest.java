/*
 * Robolectric tests for BluetoothLE in which ShadowBluetoothLE replaces its native callbacks, so
 * each report to the core becomes a string in calls. The string starts with the object pointer
 * given to the constructor. setUp builds an ExtendedQtActivity and wraps it in a BluetoothLE with
 * pointer 7. Each test then drives Robolectric's adapter, scanner and GATT shadows and idles the
 * main looper so queued work runs, before it compares calls with the expected sequence. The
 * helpers build on each other: seeDevice grants permissions, switches the adapter on, starts a
 * scan and feeds one result, and connect uses it to open a GATT and complete the connection.
 */
package com.zenrevo.bluetoothle;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.bluetooth.BluetoothGattCharacteristic.*;
import static android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zenrevo.utils.ExtendedQtActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothLETest.ShadowBluetoothLE.class)
public class BluetoothLETest {
	/**
	 * Static and shared with the shadow; setUp and seeDevice clear it so each assertion sees only
	 * the calls made after its own setup.
	 */
	static final List<String> calls = new ArrayList<>();
	/**
	 * ADDR is the device seeDevice scans and connect connects to; OTHER stands for a device the
	 * tests expect BluetoothLE to ignore.
	 */
	static final String ADDR = "00:11:22:33:44:55", OTHER = "00:11:22:33:44:66";
	static final String NOTIFY = "09c9be05-7b3f-4164-bc97-9c59517440e0", INDICATE = "09c9be06-7b3f-4164-bc97-9c59517440e0";
	/**
	 * Client Characteristic Configuration descriptor, the descriptor that is written to switch
	 * notifications or indications on.
	 */
	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Two advertising records that differ only in their third byte; the scan test expects only the
	 * FDC9 record to be reported, with data [1, 2, 3].
	 */
	static final byte[] FDC9 = {6, 0x16, (byte) 0xc9, (byte) 0xfd, 1, 2, 3}, FDCA = {6, 0x16, (byte) 0xca, (byte) 0xfd, 1, 2, 3};

	/**
	 * Every callback writes the object pointer first, so the assertions also check that the
	 * pointer from the constructor comes back unchanged.
	 */
	@Implements(BluetoothLE.class)
	public static class ShadowBluetoothLE {
		@Implementation protected static void stateChanged(long o, int s) { calls.add(o + " state " + s); }
		@Implementation protected static void discoveredDevice(long o, String a, byte[] r, float rssi) { calls.add(o + " found " + a + " " + Arrays.toString(r) + " " + rssi); }
		@Implementation protected static void deviceConnected(long o, String a, int s) { calls.add(o + " connected " + a + " " + s); }
		@Implementation protected static void deviceDisconnected(long o, String a, int s) { calls.add(o + " disconnected " + a + " " + s); }
		@Implementation protected static void characteristicData(long o, String a, String c, byte[] d) { calls.add(o + " data " + a + " " + c + " " + Arrays.toString(d)); }
		@Implementation protected static void characteristicWriteResult(long o, String a, String c, int s) { calls.add(o + " written " + a + " " + c + " " + s); }
		@Implementation protected static void deviceRssiUpdate(long o, String a, float r) { calls.add(o + " rssi " + a + " " + r); }
	}

	ActivityController<ExtendedQtActivity> controller;
	BluetoothAdapter adapter;
	BluetoothLE ble;

	@Before
	public void setUp() {
		// The list is static and would otherwise carry entries over from the previous test.
		calls.clear();
		controller = Robolectric.buildActivity(ExtendedQtActivity.class).setup();
		adapter = ((BluetoothManager) controller.get().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// 7 is the object pointer handed back as the first argument of each native callback, which
		// is why every expected entry starts with "7 ".
		ble = new BluetoothLE(controller.get(), 7);
		// In these tests 3 is reported without permissions, 2 while the adapter is not on and 1
		// once it is on; 4 never appears.
		ble.setStateValues(1, 2, 3, 4);
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	/**
	 * Advances the looper's fake clock by ms and runs every task due by then; idle(0) runs only
	 * the tasks already due.
	 */
	static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	void grant() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
	}

	/**
	 * The intent carries no state extra, yet the tests expect a report that matches the adapter's
	 * current state. idle(0) delivers the broadcast, which is queued on the main looper.
	 */
	void stateBroadcast() {
		controller.get().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		idle(0);
	}

	/**
	 * Gives the Robolectric shadow, so tests can inspect active scans and call the registered
	 * ScanCallback directly.
	 */
	ShadowBluetoothLeScanner scanner() {
		return Shadow.extract(adapter.getBluetoothLeScanner());
	}

	static ScanResult result(BluetoothDevice d, int rssi, byte[] record) {
		// ScanRecord.parseFromBytes returns null for a null array, which lets a test send a result
		// with no record; the last argument is the timestamp.
		return new ScanResult(d, ScanRecord.parseFromBytes(record), rssi, 0);
	}

	/**
	 * Permissions are granted before setup, and calls is cleared at the end, so the state and
	 * "found" reports made along the way never reach the caller's assertions.
	 */
	BluetoothDevice seeDevice() {
		grant();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		ble.setup();
		ble.setScanMode(1);
		idle(0);
		BluetoothDevice d = adapter.getRemoteDevice(ADDR);
		// Takes the first registered callback; the tests rely on a single scan being active.
		scanner().getScanCallbacks().iterator().next().onScanResult(CALLBACK_TYPE_ALL_MATCHES, result(d, -50, FDC9));
		idle(0);
		calls.clear();
		return d;
	}

	static BluetoothGattCharacteristic characteristic(BluetoothGattService s, String uuid, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
		// Every characteristic gets a CCCD descriptor with no permissions, so subscribing has a
		// descriptor to write.
		c.addDescriptor(new BluetoothGattDescriptor(CCCD, 0));
		s.addCharacteristic(c);
		return c;
	}

	BluetoothGatt connect(BluetoothGattService service) {
		BluetoothDevice d = seeDevice();
		ble.connectToDevice(ADDR);
		idle(0);
		// get(0) is the GATT from the first connect attempt; failed attempts add further entries
		// to this list.
		BluetoothGatt g = shadowOf(d).getBluetoothGatts().get(0);
		// The service is added before the connection is signalled, so it is in place for the
		// discovery that follows the connection.
		shadowOf(g).addDiscoverableService(service);
		shadowOf(g).notifyConnection(ADDR);
		idle(0);
		return g;
	}

	@Test
	public void stateIsReportedOncePerChange() {
		// setup runs before the grant, so the first report is 3 (no permissions).
		ble.setup();
		grant();
		stateBroadcast();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		idle(5000);
		stateBroadcast();
		ble.enableStatePolling(false);
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		idle(10000);
		ble.enableStatePolling(true);
		// Trace: 3 at setup, 2 after the grant while the adapter is not on, and a single 1 across
		// the 5 s idle and the second broadcast after switching on. With polling off, the switch
		// to off goes unseen during 10 s, and re-enabling polling reports 2 at once.
		assertEquals(List.of("7 state 3", "7 state 2", "7 state 1", "7 state 2"), calls);
	}

	@Test
	public void scanningWithPermissionsReportsDevicesWithTheServiceData() {
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		ble.setup();
		ble.setScanMode(1);
		// Without permissions, scan mode 1 must not start a scan.
		assertTrue(scanner().getActiveScans().isEmpty());
		grant();
		stateBroadcast();
		assertEquals(1, scanner().getActiveScans().size());
		ScanCallback cb = scanner().getScanCallbacks().iterator().next();
		cb.onScanResult(CALLBACK_TYPE_ALL_MATCHES, result(adapter.getRemoteDevice(ADDR), -50, FDC9));
		cb.onScanResult(CALLBACK_TYPE_ALL_MATCHES, result(adapter.getRemoteDevice(OTHER), -40, FDCA));
		cb.onScanResult(CALLBACK_TYPE_ALL_MATCHES, result(adapter.getRemoteDevice(OTHER), -30, null));
		idle(0);
		ble.setScanMode(0);
		assertTrue(scanner().getActiveScans().isEmpty());
		// Only the ADDR result with the FDC9 record is reported, with its trailing bytes and its
		// rssi as a float. The FDCA result and the result without a record add nothing.
		assertEquals(List.of("7 state 3", "7 state 1", "7 found " + ADDR + " [1, 2, 3] -50.0"), calls);
	}

	@Test
	public void failedScanIsRetriedOnlyWhenAlreadyStarted() {
		seeDevice();
		ShadowBluetoothLeScanner s = scanner();
		Object scan = s.getActiveScans().get(0);
		ScanCallback cb = s.getScanCallbacks().iterator().next();
		cb.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
		idle(1000);
		// After an internal error the same scan object stays active, so no restart took place.
		assertSame(scan, s.getActiveScans().get(0));
		cb.onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED);
		idle(1000);
		assertEquals(1, s.getActiveScans().size());
		// SCAN_FAILED_ALREADY_STARTED leads to a restart: one active scan, but a new object.
		assertNotSame(scan, s.getActiveScans().get(0));
	}

	@Test
	public void connectSubscribesEachCharacteristicAndReportsTheMtu() {
		BluetoothGattService s = new BluetoothGattService(UUID.randomUUID(), 0);
		BluetoothGattCharacteristic n = characteristic(s, NOTIFY, PROPERTY_NOTIFY), i = characteristic(s, INDICATE, PROPERTY_INDICATE);
		ble.addNotifiableCharacteristic(NOTIFY);
		ble.addNotifiableCharacteristic(INDICATE);
		connect(s);
		// OTHER was never seen in a scan, so connecting to it must add no call.
		ble.connectToDevice(OTHER);
		idle(0);
		// The single "connected" report carries 512 as its last value, the MTU the test name
		// refers to.
		assertEquals(List.of("7 connected " + ADDR + " 512"), calls);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, n.getDescriptor(CCCD).getValue());
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, i.getDescriptor(CCCD).getValue());
	}

	@Test
	public void failedConnectIsRetriedThreeTimesThenReportedAsDisconnected() {
		BluetoothDevice d = seeDevice();
		ble.connectToDevice(ADDR);
		idle(0);
		List<BluetoothGatt> gatts = shadowOf(d).getBluetoothGatts();
		// Each pass fails the newest GATT with status 133. It checks that a new GATT was opened
		// for every attempt and that nothing reached the core during the retries.
		for (int i = 0; i < 4; i++) {
			assertEquals(i + 1, gatts.size());
			assertTrue(calls.isEmpty());
			BluetoothGatt g = gatts.get(i);
			shadowOf(g).getGattCallback().onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
			// Gives the retry time to run; the old GATT must be closed by then.
			idle(1000);
			assertTrue(shadowOf(g).isClosed());
		}
		assertEquals(4, gatts.size());
		// After the fourth failure (three retries) one disconnect is reported, with status 0
		// rather than 133.
		assertEquals(List.of("7 disconnected " + ADDR + " 0"), calls);
	}

	@Test
	public void aLinkLostWhileSubscribingIsRetriedFromTheFirstCharacteristic() {
		BluetoothGattService s = new BluetoothGattService(UUID.randomUUID(), 0);
		BluetoothGattCharacteristic n = characteristic(s, NOTIFY, PROPERTY_NOTIFY);
		characteristic(s, INDICATE, PROPERTY_INDICATE);
		ble.addNotifiableCharacteristic(NOTIFY);
		ble.addNotifiableCharacteristic(INDICATE);
		BluetoothDevice d = seeDevice();
		ble.connectToDevice(ADDR);
		idle(0);
		BluetoothGatt first = shadowOf(d).getBluetoothGatts().get(0);
		// app is the callback BluetoothLE registered; the wrapper below forwards to it.
		BluetoothGattCallback app = shadowOf(first).getGattCallback();
		// The device drops the link instead of answering the first descriptor write.
		shadowOf(first).setGattCallback(new BluetoothGattCallback() {
			@Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
			@Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
			@Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
			@Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				// Status 8 with STATE_DISCONNECTED is passed to the app callback in place of the
				// descriptor write result.
				app.onConnectionStateChange(g, 8, BluetoothProfile.STATE_DISCONNECTED);
			}
		});
		shadowOf(first).addDiscoverableService(s);
		shadowOf(first).notifyConnection(ADDR);
		idle(1000);
		// Resets the first descriptor, so the final assertion proves that the retry rewrote it.
		n.getDescriptor(CCCD).setValue(new byte[] {0, 0});
		// get(1) is the GATT opened by the automatic reconnect.
		BluetoothGatt retry = shadowOf(d).getBluetoothGatts().get(1);
		shadowOf(retry).addDiscoverableService(s);
		shadowOf(retry).notifyConnection(ADDR);
		idle(0);
		// Two connections were made, but only the successful one is reported.
		assertEquals(List.of("7 connected " + ADDR + " 512"), calls);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, n.getDescriptor(CCCD).getValue());
	}

	@Test
	public void readsWritesAndNotificationsReachTheCore() {
		BluetoothGattService s = new BluetoothGattService(UUID.randomUUID(), 0);
		BluetoothGattCharacteristic c = characteristic(s, NOTIFY, PROPERTY_READ | PROPERTY_WRITE);
		BluetoothGatt g = connect(s);
		c.setValue(new byte[] {4, 5});
		ble.readCharacteristic(ADDR, NOTIFY);
		ble.writeCharacteristic(ADDR, NOTIFY, new byte[] {6});
		shadowOf(g).getGattCallback().onCharacteristicChanged(g, c, new byte[] {8});
		ble.readCharacteristic(OTHER, NOTIFY);
		// Reading on OTHER and writing to INDICATE, which this service lacks, must both add
		// nothing.
		ble.writeCharacteristic(ADDR, INDICATE, new byte[] {9});
		idle(0);
		assertArrayEquals(new byte[] {6}, shadowOf(g).getLatestWrittenBytes());
		String p = "7 %s " + ADDR + " " + NOTIFY + " %s";
		// Expected order: the read result [4, 5], the write status 0, then the notification [8].
		assertEquals(List.of("7 connected " + ADDR + " 512", String.format(p, "data", "[4, 5]"),
				String.format(p, "written", "0"), String.format(p, "data", "[8]")), calls);
	}

	@Test
	public void rssiIsPolledUntilStoppedAndDisconnectDropsLaterCallbacks() {
		BluetoothGattService s = new BluetoothGattService(UUID.randomUUID(), 0);
		BluetoothGattCharacteristic c = characteristic(s, NOTIFY, PROPERTY_READ);
		BluetoothGatt g = connect(s);
		shadowOf(g).setRssi(-60);
		// Sets an rssi update interval of 3, followed by 3000 ms of idling.
		ble.setRssiUpdateInterval(3);
		idle(3000);
		ble.setRssiUpdateInterval(0);
		idle(9000);
		ble.disconnectFromDevice(ADDR);
		// The disconnect takes effect at once, before the looper runs.
		assertFalse(shadowOf(g).isConnected());
		shadowOf(g).getGattCallback().onCharacteristicChanged(g, c, new byte[] {1});
		ble.readCharacteristic(ADDR, NOTIFY);
		idle(0);
		assertTrue(shadowOf(g).isClosed());
		String rssi = "7 rssi " + ADDR + " -60.0";
		// Both rssi reports come from the polling at interval 3. None follow once the interval is
		// 0, and the notification and read after the disconnect add nothing.
		assertEquals(List.of("7 connected " + ADDR + " 512", rssi, rssi), calls);
	}
}
