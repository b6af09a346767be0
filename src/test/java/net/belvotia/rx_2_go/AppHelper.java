package net.belvotia.rx_2_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// What the tests share: the device's part (granted permissions), pharms.xml, the app's threads and dialogs
@RunWith(RobolectricTestRunner.class)
public abstract class AppHelper {
	static final String DOWNTOWN = "nabp=\"4711001\" name=\"Belvotia Pharmacy Downtown\" pdm=\"pd\" phone=\"217-555-0100\"";
	static final String WESTSIDE = "nabp=\"4711002\" name=\"Belvotia Pharmacy Westside\" pdm=\"pdm\"";

	Application app;

	@Before
	public void grantPermissions() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.CALL_PHONE);
	}

	File pharms() {
		return app.getFileStreamPath("pharms.xml");
	}

	// pharms.xml with one <pharmacy> a string of attributes
	void writePharms(String... pharmacies) throws Exception {
		StringBuilder xml = new StringBuilder("<pharmacies>");
		for (String attributes : pharmacies) {
			xml.append("<pharmacy ").append(attributes).append(" />");
		}
		Files.write(pharms().toPath(), xml.append("</pharmacies>").toString().getBytes("UTF-8"));
	}

	// Runs the main looper until the app's background work has answered
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for the app");
			}
			Thread.sleep(50);
		}
	}

	Main startMain() throws InterruptedException {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitFor(() -> main.tType == null || main.tType.isEmpty());
		return main;
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static Intent nextStarted(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	// types into the dialog's own text field, then presses its button
	static void answer(AlertDialog dialog, String text, int button) {
		((EditText) shadowOf(dialog).getView()).setText(text);
		press(dialog, button);
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
