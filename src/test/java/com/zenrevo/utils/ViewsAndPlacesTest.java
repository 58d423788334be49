/*
 * Robolectric tests for the views and place lookups that report to the Qt core: the support HTML
 * activity, NativeWebview, NativeMap and NativeGeocodeModel. Shadows replace each class's core
 * callbacks, so every callback adds one line, tagged with its handle, to the static calls queue,
 * with byte arrays rendered by s(). reported() first drains the main looper and then the queue, so
 * each assertion sees exactly the calls made since the previous drain. Each test gets a fresh
 * ExtendedQtActivity, and stopQt removes the content views before destroying it. StoppableWebView
 * counts stopLoading calls, and Addresses feeds the Geocoder the test's own address list.
 */
package com.zenrevo.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mapshost.ShadowGoogleMap;
import mapshost.ShadowMapView;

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
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ViewsAndPlacesTest.WebCore.class, ViewsAndPlacesTest.MapCore.class, ViewsAndPlacesTest.PlacesCore.class,
		ViewsAndPlacesTest.StoppableWebView.class, ViewsAndPlacesTest.Addresses.class})
public class ViewsAndPlacesTest {
	// A blocking queue, because the friendly-name test waits on it with a timeout instead of
	// draining the looper.
	static final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
	private ActivityController<ExtendedQtActivity> mQt;

	@Implements(NativeWebview.class)
	public static class WebCore extends ShadowViewGroup {
		@Implementation protected void updateCurrentUrl(long h, String url) { calls.add("url " + h + " " + url); }
		/**
		 * For example, "nav 5 false false true" means handle 5 can go neither back nor forward and
		 * is still loading.
		 */
		@Implementation protected void updateNavigationState(long h, boolean back, boolean fwd, boolean loading) {
			calls.add("nav " + h + " " + back + " " + fwd + " " + loading);
		}
		@Implementation protected void webviewCrashed(long h) { calls.add("crashed " + h); }
	}

	@Implements(NativeMap.class)
	public static class MapCore extends ShadowViewGroup {
		/**
		 * The position is shown through MyCameraPosition's toString, which the map test builds the
		 * same way.
		 */
		@Implementation protected void cameraPositionUpdated(long h, NativeMap.MyCameraPosition p) { calls.add("camera " + h + " " + p); }
		@Implementation protected void onLocationClicked(long h, double lat, double lng) { calls.add("click " + h + " " + lat + " " + lng); }
		@Implementation protected void onLocationLongClicked(long h, double lat, double lng) { calls.add("long " + h + " " + lat + " " + lng); }
		@Implementation protected void requestLocationPermissions(long h, boolean rationale) { calls.add("permission " + h + " " + rationale); }
		@Implementation protected void onFriendlyNameChanged(long h, byte[] name) { calls.add("name " + h + " " + s(name)); }
	}

	@Implements(NativeGeocodeModel.class)
	public static class PlacesCore {
		/**
		 * Each array holds several items, each ended by a NUL; s() turns every NUL into ';', so
		 * two ids read "a;b;".
		 */
		@Implementation protected void reportPredictions(long h, byte[] ids, byte[] primary, byte[] secondary, byte[] full) {
			calls.add(String.join(" ", "predictions " + h, s(ids), s(primary), s(secondary), s(full)));
		}
		/**
		 * After the address parts come the bounds flag, then the northeast corner, then the
		 * southwest corner.
		 */
		@Implementation protected void reportPlace(long h, byte[] id, double lat, double lng, byte[] name, byte[] country, byte[] postal,
				byte[] street, boolean bounds, double neLat, double neLng, double swLat, double swLng) {
			calls.add(String.join(" ", "place " + h, s(id), lat + "," + lng, s(name), s(country), s(postal), s(street),
					bounds + " " + neLat + "," + neLng + " " + swLat + "," + swLng));
		}
		@Implementation protected void reportError(long h, int code, byte[] message) { calls.add("error " + h + " " + code + " " + s(message)); }
	}

