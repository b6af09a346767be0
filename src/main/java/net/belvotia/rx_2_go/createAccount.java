/*
 * Collects sign-up details for a pharmacy web account, checks them on the UI thread, then posts
 * them from a background thread and reports the server's reply in dialogs. The create button runs
 * validateFields, shows progress dialog 0 and starts run on a new thread. run calls
 * executeCreateAccount and hands the reply to handler, which dismisses the progress dialog and
 * shows success dialog 2 or error dialog 1. errorString is shared state: validation or the handler
 * fills it before dialog 1 is built.
 */
package net.belvotia.rx_2_go;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class createAccount extends Activity implements View.OnClickListener, Runnable {

	// system and UI objects
	TelephonyManager tManager;
	Dialog nDialog;
	ProgressDialog pDialog;
	pharmacy pharm;

	// data entry fields
	EditText cFName;
	EditText cLName;
	DatePicker cDOB;
	EditText cEmail;
	EditText cEmailConf;
	EditText cPass;
	EditText cPassConf;
	ToggleButton spouse;
	ToggleButton child;

	Button cancel;
	Button create;

	// send to server
	String esc = "%7C";
	/**
	 * Overwritten with a fresh random UUID each time executeCreateAccount runs.
	 */
	String uniqueDeviceId = "";
	String errorString;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account);

		// The launching intent must carry a pharmacy extra, because its feature flags are read
		// below and its nabp value forms the request host.
		pharm = (pharmacy) getIntent().getSerializableExtra("pharmacy");

		cFName = (EditText) findViewById(R.id.cFName);
		cLName = (EditText) findViewById(R.id.cLName);
		cDOB = (DatePicker) findViewById(R.id.cDOB);
		cDOB.init(1970, 0, 1, null); // pre-pop with Jan. 1, 1970
		cEmail = (EditText) findViewById(R.id.cEmail);
		cEmailConf = (EditText) findViewById(R.id.cEmailConf);
		cPass = (EditText) findViewById(R.id.cPass);
		cPassConf = (EditText) findViewById(R.id.cPassConf);
		spouse = (ToggleButton) findViewById(R.id.cSpouse);
		child = (ToggleButton) findViewById(R.id.cChild);

		// Hide Spouse or Child toggles if those features are not enabled for the pharmacy.
		if(!pharm.toBoolean("children")) {
			findViewById(R.id.RelativeLayout01).setVisibility(View.GONE);
		}
		if(!pharm.toBoolean("spouse")) {
			findViewById(R.id.relativeLayout2).setVisibility(View.GONE);
		}

		cancel = (Button) findViewById(R.id.createCancel);
		create = (Button) findViewById(R.id.createCreate);

		cancel.setOnClickListener(this);
		create.setOnClickListener(this);

		tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.createCancel:
			// Cancel also reports RESULT_OK, but without the email extra that the success path
			// adds.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.createCreate:
			if(validateFields()) {
				showDialog(0);
				// The network call runs off the UI thread, and its result comes back through
				// handler.
				Thread ca = new Thread(this);
				ca.start();
			} else {
				// A dialog is cached after it is first created, so dialog 1 is removed first to
				// rebuild it with the current errorString.
				removeDialog(1);
				showDialog(1);
			}
			break;
		}

	}

	public String executeCreateAccount() throws Exception {
		String response = "";

		BufferedReader in = null;
		HttpClient client = new DefaultHttpClient();
		try {

			HttpPost request = new HttpPost();

			uniqueDeviceId = UUID.randomUUID().toString();

			// Fields go in a fixed order: id, email, password, birth date, spouse flag, child
			// flag, first name, last name. DatePicker months start at zero, hence +1, so the
			// default date gives 1/1/1970. A checked toggle sends 1, otherwise 0.
			String vars = uniqueDeviceId + esc + cEmail.getText() + esc + cPass.getText() + esc
					+ (cDOB.getMonth() + 1) + "/" + cDOB.getDayOfMonth() + "/" + cDOB.getYear() + esc + ((spouse.isChecked()) ? 1 : 0) + esc + ((child.isChecked()) ? 1 : 0) + esc + cFName.getText() + esc
					+ cLName.getText();

			StringEntity str = new StringEntity(vars);
			request.setEntity(str);
			String url = "https://" + pharm.nabp + ".refill-service.example/setupAcctiphone";

			// Whitespace in nabp becomes %20, because new URI throws on unencoded spaces.
			url = url.replaceAll("\\s+", "%20");
			request.setURI(new URI(url));

			HttpResponse httpResponse = client.execute(request);
			in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

			// Only the first line of the reply is kept, and the handler treats exactly "1" as
			// success.
			response = in.readLine();
			in.close();
		} catch (Exception e) {
			// Any failure here leaves response as "", which the handler turns into the generic
			// error text.
			if(in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} finally {
			// Runs whether or not the request succeeded, so connections are released on every
			// path.
			client.getConnectionManager().shutdown();
		}

		return response;
	}

	@Override
	public void run() {
		String response;
		Message message;

		try {
			response = executeCreateAccount();
			// Message.obtain reuses a pooled message, and the reply travels in obj.
			message = Message.obtain();
			message.obj = response;

			handler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
			// An empty message has a null obj, which the handler reads as "" and reports with the
			// generic error text.
			handler.sendEmptyMessage(0);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 99: {
				uniqueDeviceId = UUID.randomUUID().toString();
				return;
			}
		}
	}

	/**
	 * Built when the activity is constructed on the UI thread, so handleMessage runs there and may
	 * touch the dialogs.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			String data = message.obj == null ? "" : message.obj.toString();
			pDialog.dismiss();
			if(data.equals("1")) {
				showDialog(2);
			} else {
				// An empty reply or an HTML page gets a generic message. Any other text from the
				// server is shown to the user as the error.
				if (data.length() < 1 || data.contains("DOCTYPE") || data.contains("HTML")) {
					errorString = "There was a problem setting up your account.\n\nPlease try again later.";
				} else {
					errorString = data;
				}
				removeDialog(1);
				showDialog(1);
			}
		}

	};

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 0) {

			// Id 0 is the spinner shown while the request runs. handler dismisses it through
			// pDialog.
			pDialog = new ProgressDialog(this);
			pDialog.setTitle("Please Wait");
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setIcon(R.drawable.wifi);
			pDialog.setMessage("Creating Your Account");
			pDialog.show();

			return pDialog;

		} else if (id == 1) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
			.setTitle("Oops!")
			.setMessage(errorString)
			.setCancelable(false)
			.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					nDialog.dismiss();
				}
			});

			// nDialog always refers to the alert that was built most recently, and the Ok buttons
			// dismiss it.
			nDialog = builder.create();
			return nDialog;
		} else if (id == 2) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder
			.setTitle("Success")
			.setMessage("Your web account has been created. Please contact the pharmacy to activate your account and complete setup.")
			.setCancelable(false)
			.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					nDialog.dismiss();
					// Passes the entered email back to the caller in the email extra before the
					// screen closes.
					Intent results = new Intent();
					results.putExtra("email", cEmail.getText().toString());
					setResult(RESULT_OK, results);
					finish();
				}
			});

			nDialog = builder.create();
			return nDialog;
		} else

			return null;
	}

	protected Boolean validateFields() {
		// Each failed check adds one line, so all problems show together. For example, an empty
		// first name and a five-character password give two lines and a false result.
		errorString = "";

		if(cFName.getText().length() < 1) {
			errorString = "First Name is required\n";
		}

		if(cLName.getText().length() < 1) {
			errorString = errorString + "Last Name is required\n";
		}

		if(!isEmailValid(cEmail.getText())) {
			errorString = errorString + "A valid E-Mail address is required\n"; 
		}

		if(!cEmail.getText().toString().equals(cEmailConf.getText().toString())) {
			errorString = errorString + "Confirmation E-Mail and E-Mail must match\n"; 
		}

		if(cPass.getText().length() < 8) {
			errorString = errorString + "Password must be at least 8 characters\n"; 
		}

		if(!cPass.getText().toString().equals(cPassConf.getText().toString())) {
			errorString = errorString + "Password and confirmation password must match\n";
		}

		if(errorString.length() > 0) {
			return false;
		} else {
			return true;
		}

	}

	public static boolean isEmailValid(Editable target) {
		Pattern EMAIL_ADDRESS_PATTERN = Pattern
				.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
		return EMAIL_ADDRESS_PATTERN.matcher(target).matches();
	}

}
