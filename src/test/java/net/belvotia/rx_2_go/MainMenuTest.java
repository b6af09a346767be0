package net.belvotia.rx_2_go;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class MainMenuTest extends AppHelper {

	@Test
	public void withoutAPharmacyEveryWayLeadsToPharmList() throws Exception {
		Main main = startMain();
		main.findViewById(R.id.scanButton).performClick();
		assertEquals("belvotia", nextStarted(main, pharmList.class).getStringExtra("chainKey"));
		main.findViewById(R.id.myProfileButton).performClick();
		nextStarted(main, pharmList.class);
		shadowOf(main).clickMenuItem(R.id.login);
		nextStarted(main, pharmList.class);
	}

	@Test
	public void withAPharmacyMenusOpenTheirScreens() throws Exception {
		writePharms(DOWNTOWN + " isDefault=\"true\"");
		Main main = startMain();
		shadowOf(main).clickMenuItem(R.id.pharm);
		assertEquals(true, nextStarted(main, pharmList.class).getSerializableExtra("multistore"));
		shadowOf(main).clickMenuItem(R.id.login);
		assertEquals("belvotia", nextStarted(main, Login.class).getStringExtra("chainKey"));
		main.findViewById(R.id.myProfileButton).performClick();
		nextStarted(main, Login.class);
	}
}
