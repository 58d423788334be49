/*
 * Checks the geofencing path: the boot receiver, the periodic fetch job, the geofence service,
 * forced fetches and the current-location lookup. Shadows for CalritecJNI and PlatformUtils turn
 * each native call into a string appended to the shared calls list. The listener adds a string
 * when a locations-modified operation finishes, so every test asserts the exact order of these
 * strings. Services are requested through the application and run with
 * AndroidHost.startRequestedServices. The core's answer is played by coreAnswers on the manager
 * singleton, followed by idling the main looper. After each test the singleton field mInstance is
 * cleared by reflection and the default uncaught exception handler restored, so no manager or
 * listener carries over.
 */
package calritec.geofencing;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidhost.AndroidHost;

import calritec.FHBootReceiver;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.zenrevo.utils.PlatformUtils;

import gmshost.StandInGeofencingClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GeofencingTest.ShadowCalritecJNI.class, GeofencingTest.ShadowPlatformUtils.class})
public class GeofencingTest {
	// Static so the static shadow methods can append to it; setUp empties it, and order matters
	// because tests compare whole lists or fixed indexes.
	static final List<String> calls = new ArrayList<>();

	@Implements(CalritecJNI.class)
	public static class ShadowCalritecJNI {
		@Implementation
		protected static void requestLocationsModifiedCall(int operationId) {
			calls.add("requestLocationsModified " + operationId);
		}

		@Implementation
		protected static void setLocationState(byte[] locationUid, boolean entering) {
			// Decodes the uid as UTF-8, mirroring how location() encodes it, so "home" reads back
			// as "home".
			calls.add("setLocationState " + new String(locationUid, UTF_8) + " " + entering);
		}

		@Implementation
		protected static void fetchAndUpdateDirtyLocationsAsync(int operationId, boolean triggeredByApp) {
			calls.add("fetch " + operationId + " " + triggeredByApp);
		}
	}

	@Implements(PlatformUtils.class)
	public static class ShadowPlatformUtils {
		@Implementation
		protected static void requestCurrentLocationResult(boolean ok, double latitude, double longitude) {
			calls.add("currentLocation " + ok + " " + latitude + " " + longitude);
		}
	}

