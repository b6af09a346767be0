/*
 * Sends refill orders from Main, both typed and scanned, and checks what each Rx field and each
 * reply dialog shows. Typed orders fill the name and Rx fields and press submit. Scanned orders
 * hand Main a scanner result, pick Delivery and then answer the notes dialog. sendWithNote answers
 * the notes dialog and then waits for the dialog that follows, skipping any progress dialog.
 * Several tests reuse one Main for later orders, so a reply must not change what the next order
 * shows.
 */
package net.belvotia.rx_2_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RefillTest extends AppHelper {

	/**
	 * Writes a file whose only pharmacy is the default one, then starts a fresh Main.
	 */
	Main typeRxs(String name, String rx1, String rx2) throws Exception {
		writePharms(DOWNTOWN + " isDefault=\"true\"");
		return typeRxs(startMain(), name, rx1, rx2);
	}

	/**
	 * Opens the typed form before filling it. rx3 is never set, so it stays empty unless Main
	 * writes a result into it.
	 */
	static Main typeRxs(Main main, String name, String rx1, String rx2) {
		main.findViewById(R.id.typeRxButton).performClick();
		main.patName.setText(name);
		main.rx1.setText(rx1);
		main.rx2.setText(rx2);
		main.submit.performClick();
		return main;
	}

	// the notes dialog, then the pharmacy's answer
	static AlertDialog sendWithNote(String note) throws Exception {
		AlertDialog notes = dialog();
		assertEquals("Notes", shadowOf(notes).getTitle().toString());
		// The note is sent with the dialog's negative button, not its positive one.
		answer(notes, note, AlertDialog.BUTTON_NEGATIVE);
		// Both checks are needed: just after the click the notes dialog can still be the newest
		// dialog, and while the order is out a ProgressDialog can be.
		waitFor(() -> dialog() != notes && !(dialog() instanceof ProgressDialog));
		return dialog();
	}

	static String text(EditText field) {
		return field.getText().toString();
	}

	@Test
	public void typedOrderShowsEachRxResult() throws Exception {
		Main main = typeRxs("Smith", "1000001", "2000001");
		AlertDialog success = sendWithNote("Apt #4, please call when ready");

		// Each Rx field is overwritten with its own result, and the empty third field gets none.
		assertEquals("Success!", text(main.rx1));
		assertEquals("Invalid Name/Rx", text(main.rx2));
		assertEquals("", text(main.rx3));
		assertTrue(message(success), message(success).startsWith("Your refill request was successfully received") && message(success).contains("1000001"));
	}

	@Test
	public void queuedRxIsFilledTodayAfterYes() throws Exception {
		// The name is in lower case, yet the first Rx comes back queued rather than invalid, so
		// the name is expected to match regardless of case.
		Main main = typeRxs("smith", "1000002", "1000003");
		AlertDialog expired = sendWithNote("");
		assertEquals("Already in Queue", text(main.rx1));
		assertEquals("Expired", text(main.rx2));
		assertTrue(message(expired).contains("1000003"));

		// Dismissing the expired message leads to the question about the queued Rx. Its positive
		// button orders that Rx again for today, which turns rx1 into "Success!" and leaves rx2 as
		// it was.
		press(expired, AlertDialog.BUTTON_POSITIVE);
		AlertDialog queued = dialog();
		assertTrue(message(queued), message(queued).contains("already queued") && message(queued).contains("1000002"));
		press(queued, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> dialog() != queued && !(dialog() instanceof ProgressDialog));

		assertEquals("Success!", text(main.rx1));
		assertEquals("Expired", text(main.rx2));
		assertTrue(message(dialog()).startsWith("Your refill request was successfully received"));

		// the first Rx's success stays when the queued second one is filled today
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		main.rx1.setText("1000005");
		main.rx2.setText("1000002");
		main.submit.performClick();
		AlertDialog queuedAgain = sendWithNote("");
		// Yes sends the fill-today order; the wait again skips the question and the progress
		// dialog.
		press(queuedAgain, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> dialog() != queuedAgain && !(dialog() instanceof ProgressDialog));
		assertEquals("Success!", text(main.rx1));
		assertEquals("Success!", text(main.rx2));
	}

	@Test
	public void orderSentWhileTheDailyUpdateRunsGetsItsReply() throws Exception {
		writePharms(DOWNTOWN + " isDefault=\"true\"");
		// the daily update starts with the screen; it answers before the order is sent
		Main main = Robolectric.buildActivity(Main.class).create().start().resume().get();
		for (int i = 0; i < 500 && !new String(Files.readAllBytes(pharms().toPath()), "UTF-8").contains("12 Main St"); i++) {
			Thread.sleep(20);
		}
		// The static overload reuses this Main and writes no new pharmacy file, so the updated
		// file stays in place.
		typeRxs(main, "Smith", "1000005", "");
		sendWithNote("");
		assertEquals("Success!", text(main.rx1));
	}

	@Test
	public void harmlessMistakesSendNothing() throws Exception {
		// A missing name or a missing Rx must stop the order before any dialog, so dialog() is
		// still null.
		typeRxs("", "1000005", "");
		assertNull("no name: nothing is sent", dialog());

		Main main = typeRxs("Smith", "", "");
		assertNull("no Rx: nothing is sent", dialog());

		// This Main still holds the name "Smith" from the call above, so only the missing network
		// can block this order, and it is reported before anything is sent.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.rx1.setText("1000005");
		main.submit.performClick();
		assertEquals("You Are Not Connected To The Internet.", message(dialog()));
	}

	AlertDialog scan(String contents) throws Exception {
		writePharms(DOWNTOWN + " isDefault=\"true\"");
		return scan(startMain(), contents);
	}

	AlertDialog scan(Main main, String contents) throws Exception {
		main.findViewById(R.id.scanButton).performClick();
		// The scan button must start ScanRx for a result; the component check fails if it starts
		// anything else.
		Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ScanRx.class.getName(), scanner.getComponent().getClassName());

		// the camera's part: the scanner answers with the barcode it read
		shadowOf(main).receiveResult(scanner, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
		AlertDialog pickup = dialog();
		// The label is checked before the click, so a change in item order fails here rather than
		// ordering by the wrong method.
		assertEquals("Delivery", shadowOf(pickup).getItems()[1].toString());
		shadowOf(pickup).clickOnItem(1);
		return sendWithNote("Leave at the door of Apt #4");
	}

	@Test
	public void scannedRxIsOrdered() throws Exception {
		// The scanned text holds more than the bare number, and the order is still expected to
		// succeed.
		AlertDialog success = scan("RX2000001-0042");
		assertTrue(message(success), message(success).startsWith("Your refill request was successfully received"));
	}

	@Test
	public void scannedRxAnswers() throws Exception {
		String queued = message(scan("2000002"));
		assertTrue(queued, queued.startsWith("The prescription is already queued") && queued.contains("2000002"));
		assertTrue(message(scan("1000004")).startsWith("The prescription has no refills remaining."));
		// An unknown number gets this exact text, not a prefix.
		assertEquals("There was a problem verifying your Rx number.", message(scan("9999999")));

		// in one Main, each scan shows its own message
		Main main = startMain();
		// The last scan repeats the first number after a different reply, so a message left over
		// from the previous scan would fail it.
		AlertDialog expired = scan(main, "1000003");
		assertTrue(message(expired).startsWith("The prescription has expired."));
		press(expired, AlertDialog.BUTTON_POSITIVE);
		AlertDialog noRefills = scan(main, "1000004");
		assertTrue(message(noRefills).startsWith("The prescription has no refills remaining."));
		press(noRefills, AlertDialog.BUTTON_POSITIVE);
		assertTrue(message(scan(main, "1000003")).startsWith("The prescription has expired."));
	}
}
