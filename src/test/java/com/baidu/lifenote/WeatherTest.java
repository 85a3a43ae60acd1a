/*
 * Checks Home's weather header and the city stored on a new note against a loopback HTTP server, a
 * shadowed geocoder and a fixed last-known network location. setUp prepares the device through
 * UserSteps.device, grants location permissions, sets the fix and the geocoder's city, and
 * registers an /api.php handler. That handler logs each query and answers from the answers map, so
 * a test can change the server's replies before it starts Home. The tests start Home and then poll
 * with await, which alternates real sleeps with main-looper idling so work off the main looper can
 * finish; tearDown closes the server.
 */
package com.baidu.lifenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.lifenote.provider.Notes;
import com.baidu.lifenote.ui.activity.HomeActivity;
import com.baidu.lifenote.ui.activity.NoteEditActivity;
import com.baidu.lifenote.ui.helper.TipInfo;
import com.baidu.lifenote.ui.helper.WeatherInfo;
import com.baidu.lifenote.util.PreferenceStore;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Home's weather header from the device's location and a loopback weather server, and
 * the city stamped on a new note.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserSteps.FreshApplication.class,
		shadows = { WeatherTest.CityGeocoder.class, Services.ParcelingContext.class })
public class WeatherTest {

	/** The device's geocoder: names the city of any position. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		/**
		 * Static because Robolectric creates the shadow itself; setUp resets it to 北京 for each
		 * test, and null gives an address without a locality.
		 */
		static String city;

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address address = new Address(Locale.getDefault());
			address.setLocality(city);
			address.setAdminArea("Province");
			return Collections.singletonList(address);
		}
	}

	private static final String WEATHER = "{\"data\":[{\"todayweather\":[{\"temp\":\"18\uff5e25\",\"weather\":\"Sunny\"}]}]}";
	// Home shows value 42 as "AQI 42" and level "Good" in the quality fields.
	private static final String PM25 = "{\"data\":[{\"value\":\"42\",\"level\":\"Good\",\"tip\":\"Fresh air\"}]}";

	private final Application app = RuntimeEnvironment.getApplication();
	/** Answers of the weather server by resource_name: {status, body}. */
	private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
	/** The weather queries that came in (resource_name and query). */
	private final List<String> queries = new CopyOnWriteArrayList<>();
	private LoopbackServer server;

	@Before
	public void setUp() throws Exception {
		UserSteps.device();
		// Location permissions are granted up front so the location read is not refused.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(39.9);
		fix.setLongitude(116.4);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		// Reset on every run because the static field outlives a single test.
		CityGeocoder.city = "北京";

		server = new LoopbackServer(app);
		// Default answers for both resources; a test overrides them with answers.put before it
		// calls startHome.
		answers.put("weather_wise", new Object[] { 200, WEATHER });
		answers.put("pm2.5", new Object[] { 200, PM25 });
		server.server.createContext("/api.php", exchange -> {
			// The query is decoded before the regexes run, so a query string decoding to
			// "resource_name=weather_wise&query=北京 weather" is logged as "weather_wise 北京
			// weather".
			String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
			String resource = query.replaceAll(".*resource_name=([^&]*).*", "$1");
			queries.add(resource + " " + query.replaceAll(".*&query=([^&]*).*", "$1"));
			// Any resource without an entry gets a 404 with an empty body.
			Object[] answer = answers.getOrDefault(resource, new Object[] { 404, "" });
			byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells the exchange that no body follows; 0 would mean a chunked body.
			exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void headerShowsWeatherAndPm25OfTheDevicesCity() throws Exception {
		HomeActivity home = startHome();
		// Waits on both fields because the weather answer and the pm2.5 answer arrive separately.
		await(() -> "AQI 42".equals(text(home, R.id.home_weather_header_quality_value))
				&& "Sunny".equals(text(home, R.id.home_weather_header_info)));

		assertEquals("北京", text(home, R.id.home_weather_header_city));
		assertEquals("Sunny", text(home, R.id.home_weather_header_info));
		assertEquals("18-25\u00b0 ", text(home, R.id.home_weather_header_temperature));
		assertEquals("Good", text(home, R.id.home_weather_header_quality_level));
		assertTrue(queries.contains("weather_wise 北京 weather"));
		// a city of the pm2.5 list is asked under "pm2.5"
		assertTrue(queries.toString(), queries.contains("pm2.5 北京 pm2.5"));
	}

	@Test
	public void newNoteCarriesTheCity() throws Exception {
		HomeActivity home = startHome();
		await(() -> "北京".equals(text(home, R.id.home_weather_header_city)));
		home.findViewById(R.id.add).performClick();
		NoteEditActivity edit = (NoteEditActivity) UserSteps.next(home);
		((EditText) edit.findViewById(R.id.edit_text)).setText("Walk in the park");
		edit.findViewById(R.id.nav_bar_save).performClick();
		Services.runNoteService();

		try (Cursor notes = app.getContentResolver().query(Notes.getNotesUri(),
				new String[] { "city", "latitude" }, "active=1", null, "created DESC")) {
			assertTrue(notes.moveToFirst());
			assertEquals("北京", notes.getString(0));
			assertEquals(39.9, notes.getDouble(1), 0.001);
		}
	}

	@Test
	public void answerWithinFourHoursIsReusedAndAnOlderOneAskedAgain() throws Exception {
		PreferenceStore prefs = PreferenceStore.getInstance(app);
		long now = System.currentTimeMillis();
		// Both cached entries are one hour (3,600,000 ms) old, so Home shows them at once without
		// asking the server.
		prefs.putString("last_weather_info", new WeatherInfo(now - 3600000L, "上海", "20\u00b0 ", "Cloudy").toJson());
		prefs.putString("last_pm25_info", new TipInfo(now - 3600000L, "80", "Fair", "Mask").toJson());
		HomeActivity home = startHome();
		assertEquals("上海", text(home, R.id.home_weather_header_city));
		assertEquals("AQI 80", text(home, R.id.home_weather_header_quality_value));
		// Real time for a background request to reach the server before the test asserts that none
		// came.
		Thread.sleep(200);
		assertTrue("no query for a fresh cache", queries.isEmpty());

		// Only the pm2.5 entry is aged to five hours, yet the later header shows the server's
		// weather and city as well.
		prefs.putString("last_pm25_info", new TipInfo(now - 5 * 3600000L, "80", "Fair", "Mask").toJson());
		HomeActivity later = startHome();
		await(() -> "AQI 42".equals(text(later, R.id.home_weather_header_quality_value))
				&& "Sunny".equals(text(later, R.id.home_weather_header_info)));
		assertEquals("北京", text(later, R.id.home_weather_header_city));
	}

	@Test
	public void htmlOrFailedAnswersShowTheServerError() throws Exception {
		// A 200 answer with an HTML page and a 500 with no body must both end in the server error
		// tip.
		answers.put("weather_wise", new Object[] { 200, "<html><head><title>Portal login</title></head><body>"
				+ "Please sign in to this network before you browse anywhere else. Thank you.</body></html>" });
		answers.put("pm2.5", new Object[] { 500, "" });
		HomeActivity home = startHome();
		String error = home.getString(R.string.weather_tip_error_server);
		await(() -> error.equals(text(home, R.id.home_weather_update_tip)));
		// Waits until both requests have arrived, then idles so that the handling of the later
		// failure has run before the fields are checked.
		await(() -> queries.size() == 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		assertEquals(error, text(home, R.id.home_weather_update_tip));
		assertEquals("", text(home, R.id.home_weather_header_temperature));
		assertEquals("", text(home, R.id.home_weather_header_quality_value));
	}

	@Test
	public void withoutACityTheHeaderSaysLocationUnavailable() throws Exception {
		// A null locality must produce the location error without any request to the weather
		// server.
		CityGeocoder.city = null;
		HomeActivity home = startHome();
		String error = home.getString(R.string.weather_tip_error_location);
		await(() -> error.equals(text(home, R.id.home_weather_update_tip)));
		assertEquals(error, text(home, R.id.home_weather_update_tip));
		assertTrue(queries.isEmpty());
	}

	private static HomeActivity startHome() throws InterruptedException {
		// Idles 100 ms of looper time with no real sleep, enough for cached entries to show but
		// not for server answers.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return home;
	}

	private static String text(HomeActivity home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds (at most 5 s). */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// 250 rounds of 20 ms give about 5 s; on timeout the loop just returns, and the assertions
		// that follow report the failure.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
