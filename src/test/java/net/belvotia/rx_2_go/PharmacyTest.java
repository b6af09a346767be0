package net.belvotia.rx_2_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

public class PharmacyTest extends AppHelper {

	// The device's geocoder: it knows one zip code, on Springfield's west side
	@Implements(Geocoder.class)
	public static class ZipGeocoder {
		@Implementation
		protected List<Address> getFromLocationName(String zip, int maxResults) {
			List<Address> found = new ArrayList<Address>();
			if (zip.equals("62704")) {
				Address address = new Address(Locale.US);
				address.setLatitude(39.7790);
				address.setLongitude(-89.7100);
				found.add(address);
			}
			return found;
		}
	}

	// the device's geocoder without its service
	@Implements(Geocoder.class)
	public static class OfflineGeocoder {
		@Implementation
		protected List<Address> getFromLocationName(String zip, int maxResults) throws IOException {
			throw new IOException("Service not Available");
		}
	}

	pharmList pharmList() throws Exception {
		Main main = startMain();
		shadowOf(main).clickMenuItem(R.id.pharm);
		return start(pharmList.class, nextStarted(main, pharmList.class));
	}

	static void waitForAnswer(pharmList list) throws Exception {
		waitFor(() -> !list.pDialog.isShowing());
	}

	// the device's location, from GPS and from the network
	static void locate(pharmList list, double latitude, double longitude) {
		// a new fix, past the app's 500 ms between updates
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location here = new Location(provider);
			here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			here.setTime(System.currentTimeMillis());
			here.setLatitude(latitude);
			here.setLongitude(longitude);
			shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// a tap: finger down, a little move, up
	static void tap(View view) {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the device's location, then the GPS button
	static void findNear(pharmList list, double latitude, double longitude) throws Exception {
		locate(list, latitude, longitude);
		list.findViewById(R.id.findByGPS).performClick();
		waitForAnswer(list);
	}

	static List<String> names(pharmacyList found) {
		List<String> names = new ArrayList<String>();
		for (pharmacy p : found.getPharmacies()) {
			names.add(p.nabp);
		}
		return names;
	}

	@Test
	public void findsTheChainsPharmaciesNearMe() throws Exception {
		pharmList list = pharmList();
		// GPS tapped before the first fix: the search waits for it
		list.findViewById(R.id.findByGPS).performClick();
		locate(list, 39.8000, -89.6500);
		waitForAnswer(list);
		Intent lookup = nextStarted(list, PharmacyLookup.class);
		assertEquals(List.of("4711001", "4711002"), names((pharmacyList) lookup.getSerializableExtra("pharmacies")));

		findNear(list, 38.6270, -90.1994);
		assertEquals("No Pharmacies Were Found In Your Area.", message(dialog()));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);

		// no fix at all: once the 20 s have passed, search by zip; the fix that came in time brings no such dialog
		pharmList lost = pharmList();
		lost.findViewById(R.id.findByGPS).performClick();
		Thread.sleep(20500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals("Your Location Could Not Be Determined.\n\nSearch By Zip Code?", message(dialog()));
		assertFalse(list.nDialog.isShowing());
		assertNull("one search for the fixes that came while it ran", shadowOf(list).getNextStartedActivity());
	}

	@Test
	@Config(shadows = OfflineGeocoder.class)
	public void withoutLocationGpsAsksForAZip() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		pharmList list = pharmList();
		list.findViewById(R.id.findByGPS).performClick();
		AlertDialog zip = dialog();
		assertEquals("I Need To Get Your Location.\n\nSearch By Zip Code?", message(zip));
		answer(zip, "62704", AlertDialog.BUTTON_POSITIVE);
		assertEquals("There was a problem connecting to the website.\n\nPlease ensure you are connected and try again.", message(dialog()));
	}

	@Test
	public void searchesWithinThePreferredDistance() throws Exception {
		pharmList list = pharmList();
		shadowOf(list).clickMenuItem(R.id.pref);
		Preferences prefs = start(Preferences.class, nextStarted(list, Preferences.class));
		((EditTextPreference) prefs.findPreference("distance")).setText("1");
		findNear(list, 39.8017, -89.6437);
		assertEquals(List.of("4711001"), names((pharmacyList) nextStarted(list, PharmacyLookup.class).getSerializableExtra("pharmacies")));
	}

	@Test
	@Config(shadows = ZipGeocoder.class)
	public void findsPharmaciesByZip() throws Exception {
		pharmList list = pharmList();
		list.findViewById(R.id.findByZip).performClick();
		answer(dialog(), "62704", AlertDialog.BUTTON_POSITIVE);
		waitForAnswer(list);
		Intent lookup = nextStarted(list, PharmacyLookup.class);
		assertEquals(List.of("4711001", "4711002"), names((pharmacyList) lookup.getSerializableExtra("pharmacies")));
	}

	@Test
	public void foundPharmacyOpensAndBecomesTheFavorite() throws Exception {
		pharmList list = pharmList();
		findNear(list, 39.7800, -89.7200);
		PharmacyLookup found = start(PharmacyLookup.class, nextStarted(list, PharmacyLookup.class));
		ListView lv = found.findViewById(R.id.pLookupList);
		assertEquals(2, lv.getAdapter().getCount());

		lv.performItemClick(null, 1, 1);
		pharmacy detail = (pharmacy) nextStarted(found, PharmDetail.class).getSerializableExtra("pharmacy");
		assertEquals("Belvotia Pharmacy Westside", detail.name);

		assertFalse(pharms().exists());
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("4711002", new pharmacyList(pharms()).defPharm.nabp);
		assertTrue(found.isFinishing());
	}

	@Test
	public void myPharmaciesLongTapSavesAndRemoves() throws Exception {
		writePharms(DOWNTOWN + " isDefault=\"true\"", WESTSIDE);
		pharmList list = pharmList();
		ListView lv = list.findViewById(android.R.id.list);
		assertEquals(2, lv.getAdapter().getCount());

		// a long tap by touch: finger down on the second row, held, up
		int y = lv.getChildAt(1).getTop() + 1;
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("no PharmDetail", shadowOf(list).getNextStartedActivity());
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("4711002", new pharmacyList(pharms()).defPharm.nabp);
		assertTrue(((pharmacy) lv.getAdapter().getItem(1)).isDefault);

		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(List.of("4711002"), names(new pharmacyList(pharms())));
	}

	@Test
	public void pharmacyDetailsCallSaveAndRemove() throws Exception {
		writePharms(DOWNTOWN, WESTSIDE + " isDefault=\"true\"");
		pharmList list = pharmList();
		ListView lv = list.findViewById(android.R.id.list);
		lv.performItemClick(null, 0, 0);
		Intent downtown = nextStarted(list, PharmDetail.class);
		PharmDetail detail = start(PharmDetail.class, downtown);
		assertEquals("Belvotia Pharmacy Downtown", ((TextView) detail.findViewById(R.id.pName)).getText().toString());

		tap(detail.findViewById(R.id.pPhone));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:217-555-0100", call.getDataString());
		// a device with no phone app: the user is told that the call failed
		shadowOf(app).checkActivities(true);
		tap(detail.findViewById(R.id.pPhone));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("The call could not be placed.", ShadowToast.getTextOfLatestToast());
		shadowOf(app).checkActivities(false);

		detail.findViewById(R.id.saveAsFavButton).performClick();
		assertEquals("4711001", new pharmacyList(pharms()).defPharm.nabp);
		assertTrue(detail.isFinishing());
		shadowOf(list).receiveResult(downtown, shadowOf(detail).getResultCode(), null);
		assertTrue("back to Main", list.isFinishing());

		lv.performItemClick(null, 1, 1);
		PharmDetail westside = start(PharmDetail.class, nextStarted(list, PharmDetail.class));
		tap(westside.findViewById(R.id.pWeb));
		assertEquals("https://www.belvotia.example/westside", shadowOf(westside).getNextStartedActivity().getDataString());
		assertNull("one page for one tap", shadowOf(westside).getNextStartedActivity());
		westside.findViewById(R.id.remFListButton).performClick();
		assertEquals(List.of("4711001"), names(new pharmacyList(pharms())));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(westside).getResultCode());
	}
}