	@Implements(WebView.class)
	public static class StoppableWebView extends ShadowWebView {
		int stops;
		/**
		 * Only counts calls, so the test can check that NativeWebview.stopLoading reached its
		 * WebView exactly once.
		 */
		@Implementation protected void stopLoading() { stops++; }
	}

	/** The geocoder backend with the test's addresses (Robolectric's keeps them per Geocoder, made inside NativeMap). */
	@Implements(Geocoder.class)
	public static class Addresses {
		/**
		 * Static, so a test can swap the list before each lookup; it starts empty.
		 */
		static List<Address> found = List.of();
		@Implementation protected static boolean isPresent() { return true; }
		/**
		 * Ignores the coordinates and limit and returns whatever the test set.
		 */
		@Implementation protected List<Address> getFromLocation(double lat, double lng, int max) { return found; }
	}

	static String s(byte[] b) {
		// For example, bytes "a\0b\0" become "a;b;".
		return new String(b, UTF_8).replace('\0', ';');
	}

	static List<String> reported() {
		// Drains the looper first so that posted callbacks are queued; drainTo then empties the
		// queue, so the next call starts from nothing.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> list = new ArrayList<>();
		calls.drainTo(list);
		return list;
	}

	// A renderer exit that reports a crash, handed to onRenderProcessGone by two tests.
	static final RenderProcessGoneDetail CRASH = new RenderProcessGoneDetail() {
		@Override public boolean didCrash() { return true; }
		@Override public int rendererPriorityAtExit() { return 0; }
	};

	@Before
	public void startQt() {
		// The queue is static, so lines left over from an earlier test are dropped before the
		// activity is built.
		calls.clear();
		mQt = Robolectric.buildActivity(ExtendedQtActivity.class).setup();
	}

	// Detaching every content view is what destroys a shown map's MapView, which the map test
	// checks.
	private void removeContent() {
		((ViewGroup) mQt.get().findViewById(android.R.id.content)).removeAllViews();
	}

	@After
	public void stopQt() {
		// Runs before destroy so the embedded views are detached first.
		removeContent();
		mQt.destroy();
	}

