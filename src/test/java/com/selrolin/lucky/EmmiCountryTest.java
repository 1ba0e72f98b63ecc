/*
 * Tests the EmmiCountry Cordova plug-in under Robolectric. The plug-in is created the way the app
 * gets it: the app's config is parsed, a real CordovaWebViewImpl is built from it, and the
 * instance is fetched from its plugin manager. Each test seeds telephony or location values
 * through Robolectric shadows, calls execute, and checks the PluginResults kept by a recording
 * callback. Location answers arrive later, so those tests pump the main looper before asserting.
 */
package com.selrolin.lucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Loads EmmiCountry through Cordova's own host classes, as the app's activity does. */
@RunWith(RobolectricTestRunner.class)
public class EmmiCountryTest {
	private AppCompatActivity activity;
	private EmmiCountry plugin;
	/**
	 * Filled by the shared callback; the helpers read index 0, and okAnswer also insists that
	 * exactly one result was sent.
	 */
	private final List<PluginResult> answers = new ArrayList<>();
	private CallbackContext callback;

	@Before
	public void loadPlugin() {
		activity = Robolectric.buildActivity(AppCompatActivity.class).get();
		ConfigXmlParser parser = new ConfigXmlParser();
		// Plugin entries and preferences come from the app's config.xml, so the plug-in must be
		// declared there as EmmiCountry for the lookup below to find it.
		parser.parse(activity);
		CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences()));
		// The plugin manager is only usable after init, so this must run before the getPlugin
		// call.
		webView.init(new CordovaInterfaceImpl(activity), parser.getPluginEntries(), parser.getPreferences());
		plugin = (EmmiCountry) webView.getPluginManager().getPlugin("EmmiCountry");
		callback = recorder("EmmiCountry1", answers);
	}

	/** A JavaScript call's callback that keeps what the plug-in answers it. */
	private static CallbackContext recorder(String callbackId, final List<PluginResult> into) {
		// The null web view is never reached, because sendPluginResult is overridden to record
		// results instead of forwarding them.
		return new CallbackContext(callbackId, null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				into.add(result);
			}
		};
	}

	private boolean call(String action) throws Exception {
		return plugin.execute(action, new JSONArray(), callback);
	}

	/** Play services answers connect() from its own thread through the main looper. */
	private void awaitAnswer() throws InterruptedException {
		// Polls up to 100 rounds of 50 ms, about five seconds, and stops once any answer is
		// recorded. If nothing arrives it simply returns, and the following assertion fails.
		for (int i = 0; i < 100 && answers.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private JSONObject okAnswer() throws Exception {
		assertEquals(1, answers.size());
		// PluginResult exposes its status as an int, hence the comparison with the enum's ordinal.
		assertEquals(PluginResult.Status.OK.ordinal(), answers.get(0).getStatus());
		return new JSONObject(answers.get(0).getMessage());
	}

	private void assertError(String message) {
		// Reads index 0 without a size check, so an empty list fails with an index error rather
		// than an assertion message.
		assertEquals(PluginResult.Status.ERROR.ordinal(), answers.get(0).getStatus());
		assertEquals(message, answers.get(0).getStrMessage());
	}

	private void setSimCountry(String iso) {
		shadowOf(activity.getSystemService(TelephonyManager.class)).setSimCountryIso(iso);
	}

	@Test
	public void getCountryAnswersTheSimCountryCode() throws Exception {
		setSimCountry("fr");
		assertTrue(call(EmmiCountry.ACTION_GET_COUNTRY));
		assertEquals("fr", okAnswer().getString("countryCode"));
	}

	@Test
	public void getImeiAnswersTheDeviceId() throws Exception {
		setSimCountry("de");
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		assertTrue(call(EmmiCountry.ACTION_GET_IMEI));
		assertEquals("356938035643809", okAnswer().getString("imeiCode"));
	}

	@Test
	public void unknownActionIsRefused() throws Exception {
		assertFalse(call("getWeather"));
		assertError(EmmiCountry.UKNOWN_ACTION_SUPPLIED);
	}

	@Test
	public void getLocationFallsBackToTheNetworkFixWithoutPlayServices() throws Exception {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		fix.setTime(1765000000000L);
		shadowOf(activity.getSystemService(LocationManager.class))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		assertTrue(call(EmmiCountry.ACTION_GET_LOCATION));
		// Proves the location answer is not sent synchronously from execute.
		assertTrue(answers.isEmpty());
		awaitAnswer();
		JSONObject answer = okAnswer();
		assertEquals(48.85, answer.getDouble("lat"), 0);
		assertEquals(2.35, answer.getDouble("lng"), 0);
		// The fix time is passed through unchanged under the key "tim".
		assertEquals(1765000000000L, answer.getLong("tim"));
	}

	@Test
	public void getLocationWithoutAnyFixAnswersNoLocation() throws Exception {
		assertTrue(call(EmmiCountry.ACTION_GET_LOCATION));
		awaitAnswer();
		assertError("NO LOCATION in emmiplugin so no last known location retrieved");
	}

	@Test
	public void everyCallWaitingForPlayServicesGetsItsOwnAnswer() throws Exception {
		List<PluginResult> firstLocation = new ArrayList<>();
		List<PluginResult> country = new ArrayList<>();
		// Three calls are made before any answer exists, each with its own recorder. The test
		// checks that every callback gets exactly one result and that none replaces another.
		assertTrue(plugin.execute(EmmiCountry.ACTION_GET_LOCATION, new JSONArray(), recorder("EmmiCountry2", firstLocation)));
		assertTrue(plugin.execute(EmmiCountry.ACTION_GET_COUNTRY, new JSONArray(), recorder("EmmiCountry3", country)));
		assertTrue(call(EmmiCountry.ACTION_GET_LOCATION));
		awaitAnswer();
		assertError("NO LOCATION in emmiplugin so no last known location retrieved");
		assertEquals(1, firstLocation.size());
		assertEquals("NO LOCATION in emmiplugin so no last known location retrieved", firstLocation.get(0).getStrMessage());
		assertEquals(1, country.size());
		assertEquals(PluginResult.Status.OK.ordinal(), country.get(0).getStatus());
	}

	@Test
	public void onConnectedWithoutFusedFixAnswersNotAvailable() throws Exception {
		assertTrue(call(EmmiCountry.ACTION_GET_LOCATION));
		// Invokes the connection callback directly with a null bundle. With no fused fix
		// available, the error comes back synchronously and no looper pumping is needed.
		plugin.onConnected(null);
		assertError("Location from google api client Not Available in onConnected!!");
	}
}
