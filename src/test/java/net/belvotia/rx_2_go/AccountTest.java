package net.belvotia.rx_2_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

public class AccountTest extends AppHelper {

	Login openLogin() throws Exception {
		writePharms(DOWNTOWN + " isDefault=\"true\"");
		Main main = startMain();
		shadowOf(main).clickMenuItem(R.id.login);
		return start(Login.class, nextStarted(main, Login.class));
	}

	static void logIn(Login login, String email, String password) throws Exception {
		login.email.setText(email);
		login.pass.setText(password);
		login.findViewById(R.id.loginButton).performClick();
		waitFor(() -> !login.pDialog.isShowing());
	}

	Login loggedIn() throws Exception {
		Login login = openLogin();
		logIn(login, "john.smith@example.com", "refill2go");
		return login;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void webAccountShowsThePrescriptions() throws Exception {
		Login login = loggedIn();
		assertEquals(5, login.medList.getAdapter().getCount());
		assertEquals("Lisinopril 10mg\nTake one tablet daily", login.medList.getAdapter().getItem(0));
		assertEquals(View.VISIBLE, login.pocket.getVisibility());
		assertEquals("john.smith@example.com", app.getSharedPreferences("distance", 0).getString("email", ""));

		shadowOf(login).clickMenuItem(R.id.refresh);
		waitFor(() -> !login.pDialog.isShowing());
		assertEquals(5, login.medList.getAdapter().getCount());
		shadowOf(login).clickMenuItem(R.id.pref);
		assertEquals(true, nextStarted(login, Preferences.class).getSerializableExtra("multistore"));
		shadowOf(login).clickMenuItem(R.id.logout);
		assertTrue(login.isFinishing());
	}

	@Test
	public void webAccountShowsTheServersReason() throws Exception {
		Login login = openLogin();
		logIn(login, "john.smith@example.com", "wrong");
		assertEquals("The E-Mail address or password is incorrect.", message(dialog()));
		logIn(login, "", "refill2go");
		assertEquals("Please enter your E-Mail address and password.", message(dialog()));
	}

	createAccount openCreateAccount(Login login) {
		login.findViewById(R.id.createButton).performClick();
		Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals("4711001", ((pharmacy) intent.getSerializableExtra("pharmacy")).nabp);
		return start(createAccount.class, intent);
	}

	static void fill(createAccount form, String first, String last, int year, int month, int day, String email, String password) {
		form.cFName.setText(first);
		form.cLName.setText(last);
		((DatePicker) form.findViewById(R.id.cDOB)).updateDate(year, month, day);
		form.cEmail.setText(email);
		form.cEmailConf.setText(email);
		form.cPass.setText(password);
		form.cPassConf.setText(password);
		form.findViewById(R.id.createCreate).performClick();
	}

	@Test
	public void createdAccountFillsTheEmail() throws Exception {
		Login login = openLogin();
		createAccount form = openCreateAccount(login);
		fill(form, "Mary", "Jones", 1982, 2, 15, "mary.jones@example.com", "secret123");
		waitFor(() -> !form.pDialog.isShowing());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);

		Intent result = shadowOf(form).getResultIntent();
		shadowOf(login).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), result);
		assertEquals("mary.jones@example.com", login.email.getText().toString());
	}

	@Test
	public void createAccountShowsEachFault() throws Exception {
		createAccount form = openCreateAccount(openLogin());
		fill(form, "Mary", "", 1982, 2, 15, "mary.jones@", "short");
		assertEquals("Last Name is required\nA valid E-Mail address is required\nPassword must be at least 8 characters\n", message(dialog()));
		assertTrue("nothing is sent", form.pDialog == null);

		fill(form, "Mary", "Jones", 1982, 2, 16, "mary.j@example.health", "secret123");
		waitFor(() -> !form.pDialog.isShowing());
		assertEquals("No patient with that name and date of birth was found at this pharmacy.", message(dialog()));

		// a pharmacy whose server can't be reached
		form.pharm.nabp = "4711009";
		fill(form, "Mary", "Jones", 1982, 2, 15, "mary.j@example.com", "secret123");
		waitFor(() -> !form.pDialog.isShowing());
		assertEquals("There was a problem setting up your account.\n\nPlease try again later.", message(dialog()));
	}

	@Test
	public void pocketProfileShowsThePatient() throws Exception {
		Login login = loggedIn();
		login.pocket.performClick();
		PocketProfile profile = start(PocketProfile.class, nextStarted(login, PocketProfile.class));

		assertEquals("John Smith", text(profile, R.id.ppPatient));
		assertEquals("Belvotia Pharmacy Downtown", text(profile, R.id.ppPharmName));
		assertEquals("Fax: 217-555-0101", text(profile, R.id.ppPharmFax));
		assertEquals("Prairie Health", text(profile, R.id.ppInsName));
		assertEquals("- Penicillin\n- Latex", text(profile, R.id.ppAllergies));
		assertTrue(text(profile, R.id.ppMeds).startsWith("Lisinopril 10mg\n\tTake one tablet daily\nMetformin 500mg"));
		assertEquals("- Brown, Alice\n\t217-555-7000\n- Green, Robert\n\t217-555-7100", text(profile, R.id.ppDocs));
		assertEquals("- E11.9\n- I10", text(profile, R.id.ppICD));
		assertEquals("DOB: 1/1/1970", text(profile, R.id.ppDOB));
	}

	@Test
	public void drugImageAndItsLogOut() throws Exception {
		Login login = loggedIn();
		login.medList.performItemClick(null, 1, 1);
		Intent image = shadowOf(login).getNextStartedActivityForResult().intent;
		drugView drug = start(drugView.class, image);
		assertEquals("https://iphone.refill-service.example/viewimage.aspx?img=metformin",
				shadowOf((WebView) drug.findViewById(R.id.drugImgView)).getLastLoadedUrl());

		shadowOf(drug).clickMenuItem(R.id.logout);
		shadowOf(login).receiveResult(image, shadowOf(drug).getResultCode(), null);
		assertTrue(login.isFinishing());
	}
}
