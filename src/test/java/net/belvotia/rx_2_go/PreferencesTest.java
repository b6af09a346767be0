/*
 * Drives the Preferences screen opened from Main's menu and checks what it does: the distance
 * setting's summary and stored value, the About screen's text, removing the stored settings and
 * the pharmacy file, and an on-demand pharmacy update. Each test writes a pharmacy file, starts
 * Main and then opens Preferences through the menu, so Preferences always starts from the intent
 * Main launched. Preferences are clicked by calling their click listeners directly, not through
 * their views.
 */
package net.belvotia.rx_2_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.TextView;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class PreferencesTest extends AppHelper {

	/**
	 * Clicks the menu item on Main's shadow and then builds Preferences from the intent that
	 * nextStarted takes from Main, so the screen starts the way a menu launch would start it.
	 */
	Preferences openPreferences(Main main) {
		shadowOf(main).clickMenuItem(R.id.pref);
		return start(Preferences.class, nextStarted(main, Preferences.class));
	}

	static void click(Preferences prefs, String key) {
		// A key with no preference gives null here, and a preference with no click listener gives
		// a null listener, so either mistake ends in a NullPointerException on the next line.
		Preference preference = prefs.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	@Test
	public void distanceAboutAndRemovePreferences() throws Exception {
		writePharms(DOWNTOWN + " isDefault=\"true\"");
		Main main = startMain();
		// Mode 0 is MODE_PRIVATE. The "email" key gives the removal a second key to clear, next to
		// the distance that the test writes below.
		SharedPreferences settings = app.getSharedPreferences("distance", 0);
		settings.edit().putString("email", "john.smith@example.com").commit();
		Preferences prefs = openPreferences(main);

		EditTextPreference distance = (EditTextPreference) prefs.findPreference("distance");
		// Nothing has stored a distance yet, so this summary is the default: 25.
		assertEquals("25 miles", distance.getSummary().toString());
		distance.setText("1");
		// The summary follows the new text at once and adds the unit with no singular form, so "1"
		// shows as "1 miles".
		assertEquals("1 miles", distance.getSummary().toString());
		assertEquals("1", settings.getString("distance", ""));

		click(prefs, "about");
		About about = start(About.class, nextStarted(prefs, About.class));
		// About's content view is expected to be a single TextView holding the name and version.
		assertEquals("Rx 2 Go\nVersion 3.0", ((TextView) shadowOf(about).getContentView()).getText().toString());

		// Removing must clear both keys, delete the pharmacy file and finish Preferences; each is
		// checked separately below.
		click(prefs, "removePrefs");
		assertFalse(settings.contains("email") || settings.contains("distance"));
		assertFalse(pharms().exists());
		assertTrue(prefs.isFinishing());
	}

	@Test
	public void updatePharmacyInformation() throws Exception {
		writePharms("nabp=\"4711003\" name=\"Old Name\" isDefault=\"true\"");
		// Main's daily update has been done today
		SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
		// Formatting today as yyyy/MM/dd and parsing it back drops the time of day, so a run at
		// 15:30 stores today's midnight. This keeps the file at "Old Name" until the preference is
		// clicked, which the next assertion checks.
		app.getSharedPreferences("distance", 0).edit().putString("lastUpdate", day.parse(day.format(new Date())).toString()).commit();
		Preferences prefs = openPreferences(startMain());
		assertTrue(new String(Files.readAllBytes(pharms().toPath()), "UTF-8").contains("Old Name"));

		click(prefs, "updatePharm");
		// The update is expected to finish Preferences once it is done, so the file is read only
		// after that.
		waitFor(prefs::isFinishing);
		String xml = new String(Files.readAllBytes(pharms().toPath()), "UTF-8");
		// The file's text is the failure message, and the default mark must survive the rewrite.
		assertTrue(xml, xml.contains("Belvotia Pharmacy Lakeview") && xml.contains("isDefault=\"true\""));
	}
}
