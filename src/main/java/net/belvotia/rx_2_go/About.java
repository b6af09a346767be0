/*
 * Shows a plain screen whose only view is text giving the app name and build version on two lines.
 */
package net.belvotia.rx_2_go;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView about = new TextView(this);
		// Version text comes from the generated build config, so it follows the build's version
		// name.
		about.setText(getString(R.string.app_name) + "\nVersion " + BuildConfig.VERSION_NAME);
		setContentView(about);
	}
}
