package com.selrolin.lucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
	private CordovaWebViewImpl webView;
	private EmmiCountry plugin;
	private final List<PluginResult> answers = new ArrayList<>();
	private CallbackContext callback;

	@Before
	public void loadPlugin() {
		activity = Robolectric.buildActivity(AppCompatActivity.class).get();
		ConfigXmlParser parser = new ConfigXmlParser();
		parser.parse(activity);
		webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences()));
		webView.init(new CordovaInterfaceImpl(activity), parser.getPluginEntries(), parser.getPreferences());
		plugin = (EmmiCountry) webView.getPluginManager().getPlugin("EmmiCountry");
		callback = new CallbackContext("EmmiCountry1", webView) {
			@Override
			public void sendPluginResult(PluginResult result) {
				answers.add(result);
			}
		};
	}

	private boolean call(String action) throws Exception {
		return plugin.execute(action, new JSONArray(), callback);
	}

	private JSONObject okAnswer() throws Exception {
		assertEquals(1, answers.size());
		assertEquals(PluginResult.Status.OK.ordinal(), answers.get(0).getStatus());
		return new JSONObject(answers.get(0).getMessage());
	}

	private void assertError(String message) {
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
	public void getImeiAnswersTheSimCountryCodeAsImeiCode() throws Exception {
		setSimCountry("de");
		assertTrue(call(EmmiCountry.ACTION_GET_IMEI));
		assertEquals("de", okAnswer().getString("imeiCode"));
	}

	@Test
	public void unknownActionIsRefused() throws Exception {
		assertFalse(call("getWeather"));
		assertError(EmmiCountry.UKNOWN_ACTION_SUPPLIED);
	}
}
