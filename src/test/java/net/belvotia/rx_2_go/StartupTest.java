/*
 * Checks what Main shows right after starting from a written pharmacy file, and that its daily
 * update replaces the file's pharmacies and stores lastUpdate.
 */
package net.belvotia.rx_2_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Test;

public class StartupTest extends AppHelper {

	@Test
	public void showsTheDefaultPharmacyAndItsPickupChoices() throws Exception {
		// Westside is also in the file, but only Downtown is marked default, so the name shown
		// must come from the default mark.
		writePharms(DOWNTOWN + " isDefault=\"true\"", WESTSIDE);
		Main main = startMain();

		assertEquals("Belvotia Pharmacy Downtown", ((TextView) main.findViewById(R.id.pharmName)).getText().toString());
		RadioGroup rg = main.findViewById(R.id.radGroup1);
		// Exactly two radio buttons are expected: Pickup first, then Delivery.
		assertEquals(2, rg.getChildCount());
		assertEquals("Pickup", ((RadioButton) rg.getChildAt(0)).getText().toString());
		assertEquals("Delivery", ((RadioButton) rg.getChildAt(1)).getText().toString());
	}

	@Test
	public void dailyUpdateSavesTheServersPharmacies() throws Exception {
		// Unlike PreferencesTest, nothing here stores lastUpdate, so the update is expected to run
		// when Main starts.
		writePharms("nabp=\"4711002\" name=\"Old Name\" isDefault=\"true\"");
		Main main = startMain();

		String xml = new String(Files.readAllBytes(pharms().toPath()), "UTF-8");
		// Westside's name and address appear and "Old Name" is gone, so the update replaced the
		// file's pharmacies rather than adding to them.
		assertTrue(xml, xml.contains("Belvotia Pharmacy Westside") && xml.contains("900 Wabash Ave") && !xml.contains("Old Name"));
		assertTrue(main.getSharedPreferences("distance", 0).contains("lastUpdate"));
	}
}
