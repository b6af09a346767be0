/*
 * Preference screen backed by the private shared-preferences file "distance", with the distance
 * setting shown in miles and three clickable entries: about, pharmacy update and reset. When a
 * network is up, the update entry shows a spinner and runs this class on a background thread. That
 * thread reads pharms.xml, requests fresh data for its nabp values over HTTP, parses the JSON
 * reply with Gson and rewrites the file. Afterwards it posts to a handler that closes the spinner
 * and the screen on the main thread.
 */
package net.belvotia.rx_2_go;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageButton;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, Runnable {
    private SharedPreferences settings;
    private ImageButton updateB, removeB;
	/**
	 * Editor over the same "distance" preferences, used by reset to remove keys.
	 */
	private SharedPreferences.Editor editor;
	private Dialog nDialog;
	private String nabps;
	private Boolean multistore;
	/**
	 * Spinner created by onCreateDialog for id 0 and dismissed by the handler once the update
	 * thread ends.
	 */
	private ProgressDialog pDialog;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the screen is built with it.
        setTheme(R.style.Theme_DarkText);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.preferences);
        PreferenceManager prefMgr = this.getPreferenceManager();
        // Points the preference framework at the "distance" file, the same one opened as settings
        // below.
        prefMgr.setSharedPreferencesName("distance");
        prefMgr.setSharedPreferencesMode(MODE_PRIVATE);
        
        // Load the form from XML
        addPreferencesFromResource(R.xml.preferences);
        
        SharedPreferences sharedPrefs = getPreferenceScreen().getSharedPreferences();
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        
        Intent i = this.getIntent();
        multistore = (Boolean)i.getSerializableExtra("multistore");
        
        Preference customPref = findPreference("distance");
        // Summary shows the stored text plus " miles", e.g. "5 miles"; onSharedPreferenceChanged
        // refreshes it after edits.
        if(customPref instanceof EditTextPreference){
        	EditTextPreference etp = (EditTextPreference) customPref;
	        customPref.setSummary(etp.getText()+" miles");
        }
        settings = getSharedPreferences("distance", MODE_PRIVATE);
        editor = settings.edit();       
        
        Preference aboutPref = findPreference("about");     
        aboutPref.setOnPreferenceClickListener(this);
        
        Preference updatePharm = findPreference("updatePharm");
        updatePharm.setOnPreferenceClickListener(this);
        
        Preference removePrefs = findPreference("removePrefs");
        removePrefs.setOnPreferenceClickListener(this);
        
        // multistore is unboxed here, so the extra must be present; false removes the distance
        // setting.
        if(!multistore){
	  		getPreferenceScreen().removePreference(findPreference("distance"));
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
    	Preference customPref = findPreference(key);
    	if(customPref instanceof EditTextPreference){
	    	EditTextPreference etp = (EditTextPreference)customPref;
	    	if(key.equals("distance")){
	    		customPref.setSummary(etp.getText()+" miles");
	    	}
    	}
    }    

	public boolean onPreferenceClick(Preference preference) {
		if(preference.getKey().equals("about")){
			startActivity(new Intent(this, About.class));
			return true;
		}		
		if(preference.getKey().equals("updatePharm")){
			if (isNetAvail()){
				// Dialog 0 is the spinner; the thread's closing message dismisses it and finishes
				// the screen.
				showDialog(0);
				Thread thread = new Thread(this);
				thread.start();
		    }else{
		    	showDialog(2);
		    }
			return true;
		}		
		if(preference.getKey().equals("removePrefs")){
			editor.remove("email");
			editor.remove("distance");
			editor.commit();
			
			File pharmFile = getFileStreamPath("pharms.xml");		
			// pharms.xml is deleted only in multistore mode; the saved email and distance are
			// removed either way.
			if(pharmFile.exists() && multistore){
				pharmFile.delete();
			}
			finish();
			return true;
		}
		return false;
	}


    private ProgressDialog pharmDialog(){
    	ProgressDialog progressDialog = new ProgressDialog(this);
    	progressDialog.setTitle("Getting Information");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIcon(R.drawable.wifi);
		progressDialog.setMessage("Updating Pharmacy Information");

        return progressDialog;
    }

	public void run() {
		String jresponse;
		Gson gson;
		pharmacyList newPharms;
		
		File pharmFile = getFileStreamPath("pharms.xml");
    	// With no pharms.xml there is nothing to update, but the handler message is still sent so
    	// the spinner closes.
    	if(pharmFile.exists()){
	    	try{
	    		pharmacyList localPharms =  new pharmacyList(pharmFile);
		    	String nabps = localPharms.nabps;
			    	
		    	jresponse = executeHttpGet(nabps);
			    	
		    	// A "no store found" reply leaves the file unchanged.
		    	if(!jresponse.equals("no store found")){
		    		gson = new Gson();
		    		try{
		    			// The JSON array is parsed into an untyped ArrayList and passed, with the
		    			// file, to pharmacyList to build the new list.
		    			ArrayList ap = gson.fromJson(jresponse, ArrayList.class);
		    			
		    			newPharms = new pharmacyList(ap, pharmFile);
		    			newPharms.saveXml(pharmFile);
		    		}catch(Exception e){
		    			Log.e("Pharmacy", "Problem with the GSON conversion", e);
		    		}
		    	}
		    }catch(Exception e){
		    	Log.e("Pharmacy", "Problem with connection to server", e);
		    }
    	}

		// This runs on the worker thread, so dismissing the dialog and finishing are passed to the
		// main thread through handler.
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * Created in a field initializer while the activity is built on the main thread, so
	 * handleMessage runs there.
	 */
	private Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	pDialog.dismiss();
	    	finish();
	    }
	};
    
    public String executeHttpGet(String nabp) throws Exception {
		String qURI = "https://updates.pharmacy.example/pharmupdateiphone?nabp="+nabp;
		Log.v("Update Pharmacy", qURI);
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet();
			// All whitespace is stripped, so nabp values containing spaces still form a valid URI.
			qURI = qURI.replaceAll("\\s+", "");
			request.setURI(new URI(qURI));
			HttpResponse response = client.execute(request);
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			// Only the first line of the body is read, so the whole reply must fit on one line.
			String pData = in.readLine();
			in.close();
			Log.v("Update Pharmacy", pData);
			return pData;
		} finally {
			// Shuts down the client's connections whether the request returned or threw.
			client.getConnectionManager().shutdown();
		}
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// Id 0 builds and shows the update spinner, id 2 is the offline notice, and other ids
		// return null.
		if(id == 0){
			pDialog = pharmDialog();
		    pDialog.show();
		    dialog = pDialog;
		}else if(id == 2){
			CharSequence message = "You Are Not Connected To The Internet.";
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Sorry!!!");
			builder.setIcon(R.drawable.wifi);
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {	
	    			nDialog.dismiss();	
	    		}
	    	});
			nDialog = builder.create();
			
			dialog = nDialog;
		}	
		return dialog;		
	}
	
	private boolean isNetAvail() {
        // True only when an active network exists and is connected or connecting.
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            return ni.isConnectedOrConnecting();
        }
        return false;
    }
	
}
