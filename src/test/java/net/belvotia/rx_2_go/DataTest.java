package net.belvotia.rx_2_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

// The data layer's rules: pharmacy's fields and pickup methods, pharmacyList's default pharmacy and pharms.xml
public class DataTest extends AppHelper {

	static pharmacy pharm(String... keyValues) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return new pharmacy(map);
	}

	static List<String> nabps(pharmacyList list) {
		List<String> nabps = new ArrayList<String>();
		for (pharmacy p : list.getPharmacies()) {
			nabps.add(p.nabp + (p.isDefault ? "*" : ""));
		}
		return nabps;
	}

	@Test
	public void pickupMethodsComeFromPdmAndAltMail() {
		pharmacy pm = pharm("nabp", "1", "pdm", "pm");
		assertEquals(List.of("Pickup", "Mail"), pm.getPickupMethod());
		assertFalse(pm.isPickupKey("Delivery"));
		assertEquals("m", pm.getPickupValue("Mail"));
		assertEquals("N", pm.getPickupValue("Delivery"));
		assertEquals(List.of("Pickup", "Mail"), pharm("nabp", "3", "pickup", "true", "deliver", "false", "mail", "true").getPickupMethod());

		pharmacy alt = pharm("nabp", "2", "pdm", "pdm", "altMail", "UPS^FedEx");
		assertEquals(List.of("Pickup", "Delivery", "UPS", "FedEx"), alt.getPickupMethod());
		assertEquals("m", alt.getPickupValue("FedEx"));
		assertTrue(alt.isAltMail("UPS"));
		assertFalse(alt.isAltMail("Mail"));
	}

	@Test
	public void emptyOrTildeFieldsTakeTheirDefaults() {
		pharmacy p = pharm("nabp", "1", "name", "", "pdm", "~", "spouse", "~", "children", "1", "customOrderExpire", "");
		assertEquals("", p.name);
		assertEquals(List.of("Pickup", "Delivery", "Mail"), p.getPickupMethod());
		assertFalse(p.toBoolean("spouse"));
		assertTrue(p.toBoolean("children"));
		assertFalse(p.toBoolean("altMail"));
		assertTrue(p.customOrderExpire.startsWith("Please note that the pharmacy will have to contact your doctor"));
		assertFalse(pharm("nabp", "1", "children", "false").toBoolean("children"));
	}

	@Test
	public void defaultPharmacyIsTheMarkedOneElseTheLastByName() throws Exception {
		writePharms("nabp=\"1\" name=\"Zeta\"", "nabp=\"2\" name=\"Alpha\" isDefault=\"true\"", "nabp=\"3\" name=\"Mid\"");
		pharmacyList marked = new pharmacyList(pharms());
		assertEquals("2", marked.defPharm.nabp);
		assertEquals("1~2~3~", marked.nabps);
		assertEquals(List.of("2*", "3", "1"), nabps(marked));

		writePharms("nabp=\"1\" name=\"Zeta\"", "nabp=\"2\" name=\"Alpha\"");
		assertEquals("1", new pharmacyList(pharms()).defPharm.nabp);

		// the server's answer for a list with no marked default: the default is the answer's own
		pharmacyList updated = new pharmacyList(new Gson().fromJson("[{\"nabp\":\"1\",\"name\":\"Zeta\"},{\"nabp\":\"2\",\"name\":\"Alpha\"}]", ArrayList.class), pharms());
		assertSame(updated.getPharmacies().get(1), updated.defPharm);
	}

	@Test
	public void favoriteAndRemoveRoundTripThroughPharmsXml() throws Exception {
		writePharms("nabp=\"1\" name=\"Alpha\" isDefault=\"true\"", "nabp=\"2\" name=\"Beta\" pdm=\"pm\" altMail=\"UPS\"");
		pharmacyList list = new pharmacyList(pharms());
		list.setFavorite(pharm("nabp", "3", "name", "Gamma"));
		assertEquals("3", list.defPharm.nabp);
		list.remove(pharm("nabp", "1"));
		list.saveXml(pharms());

		pharmacyList read = new pharmacyList(pharms());
		assertEquals(List.of("2", "3*"), nabps(read));
		assertEquals("3", read.defPharm.nabp);
		assertEquals(List.of("Pickup", "UPS"), read.getPharmacies().get(0).getPickupMethod());
	}

	@Test
	public void mainShowsOneRadioButtonForEachMailOption() throws Exception {
		writePharms("nabp=\"4711003\" name=\"Belvotia Pharmacy Lakeview\" pdm=\"pm\" altMail=\"UPS^FedEx\" isDefault=\"true\"");
		RadioGroup rg = startMain().findViewById(R.id.radGroup1);
		List<String> choices = new ArrayList<String>();
		for (int i = 0; i < rg.getChildCount(); i++) {
			choices.add(((RadioButton) rg.getChildAt(i)).getText().toString());
		}
		assertEquals(List.of("Pickup", "UPS", "FedEx"), choices);
	}
}