	@Test
	public void supportViewShowsHtmlAndFinishesOnCloseOrCrash() {
		// Robolectric records the started intent instead of launching it, so the test reads it
		// back and builds the activity itself.
		mQt.get().startActivity(MavenoidView.makeMavenoidIntent(mQt.get(), "<p>Help</p>", "https://support.example/"));
		Intent started = shadowOf(mQt.get()).getNextStartedActivity();
		// Builds a fresh activity from the same intent twice: once closed by a "close:" resource
		// load, once by a renderer crash.
		for (boolean crash : new boolean[] {false, true}) {
			MavenoidView view = Robolectric.buildActivity(MavenoidView.class, started).setup().get();
			WebView web = (WebView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
			ShadowWebView.LoadDataWithBaseURL shown = shadowOf(web).getLastLoadDataWithBaseURL();
			// The HTML must be loaded with the given base URL.
			assertEquals("https://support.example/ <p>Help</p>", shown.baseUrl + " " + shown.data);
			WebViewClient client = shadowOf(web).getWebViewClient();
			assertFalse(view.isFinishing());
			// Either event must leave the activity finishing.
			if (crash)
				client.onRenderProcessGone(web, CRASH);
			else
				client.onLoadResource(web, "close:");
			assertTrue(view.isFinishing());
		}
	}

	@Test
	public void embeddedWebViewActsOnItsWebViewAndReportsToTheCore() {
		// Handle 5 tags every line this view reports.
		NativeWebview nwv = new NativeWebview(new NativeContainer(mQt.get()), 5L, mQt.get(), null);
		WebView web = (WebView) nwv.getChildAt(0);
		StoppableWebView shadow = Shadow.extract(web);
		// Makes the shadow fire the page-load client callbacks, so loadUrl yields the URL line and
		// then "loading" going from true to false.
		shadow.performSuccessfulPageLoadClientCallbacks();
		nwv.loadUrl("https://a.example/");
		assertEquals("https://a.example/", shadow.getLastLoadedUrl());
		assertEquals(List.of("url 5 https://a.example/", "nav 5 false false true", "nav 5 false false false"), reported());

		// With history a then b, visiting b allows going back; after goBack and visiting a, only
		// forward is possible, giving the two nav lines below.
		shadow.pushEntryToHistory("https://a.example/");
		shadow.pushEntryToHistory("https://b.example/");
		shadow.getWebViewClient().doUpdateVisitedHistory(web, "https://b.example/", false);
		nwv.goBack();
		shadow.getWebViewClient().doUpdateVisitedHistory(web, "https://a.example/", false);
		// These three calls each reach the WebView once and report nothing to the core.
		nwv.goForward();
		nwv.reload();
		nwv.stopLoading();
		assertEquals(List.of("nav 5 true false false", "nav 5 false true false"), reported());
		assertEquals("1 1 1 1", shadow.getGoBackInvocations() + " " + shadow.getGoForwardInvocations() + " "
				+ shadow.getReloadInvocations() + " " + shadow.stops);

		// A renderer crash reports "crashed 5", destroys the old WebView and installs a fresh one
		// as the only child.
		shadow.getWebViewClient().onRenderProcessGone(web, CRASH);
		WebView fresh = (WebView) nwv.getChildAt(0);
		assertNotSame(web, fresh);
		assertEquals(1, nwv.getChildCount());
		assertTrue(shadow.wasDestroyCalled());
		// Later loads go to the fresh WebView, and its page-finished callback reports navigation
		// state again.
		nwv.loadUrl("https://c.example/");
		assertEquals("https://c.example/", shadowOf(fresh).getLastLoadedUrl());
		shadowOf(fresh).getWebViewClient().onPageFinished(fresh, "https://c.example/");
		assertEquals(List.of("crashed 5", "nav 5 false false false"), reported());
	}

	private NativeMap showMap(long handle) {
		NativeContainer container = new NativeContainer(mQt.get());
		// The map is put in a container set as content, so it is attached to the activity's
		// window.
		NativeMap map = new NativeMap(container, handle, mQt.get(), null);
		container.addView(map);
		mQt.get().setContentView(container);
		return map;
	}

	private static GoogleMap googleMap(NativeMap map) {
		// The map's first child is its MapView, whose shadow gives access to the GoogleMap.
		return ((ShadowMapView) Shadow.extract(map.getChildAt(0))).getMap();
	}

	@Test
	public void mapAppliesEarlySettingsAndReportsCameraAndClicksUntilRemoved() {
		// Granting fine location before the map is built lets it enable my-location without asking
		// the core.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		NativeMap map = showMap(7L);
		// Camera, zoom and marker are set before the GoogleMap is read; none of them reports
		// anything to the core.
		map.setCenterCoordinate(47.3, 8.5);
		map.setZoomLevel(12f);
		map.replaceMarker(47.3, 8.5, 150);
		assertEquals(List.of(), reported());
		GoogleMap google = googleMap(map);
		ShadowGoogleMap shadow = Shadow.extract(google);
		assertEquals(new CameraPosition(new LatLng(47.3, 8.5), 12f, 0, 0), google.getCameraPosition());
		assertTrue(google.isMyLocationEnabled());
		// replaceMarker draws one circle, here of radius 150.
		assertEquals(1, shadow.getCircles().size());

		// A second call replaces rather than adds: still one circle and one marker, now at
		// 47.4,8.6 with radius 200.
		map.replaceMarker(47.4, 8.6, 200);
		assertEquals(1, shadow.getCircles().size());
		assertEquals(1, shadow.getMarkers().size());
		assertEquals(new LatLng(47.4, 8.6), shadow.getCircles().get(0).getCenter());
		assertEquals(200, shadow.getCircles().get(0).getRadius(), 0);
		assertEquals(new LatLng(47.4, 8.6), shadow.getMarkers().get(0).getPosition());

		// Camera moves, clicks and long clicks each report one line tagged with handle 7.
		shadow.moveCameraTo(new LatLng(47.0, 8.0), 10f);
		shadow.click(new LatLng(47.1, 8.1));
		shadow.longClick(new LatLng(47.2, 8.2));
		assertEquals(List.of("camera 7 " + new NativeMap.MyCameraPosition(47.0, 8.0, 10f, 0f, 0f, true),
				"click 7 47.1 8.1", "long 7 47.2 8.2"), reported());

		// Removing the content destroys the MapView, after which setCenterCoordinate no longer
		// moves the camera, so it stays at 47.0,8.0.
		removeContent();
		assertTrue(((ShadowMapView) Shadow.extract(map.getChildAt(0))).isDestroyed());
		map.setCenterCoordinate(1, 1);
		assertEquals(new LatLng(47.0, 8.0), google.getCameraPosition().target);
	}

	@Test
	public void mapWithoutLocationPermissionAsksTheCoreForIt() {
		// Without the location permission the map reports "permission 8 false" and leaves
		// my-location off.
		NativeMap map = showMap(8L);
		assertEquals(List.of("permission 8 false"), reported());
		assertFalse(googleMap(map).isMyLocationEnabled());
	}

	@Test
	public void friendlyNameIsTheFirstAddressLineOrEmpty() throws Exception {
		NativeMap map = showMap(9L);
		// Drops the permission request so only the name line is polled below.
		reported();
		Address address = new Address(Locale.GERMANY);
		address.setAddressLine(0, "Hauptstraße 120, 69117 Heidelberg");
		// First with one address, then with none; an empty result still reports a line, with an
		// empty name.
		for (List<Address> found : List.of(List.of(address), List.<Address>of())) {
			Addresses.found = found;
			map.lookupFriendlyName(49.41, 8.7);
			// Waits up to 10 seconds, because this line arrives without the looper being drained.
			assertEquals(found.isEmpty() ? "name 9 " : "name 9 Hauptstraße 120, 69117 Heidelberg", calls.poll(10, TimeUnit.SECONDS));
		}
	}

	@Test
	public void placeSearchReportsPredictionsPlacesAndErrorsUntilInvalidated() {
		// Handle 3 tags every line from this model.
		NativeGeocodeModel model = new NativeGeocodeModel(3L, RuntimeEnvironment.getApplication());
		// "ern" matches two places; ids, primary texts, secondary texts and full texts arrive as
		// four NUL-ended lists in the same order.
		model.search("ern".getBytes(UTF_8));
		assertEquals(List.of("predictions 3 ch-bern-bundesplatz-3;ch-luzern-kapellbruecke; Bundesplatz 3;Kapellbrücke; 3005 Bern, Switzerland;"
				+ "6002 Luzern, Switzerland; Bundesplatz 3, 3005 Bern, Switzerland;Kapellbrücke, 6002 Luzern, Switzerland;"), reported());

		// Three fetches in order: a full place with bounds, a region id that reports error 13 for
		// a missing latLng, and an unknown id that reports error 13 with a NOT_FOUND message.
		model.fetchPlace("de-heidelberg-hauptstrasse-120".getBytes(UTF_8));
		model.fetchPlace("de-bodensee-region".getBytes(UTF_8));
		model.fetchPlace("nowhere".getBytes(UTF_8));
		assertEquals(List.of("place 3 de-heidelberg-hauptstrasse-120 49.41185,8.70453 Hauptstraße 120 Germany 69117 Hauptstraße 120 "
				+ "true 49.4132,8.7059 49.4105,8.7032",
				"error 3 13 Unexpected null latLng", "error 3 13 13: NOT_FOUND: unknown place id 'nowhere'"), reported());

		// After invalidate, neither the search just started nor a new fetch reports anything.
		model.search("ern".getBytes(UTF_8));
		model.invalidate();
		model.fetchPlace("de-hamburg".getBytes(UTF_8));
		assertEquals(List.of(), reported());
	}
}