	// Only the locations-modified result is recorded, with its operation id and permission-error
	// flag; fetch completion is checked through the service or job state instead.
	private final FHGeofenceManager.OperationFinishedListener listener = new FHGeofenceManager.OperationFinishedListener() {
		@Override
		public void onFetchAndUpdateDirtyLocationsAsyncFinished(int operationId, boolean wasStarted) {
		}

		@Override
		public void onLocationsModifiedFinished(int operationId, boolean permissionError) {
			calls.add("locationsModifiedFinished " + operationId + " " + permissionError);
		}
	};
	private Application app;
	// Saved before each test and put back after it, so a handler installed while a test runs does
	// not reach later tests.
	private Thread.UncaughtExceptionHandler handler;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		calls.clear();
		handler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@After
	public void dropManager() throws ReflectiveOperationException {
		Thread.setDefaultUncaughtExceptionHandler(handler);
		// Clearing the private static singleton means getInstanceNoCreate in the next test only
		// sees a manager created by that test.
		Field instance = FHGeofenceManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Service start(String action) {
		app.startForegroundService(new Intent(app, FHGeofenceService.class).setAction(action));
		// The start request is only recorded until AndroidHost runs it; the first started service
		// is returned, which is the one service each call here starts.
		return AndroidHost.startRequestedServices().iterator().next();
	}

	private static FHGeoLocation location(String uid, double latitude, double longitude, double radius) {
		// The display name is "Name of " plus the uid; latitude, longitude and radius pass through
		// unchanged.
		return new FHGeoLocation(uid.getBytes(UTF_8), ("Name of " + uid).getBytes(UTF_8), latitude, longitude, radius);
	}

	private static void coreAnswers(int operationId, FHGeoLocation... locations) {
		// Calls the core's entry point from the test thread and then idles, so work it posts to
		// the main thread runs; a service start must come first, or getInstanceNoCreate has no
		// manager.
		FHGeofenceManager.getInstanceNoCreate().locationsModifiedNotAndroidMainThread(operationId, locations);
		idle();
	}

	@Test
	public void bootSchedulesTheFetchJobAndReloadsTheLocationsOnlyWithPermission() {
		JobScheduler scheduler = app.getSystemService(JobScheduler.class);
		PackageManager pm = app.getPackageManager();
		ComponentName receiver = new ComponentName(app, FHBootReceiver.class);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// Without fine-location permission, boot schedules no job, leaves the receiver in its
		// default state and starts no service.
		assertEquals(List.of(), scheduler.getAllPendingJobs());
		assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(receiver));
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		JobInfo job = scheduler.getAllPendingJobs().get(0);
		assertEquals(new ComponentName(app, FHGeofenceBackgroundFetchJob.class), job.getService());
		// A periodic job every 30 * 60 * 1000 = 1,800,000 ms on any network, with the receiver
		// explicitly enabled and a service start that reloads locations.
		assertEquals(30 * 60 * 1000L, job.getIntervalMillis());
		assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
		assertEquals(COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(FHGeofenceService.class.getName(), started.getComponent().getClassName());
		assertEquals(FHGeofenceService.GEOFENCE_LOCATIONS_MODIFIED, started.getAction());
	}

	@Test
	public void theCoresLocationsAreRegisteredWithoutNullAndZeroRadiusEntries() {
		Service service = start(FHGeofenceService.GEOFENCE_LOCATIONS_MODIFIED);
		FHGeofenceManager.getInstanceNoCreate().addListener(listener);
		coreAnswers(1, location("home", 47.0, 8.0, 100));
		// Without permission the core is still asked, as operation 1, but the answer ends with
		// permissionError true and the service stops itself.
		assertEquals(List.of("requestLocationsModified 1", "locationsModifiedFinished 1 true"), calls);
		assertTrue(shadowOf(service).isStoppedBySelf());

		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
		// The device is placed at home before the fences exist, so registering them yields an
		// enter event.
		StandInGeofencingClient.setDevicePosition(47.0, 8.0);
		service = start(FHGeofenceService.GEOFENCE_LOCATIONS_MODIFIED);
		// Index 2 because the first run left two entries; operation ids keep counting, so this
		// request is operation 2.
		assertEquals("requestLocationsModified 2", calls.get(2));
		// The null entry and the zero-radius "spot" are dropped; "home" is moved by 0.0003 degrees
		// of latitude, about 33 m, which still lies inside its 100 m radius.
		coreAnswers(2, location("home", 47.0003, 8.0, 100), null, location("spot", 47.0, 8.0, 0));
		assertEquals("locationsModifiedFinished 2 false", calls.get(3));
		assertTrue(shadowOf(service).isStoppedBySelf());
		Intent event = shadowOf(app).getNextStartedService();
		assertEquals(FHGeofenceService.GEOFENCE_UPDATE_ACTION, event.getAction());
		// The event comes back as a GEOFENCE_UPDATE_ACTION service intent whose triggering list
		// holds only "home".
		List<Geofence> triggering = GeofencingEvent.fromIntent(event).getTriggeringGeofences();
		assertEquals(1, triggering.size());
		assertEquals("home", triggering.get(0).getRequestId());

		service = start(FHGeofenceService.GEOFENCE_LOCATIONS_MODIFIED);
		// An answer with nothing usable still finishes without a permission error; index 5 follows
		// the "requestLocationsModified 3" entry at index 4.
		coreAnswers(3, null, location("spot", 47.0, 8.0, 0));
		assertEquals("locationsModifiedFinished 3 false", calls.get(5));
		assertTrue(shadowOf(service).isStoppedBySelf());
		StandInGeofencingClient.setDevicePosition(48.0, 9.0);
		// No fence remains registered, so moving the device starts no service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void enteringAndLeavingALocationSetsItsStateAndFetchesUntilTheCoreIsDone() {
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
		start(FHGeofenceService.GEOFENCE_LOCATIONS_MODIFIED);
		coreAnswers(1, location("home", 47.0, 8.0, 100));

		StandInGeofencingClient.setDevicePosition(47.0, 8.0);
		// Entering home queued the geofence event for the service; running it now handles the
		// transition.
		Service service = AndroidHost.startRequestedServices().iterator().next();
		// The enter sets the location state and starts a fetch whose id, 2, continues the same
		// counter as the modification request; triggeredByApp is false.
		assertEquals(List.of("requestLocationsModified 1", "setLocationState home true", "fetch 2 false"), calls);
		assertFalse(shadowOf(service).isStoppedBySelf());
		FHGeofenceManager.notifyFetchAndUpdateDirtyLocationsAsyncFinished(2, true);
		idle();
		// The service stays alive until the fetch with the matching id is reported finished.
		assertTrue(shadowOf(service).isStoppedBySelf());

		// 0.01 degrees of latitude is about 1.1 km, well outside the 100 m radius, so this
		// produces an exit.
		StandInGeofencingClient.setDevicePosition(47.01, 8.0);
		AndroidHost.startRequestedServices();
		assertEquals(List.of("setLocationState home false", "fetch 3 false"), calls.subList(3, 5));
	}

	@Test
	public void theBackgroundJobFetchesWithPermissionAndFinishesWhenTheFetchEnds() {
		ServiceController<FHGeofenceBackgroundFetchJob> controller = Robolectric.buildService(FHGeofenceBackgroundFetchJob.class).create();
		FHGeofenceBackgroundFetchJob job = controller.get();
		// Only the job id, 50001, is set; every other constructor argument is null, zero or false.
		JobParameters parameters = new JobParameters(null, null, 50001, null, null, null, 0, false, false, false, null, null, null);
		// Without permission onStartJob returns false, meaning no work continues, and nothing
		// reaches the core.
		assertFalse(job.onStartJob(parameters));
		assertEquals(List.of(), calls);

		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
		assertTrue(job.onStartJob(parameters));
		assertEquals(List.of("fetch 1 false"), calls);
		// Returning true keeps the job running until the fetch with id 1 is reported done and
		// jobFinished is called.
		assertFalse(shadowOf(job).getIsJobFinished());
		FHGeofenceManager.notifyFetchAndUpdateDirtyLocationsAsyncFinished(1, true);
		idle();
		assertTrue(shadowOf(job).getIsJobFinished());

		// The finished job is destroyed while the next one keeps the process.
		FHGeofenceBackgroundFetchJob next = Robolectric.buildService(FHGeofenceBackgroundFetchJob.class).create().get();
		controller.destroy();
		// An empty listener list shows the finished job's destroy removed only its own listener,
		// while the next job can still start a fetch on the same manager.
		assertEquals(List.of(), ReflectionHelpers.getField(FHGeofenceManager.getInstanceNoCreate(), "mListeners"));
		assertTrue(next.onStartJob(parameters));
	}

	@Test
	public void aForcedFetchRunsInTheServiceUntilTheCoreIsDone() {
		FHGeofenceManager.forceFetchAndUpdateGeofencingLocations(app);
		Service service = AndroidHost.startRequestedServices().iterator().next();
		// A forced fetch is marked triggeredByApp true and runs inside the service until the core
		// finishes it.
		assertEquals(List.of("fetch 1 true"), calls);
		FHGeofenceManager.notifyFetchAndUpdateDirtyLocationsAsyncFinished(1, true);
		idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void stoppingCancelsTheJobAndDisablesTheBootReceiver() {
		FHGeofenceManager.setupGeofencingBackgroundFetchingAlarmForService(app);
		FHGeofenceManager.stopGeofencingBackgroundFetchingAlarmForService(app);
		assertEquals(List.of(), app.getSystemService(JobScheduler.class).getAllPendingJobs());
		// Stopping leaves no pending job and sets the boot receiver to disabled, not back to
		// default.
		assertEquals(COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, FHBootReceiver.class)));
	}

	@Test
	public void theCurrentLocationIsTheNewestKnownOne() {
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
		LocationManager locationManager = app.getSystemService(LocationManager.class);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The network fix has time 2000 and the GPS fix time 1000, so the newer network fix,
		// 46.0/7.0, must win over the more precise provider.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, known(LocationManager.NETWORK_PROVIDER, 46.0, 7.0, 2000));
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, known(LocationManager.GPS_PROVIDER, 47.0, 8.0, 1000));
		// The activity is only built, not created; it serves as the context for the request.
		PlatformUtils.requestCurrentLocation(Robolectric.buildActivity(QtActivity.class).get());
		idle();
		assertEquals(List.of("currentLocation true 46.0 7.0"), calls);
	}

	// Sets only provider, position and fix time, which are all the selection above compares.
	private static Location known(String provider, double latitude, double longitude, long time) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(time);
		return location;
	}
}
