/*
 * Runs the main screen for sending prescription refill requests to one pharmacy, either by typing
 * a patient name and up to three Rx numbers or by scanning a barcode. Startup reads the chain
 * settings from a bundled asset and may seed the stored pharmacy file. Each resume reloads the
 * default pharmacy from that file, rebuilds the pickup choices and may start a background refresh
 * of the stored pharmacy data once per day. Sending goes through a notes dialog, then a worker
 * thread that runs one HTTP GET and hands the split reply to the main-thread handler. The shared
 * tType field selects what run and the handler do, so it must be set before the thread starts; the
 * handler then fills the Rx fields with status text and chains the result dialogs.
 */
package net.belvotia.rx_2_go;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Acts as its own click, touch and text listener and as the Runnable for every worker thread, so
 * run reads fields that the main thread sets just before calling start.
 */
public class Main extends Activity implements OnClickListener, OnTouchListener, TextWatcher, Runnable {
	
	/**
	 * Handles the barcode scanner's result. A parsed result with contents collapses the
	 * typed-entry panel, reduces the code to digits and opens either the notes dialog or the
	 * pickup-method choice; results the scanner helper does not recognise go to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
    	if (scanResult != null) {
    	   if(scanResult.getContents() != null )
    	   {
    		   typeRxButton.setVisibility(View.VISIBLE);
    		   myProfileButton.setVisibility(View.VISIBLE);
    		   scanRxButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.scanrxbottle));
    		   inputLayout.setVisibility(View.GONE);
    		   tType = "sendScannedRx";
    		   scanRx = scanResult.getContents();
    		   // Keeps only the digits and then at most the first seven, e.g. a scan reading
    		   // 12-345-678-9 becomes 123456789 and then 1234567.
    		   char[] c = scanRx.toCharArray();
    		   String n = "";
    		   for(int i = 0; i < c.length ; i++)
    		   {
    			   if(Character.isDigit(c[i]))
    			   {
    				   n += c[i];
    			   }
    		   }
    		   scanRx = n;
    		   if(scanRx.length() > 7)
    		   {
    			   scanRx = scanRx.substring(0, 7);
    		   }
    		   
    		   // A scan is first sent as a normal-date request; changeD turns true only when the
    		   // user accepts refilling a queued Rx.
    		   changeD = false;
    		   // With fewer than two pickup methods there is nothing to choose, so the notes
    		   // dialog opens directly and dMeth keeps its last value; otherwise dialog 7 sets
    		   // dMeth and then opens the notes dialog.
    		   if(defPharm.puMethods.size() < 2)
    		   {
    			   showDialog(3);
    		   } else {
    			   showDialog(7);
    		   }
    		   
           }
    	} else {
    		super.onActivityResult(requestCode, resultCode, intent);
    	}
	}
	
	ImageButton myProfileButton;
	ImageButton scanRxButton;
	ImageButton typeRxButton;
	LinearLayout inputLayout;
	RelativeLayout mainRelativeLayout;
	/**
	 * Separator placed between the fields of the order query; esc2 marks the start of the note
	 * section. Both are already in percent-encoded form, so they are not encoded again.
	 */
	String esc = "%7C";
	String esc2 = "%23";
	/**
	 * True only for a 1280 x 800 screen in either orientation; picks the tablet variants of the Rx
	 * field backgrounds.
	 */
	Boolean isTablet;
	Button submit;
	EditText patName;
	EditText rx1;
	EditText rx2;
	EditText rx3;
	RadioGroup rg;
	RadioButton rb1;
	RadioButton rb2;
	RadioButton rb3;
	TextView pName;
	SharedPreferences settings;
	String chainKey;
	Boolean multiStore;
	Dialog nDialog;
	int numMethods;
	String density;
	String sSize;
	ProgressDialog pDialog;
	String nabp;
	String nabps;
	/**
	 * Reply of the last order split on vertical bars: slots 0 to 2 hold the status for rx1 to rx3,
	 * or slot 0 the status of the single scanned Rx.
	 */
	String returnVals[];
	/**
	 * Rx numbers that were not accepted on the last typed send, kept by field position and resent
	 * with the second date marker when the user asks to fill queued Rxs today.
	 */
	String changeDateRx[];
	/**
	 * Text from the notes dialog; the send methods may prefix the uppercased pickup method name
	 * before it is encoded into the query.
	 */
	String note = "";
	String scanRx="";
	String dMeth ="";
	/**
	 * Selects the job for run and the branch in handler: update, sendRx or sendScannedRx. It is
	 * cleared once that job's result has been handled.
	 */
	String tType;
	/**
	 * True when resending after the user accepted filling queued Rxs today; switches the query to
	 * the second date marker and keeps the earlier success list.
	 */
	Boolean changeD;
	TelephonyManager tManager;
	/**
	 * Replaced by a new random UUID before every order request; sent as the s parameter and as the
	 * first field of the Rx set, and also as u for scans.
	 */
	String uniqueDeviceId="";
	Boolean openDialog = false;
	/**
	 * Per-outcome Rx lists, sized three to match the three entry fields, filled by handler and
	 * read by dialogs 8, 9 and 10; the counters below give how many entries of each are valid.
	 */
	String expRx[];
	String noFills[];
	String inQueRx[];
	String inQueDate[];
	String successList[];
	int expNum = 0;
	int qNum = 0;
	int noFillNum = 0;
	int sNum = 0;
	pharmacy[] pharmArray;
	/**
	 * Default pharmacy read from pharms.xml; supplies the nabp, pickup methods and custom
	 * confirmation texts. Reloaded on every resume and by the update thread.
	 */
	pharmacy defPharm;
	/**
	 * Editor on the distance preferences, used by onCreate to record the multiStore flag.
	 */
	SharedPreferences.Editor editor;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        
        setContentView(R.layout.main);
		submit = (Button)findViewById(R.id.submit); 
        scanRxButton = (ImageButton)findViewById(R.id.scanButton);
        typeRxButton = (ImageButton)findViewById(R.id.typeRxButton);
        myProfileButton = (ImageButton)findViewById(R.id.myProfileButton);
        inputLayout = (LinearLayout)findViewById(R.id.inputLayout);
        mainRelativeLayout = (RelativeLayout)findViewById(R.id.mainRelativeLayout);
        patName = (EditText) findViewById(R.id.patName);
        rx1 = (EditText) findViewById(R.id.rx1);
        rx2 = (EditText) findViewById(R.id.rx2);
        rx3 = (EditText) findViewById(R.id.rx3);
        rg = (RadioGroup) findViewById(R.id.radGroup1);
        rb1 = (RadioButton) findViewById(R.id.radioButton1);
		rb2 = (RadioButton) findViewById(R.id.radioButton2);
		rb3 = (RadioButton) findViewById(R.id.radioButton3);
		pName = (TextView) findViewById(R.id.pharmName);
        
		submit.setOnClickListener(this);
		scanRxButton.setOnClickListener(this);
		typeRxButton.setOnClickListener(this);
		myProfileButton.setOnClickListener(this);
        patName.setOnTouchListener(this);
        rx1.setOnTouchListener(this);
        rx2.setOnTouchListener(this);
        if(rx3 != null)
        {
        	rx3.setOnTouchListener(this);
        }
        // Only the patient name is watched, so its font can shrink as it grows; see
        // beforeTextChanged.
        patName.addTextChangedListener(this);
        
        SharedPreferences sp = this.getSharedPreferences("distance", MODE_PRIVATE);
        
        // pharms.xml in the app's private files directory holds the saved pharmacy list; onCreate
        // seeds it for a single-store build and onResume reads it.
        File f = this.getFileStreamPath("pharms.xml");
        multiStore = true;
        editor = sp.edit();
        DocumentBuilderFactory docBuilderFactory = null;
    	DocumentBuilder docBuilder = null;
    	Document doc = null;
        
        docBuilderFactory = DocumentBuilderFactory.newInstance();       
        //CREATE RANDOM UUID
        uniqueDeviceId = UUID.randomUUID().toString();
		openDialog = false;
		AssetManager man = this.getResources().getAssets();
		InputStream dataSource = null;
		try {
			// If the asset cannot be opened, dataSource stays null and the parse below fails into
			// the outer catch, leaving chainKey null and multiStore true.
			dataSource = man.open("pharmProperties.xml");
		} catch (IOException ex) {
			Log.e("Main", "Could not open the pharmProperties.xml");
		}
		Node el = null;
		NamedNodeMap attributes = null;
		try{
			docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.parse(dataSource);		
			dataSource.close();
			el = doc.getFirstChild();
			attributes = el.getAttributes();  
			// Boolean.valueOf yields true only for the text true, ignoring case; any other value
			// means a single store.
			multiStore = Boolean.valueOf(attributes.getNamedItem("Multistore").getNodeValue());
			chainKey = attributes.getNamedItem("chainKey").getNodeValue();
			// A single-store build creates pharms.xml once from the root element's attributes, so
			// the first resume already finds a default pharmacy.
			if(!multiStore && !f.exists())
			{
				//Assign the fields a name
				String names[] ={"nabp", "name", "address", "city",
						"state", "pdm", "zip", "phone", "web", "hours1", "hours2", "hours3", "webText"};
				
				HashMap<String, String> properties = new HashMap<String, String>();
				// Fill the pharmacy values from the attributes
				for(String s : names)
				{
					// nabp and name are required: a missing one aborts the whole seeding through
					// the outer catch, while other missing keys are only logged and left out of
					// the map.
					try{
						properties.put(s, attributes.getNamedItem(s).getNodeValue());
					} catch(Exception ex) {
						if(s.equals("nabp") || s.equals("name"))
						{
							throw new Exception("The following key must be in the pharmacy object : " + s);
						} else {
							Log.e("Pharmacy", "Could not find key in the pharmProperies.xml key : " + s, ex);
						}
					}
				}
				// Add lat and lon objects to the HashMap
				properties.put("latitude", "0");
				properties.put("longitude", "0");
				defPharm = new pharmacy(properties);
				defPharm.setIsDefault(true);
				pharmacyList p = new pharmacyList(defPharm);
				// Then create the xml file
				p.saveXml(f);
				editor.putBoolean("multiStore", false);
			} else {
				editor.putBoolean("multiStore", true);
			}
			// The flag reaches the preferences only when the asset was parsed; a read failure
			// skips this commit.
			editor.commit();
		} catch (Exception ex) {
			Log.e("Pharmacy", "Could not get the pharmacy from pharmProperties.xml", ex);
		} 
        
        
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	// Request code 99 is the READ_PHONE_STATE request made from onCreateDialog; whatever the
    	// grant result, a fresh device id is made.
    	switch (requestCode)
    	{
    		case 99:
    			//CREATE RANDOM UUID
    			uniqueDeviceId = UUID.randomUUID().toString();
    	}
    }

    
    @Override
    protected void onResume()
    {
    	super.onResume();
        // Density and screen size are kept as strings because the layout tweaks below match exact
        // text such as 320 x 480 with 160.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        density = Integer.toString(metrics.densityDpi);
        
        Display display = getWindowManager().getDefaultDisplay();
        
        int width = display.getWidth();
        
        int height = display.getHeight();
        
        sSize = Integer.toString(width) + " x " + Integer.toString(height);
        
        if(sSize.equals("1280 x 800") || sSize.equals("800 x 1280"))
        {
        	isTablet = true;
        } else {
        	isTablet = false;
        }

        
        String pName1 = "";
    	File f = this.getFileStreamPath("pharms.xml");
        // Without pharms.xml, pName1 stays empty, so the header shows no name and the scan,
        // profile and send paths redirect to the pharmacy list.
        if(f.exists())
        {	
        	pharmacyList pl = new pharmacyList(f);
			defPharm = pl.defPharm;
			// A file with no default pharmacy clears nabp and the shown name, which also sends
			// those paths to the pharmacy list.
			if(defPharm == null)
			{
				nabp = "";
				pName.setText("");
			} else {
				nabp = defPharm.nabp;
				pName1 = defPharm.name;
				RadioGroup rg = (RadioGroup)this.findViewById(R.id.radGroup1);
				// DO THIS DYNAMICALLY
				Boolean altMail = defPharm.toBoolean("altMail");
				// Pharmacies with altMail get one radio button per pickup method, numbered from 1
				// in iteration order; others keep the three fixed buttons and drop those whose key
				// is not offered.
				if(altMail)
				{
					rg.setOrientation(RadioGroup.VERTICAL);
					rg.setGravity(Gravity.FILL_VERTICAL);
					rg.setPadding((int)(.15 * this.getWindowManager().getDefaultDisplay().getWidth()), 0, 0, 0);
					rg.removeAllViews();
					int i = 1;
					Iterator<String> it = defPharm.getPickupMethod().iterator();
					while(it.hasNext())
					{
						RadioButton rb = new RadioButton(this);
						rb.setTextColor(Color.BLACK);
						// executeHttpGet looks up the checked button by this id and maps its text
						// to a pickup value.
						rb.setId(i);
						rb.setText(it.next());
						rb.setTextSize(40);
						rg.addView(rb);
						i++;
					}
				} else {
					if(!defPharm.isPickupKey("Pickup"))
					{
						rg.removeView(rb1);
					}
					if(!defPharm.isPickupKey("Delivery"))
					{
						rg.removeView(rb2);
					}
					if(!defPharm.isPickupKey("Mail"))
					{
						rg.removeView(rb3);
					}
				}
				// With a single choice the group is hidden and that choice preselected; with more,
				// the second and then the first child is checked, leaving the first one selected.
				if(rg.getChildCount() < 2)
				{
					rg.setVisibility(View.INVISIBLE);
					rg.check(rg.getChildAt(0).getId());
				} else {
					rg.check(rg.getChildAt(1).getId());
					rg.check(rg.getChildAt(0).getId());
				}
			}
        }
        

        SharedPreferences sp = this.getSharedPreferences("distance", MODE_PRIVATE);
        String lastUpdate = sp.getString("lastUpdate", "");


        try{
	        // Formatting and then parsing today's date drops the time of day, so date is midnight
	        // today and the comparison below works by calendar day.
	        SimpleDateFormat s = new SimpleDateFormat("yyyy/MM/dd");
	        Date currentDate = new Date();
	        
	        String dateToStr = s.format(currentDate);
	
	        Date date = s.parse(dateToStr);
	        
	        // An empty lastUpdate means no refresh has run yet. The stamp is only written when the
	        // network is available, so an offline resume tries again next time.
	        if(lastUpdate.equals(""))
	        {
	        	//Get nabps and update
		    	if(this.isNetAvail()) 
				{
					tType = "update";
					new Thread(this).start();
					Editor e = sp.edit();
			        e.putString("lastUpdate", date.toString());
			        e.commit();
				}
	        } else {
	        	// lastUpdate holds Date.toString text, which the Date(String) constructor parses
	        	// back; a parse failure falls into the catch and skips the refresh.
	        	Date date2 = new Date(lastUpdate);
	        	// Determine if the date is greater than lastUpdate
	        	if(date.after(date2))
	        	{
	        		if(this.isNetAvail()) 
	    			{
	    				tType = "update";
	    				new Thread(this).start();
	    				Editor e = sp.edit();
	    		        e.putString("lastUpdate", date.toString());
	    		        e.commit(); 
	    			}
	        	} else {
	        		// Do not bother asking for the nabps and update
	        	}
	        }
        } catch (Exception ex) {
        	// There was some kind of problem with the date, so just drop the info and move on
        }
    	
		// Small-screen tuning by exact size and density: longer pharmacy names get smaller fonts,
		// each later test overriding the earlier one. A 29-character name here gets 23sp and then
		// 22sp, so 22sp is used; a name of exactly 24 characters matches neither inner test and
		// keeps the layout size.
		if(sSize.equals("320 x 480") && density.equals("160"))
        {
			if(pName1.length() > 23)
			{
				if(pName1.length() > 24)
				{
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
				}
				if(pName1.length() > 28)
				{
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				}
				if(pName1.length() > 30)
				{
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				}	
			} else {
				pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
			}
			// On this screen the Rx fields, radio group and submit button get full width with a 5
			// pixel top margin, and rx3 is hidden so only two Rxs can be typed.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            	    LayoutParams.MATCH_PARENT,
            	    LayoutParams.WRAP_CONTENT
            	); 
			lp.setMargins(0, 5, 0, 0);
			rx1.setLayoutParams(lp);
			rx2.setLayoutParams(lp);
			rx3.setLayoutParams(lp);
			rx3.setVisibility(View.GONE);
			rg.setLayoutParams(lp);
			submit.setLayoutParams(lp);
        } else if((sSize.equals("240 x 320") && density.equals("120")) || (sSize.equals("480 x 640") && density.equals("240"))) { 
        	// Here the first size is set before the inner tests, so every name over 23 characters
        	// gets at most 23sp.
        	if(pName1.length() > 23)
			{
				pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
				if(pName1.length() > 24)
				{
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
				}
				if(pName1.length() > 28)
				{
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				}
				if(pName1.length() > 30)
				{
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				}	
			} else {
				pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
			}
		} else if(sSize.equals("240 x 400") && density.equals("120")) { 
        	if(pName1.length() > 23)
			{
				if(pName1.length() > 24)
				{
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
				}
				if(pName1.length() > 28)
				{
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				}
				if(pName1.length() > 30)
				{
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				}	
			} else {
				pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
			}
		} else if((sSize.equals("640 x 960") && density.equals("320")) || (sSize.equals("600 x 1024") && density.equals("240"))) { 
        	
			// On these screens the third Rx field is hidden as well.
			rx3.setVisibility(View.GONE);
		}
		// Set after sizing; the send paths compare this text with empty to decide whether a
		// pharmacy has been chosen.
		pName.setText(pName1);
		tManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	    switch(item.getItemId())
	    {
		    case R.id.pref:
				Intent preferencesActivity = new Intent(this, Preferences.class);
				preferencesActivity.putExtra("multistore", multiStore);
				startActivity(preferencesActivity);
				return true;
		    case R.id.pharm:
		    	Intent pharmActivity;
		    	// A multi-store chain opens the store list for chainKey; a single store shows its
		    	// detail, passing defPharm as an extra.
		    	if(multiStore)
		    	{
		    		pharmActivity = new Intent(this, pharmList.class);
		    		pharmActivity.putExtra("chainKey", chainKey);
		    	} else {
		    		pharmActivity = new Intent(this, PharmDetail.class);
		    		pharmActivity.putExtra("pharmacy", defPharm);
		    	}
		    	pharmActivity.putExtra("multistore", multiStore);
		    	startActivity(pharmActivity);
		    	return true;
		    case R.id.login:
		    	Intent loginActivity;
		    	// No shown pharmacy name means none is chosen yet, so login first routes to the
		    	// pharmacy list.
		    	if(pName.getText().toString().equals(""))
		    	{
		    		loginActivity = new Intent(this, pharmList.class);
		    		loginActivity.putExtra("chainKey", chainKey);
		    		loginActivity.putExtra("multistore", multiStore);
		    		startActivity(loginActivity);
		    	} else {
		    		loginActivity = new Intent(this, Login.class);
		    		loginActivity.putExtra("multistore", multiStore);
			    	loginActivity.putExtra("chainKey", chainKey);
			    	startActivity(loginActivity);
		    	}
		    	
		    	return true;
		    default:
		    	return super.onOptionsItemSelected(item);
	    }
    }

	@Override
	public void onClick(View v) {
		rx1 = (EditText) findViewById(R.id.rx1);
		rx2 = (EditText) findViewById(R.id.rx2);
		rx3 = (EditText) findViewById(R.id.rx3);
		switch (v.getId())
		{
			case R.id.myProfileButton:
				Intent intent;
				if(pName.getText().toString().equals(""))
		    	{
		    		intent = new Intent(this, pharmList.class);
		    		intent.putExtra("chainKey", chainKey);
		    		intent.putExtra("multistore", multiStore);
		    		startActivity(intent);
		    	} else {
		    		intent = new Intent(this, Login.class);
		    		intent.putExtra("chainKey", chainKey);
		    		intent.putExtra("multistore", multiStore);
		    		startActivity(intent);
		    	}
				
				break;
			case R.id.scanButton:	
				// Scanning needs a chosen pharmacy; otherwise the pharmacy list opens instead.
				if(pName.getText().toString().equals(""))
		    	{
					intent = new Intent(this, pharmList.class);
		    		intent.putExtra("chainKey", chainKey);
		    		intent.putExtra("multistore", multiStore);
		    		startActivity(intent);
		    	} else {
		    		// The scan runs in ScanRx, limited to one-dimensional barcode formats, on
		    		// camera 0 without a beep and with the barcode image kept; the result returns
		    		// through onActivityResult.
		    		IntentIntegrator scanIntegrator = new IntentIntegrator(this);
			    	scanIntegrator.setCaptureActivity(ScanRx.class);
			    	scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
			    	scanIntegrator.setPrompt("Scan a barcode");
			    	scanIntegrator.setCameraId(0);
			    	scanIntegrator.setBeepEnabled(false);
			    	scanIntegrator.setBarcodeImageEnabled(true);
			    	scanIntegrator.initiateScan();
		    	}
				break;
			case R.id.typeRxButton:
				// Typing mode hides the profile and type buttons, shrinks the scan button image
				// and shows the entry panel; a successful scan reverses this.
				typeRxButton.setVisibility(View.GONE);
	    		myProfileButton.setVisibility(View.GONE);
	    		scanRxButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.scanrxbottle_sm));
	    		inputLayout.setVisibility(View.VISIBLE);
				break;
			case R.id.submit:
				// Fields still showing a previous result are cleared before the send; only these
				// two texts are cleared here, while onTouch also clears the queue, refill and
				// expiry texts.
				if(rx1.getText().toString().equals("Success!")||rx1.getText().toString().equals("Invalid Name/Rx"))
				{
					rx1.setText("");
					if(isTablet)
					{
						rx1.setBackgroundResource(R.drawable.box_normaltab);
					} else {
						rx1.setBackgroundResource(R.drawable.box_normal2x);
					}
					rx1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
					
				}
				if(rx2.getText().toString().equals("Success!")||rx2.getText().toString().equals("Invalid Name/Rx"))
				{
					rx2.setText("");
					if(isTablet)
					{
						rx2.setBackgroundResource(R.drawable.box_normaltab);
					} else {
						rx2.setBackgroundResource(R.drawable.box_normal2x);
					}
					rx2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
				}
				if(rx3.getText().toString().equals("Success!")||rx3.getText().toString().equals("Invalid Name/Rx"))
				{
					rx3.setText("");
					if(isTablet)
					{
						rx3.setBackgroundResource(R.drawable.box_normaltab);
					} else {
						rx3.setBackgroundResource(R.drawable.box_normal2x);
					}
					rx3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
				}

				// Nothing is sent and no message shown when the patient name is empty or all three
				// Rx fields are empty; otherwise the notes dialog opens and its Ok button starts
				// the send.
				if(this.isNetAvail()) 
				{
					if(patName.getText().length() < 1)
					{
						
					} else {
						if(rx1.getText().length() < 1 && rx2.getText().length() < 1 && rx3.getText().length() < 1)
						{
							
						} else {
							tType = "sendRx";
							showDialog(3);
						}
					}
				} else {
					showDialog(2);
				}
				break;
		}
	}
	
    /**
     * Runs on the worker thread for a typed order. Builds the order query from the patient name,
     * Rx fields, nabp, note and pickup value, performs one GET and returns the first line of the
     * reply, or null for an empty body; exceptions go to run, which then treats the reply as
     * empty.
     */
    public String executeHttpGet() throws Exception {
    	RadioButton selectedRadioButton = (RadioButton)findViewById(rg.getCheckedRadioButtonId());
    	String radId = "";
    	if(selectedRadioButton.getText() == null)
    	{
    		radId = "";
    	} else {
    		radId = selectedRadioButton.getText().toString();
    	}
    	// N is sent when the checked button has no text; otherwise the button text is mapped to
    	// the pharmacy's pickup code.
    	String delM = "N";
    	if(!radId.equals(""))
    	{
	    	delM = defPharm.getPickupValue(radId);
    	}
    	
    	// For alt-mail methods the method name is also written into the note, e.g. a method named
    	// express turns the note rush into EXPRESS rush.
    	if(defPharm.isAltMail(radId))
    	{
    		note = radId.toUpperCase() + " " + note;
    	}
    	
		BufferedReader in = null;
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet();

			String rxDate = "%5E1";
			//CREATE RANDOM UUID
			uniqueDeviceId = UUID.randomUUID().toString();
			openDialog = false;
			String query;
			// On a resend the Rx slots come from changeDateRx, so fields that already succeeded go
			// as empty strings and only the others are asked again with the second date marker.
			if(changeD)
			{
				rxDate = "%5E2";
				// Missing Rx numbers are sent as empty fields
				for(int i = 0; i < 3; i++)
				{
					if(changeDateRx[i] == null)
					{
						changeDateRx[i] = "";
					}
				}
				String rxSet = uniqueDeviceId + esc + Uri.encode(patName.getText().toString()) + esc 
						+ changeDateRx[0] + "%5E2" + esc + changeDateRx[1] + esc+changeDateRx[2] + esc + esc + esc;
				query = "https://iphone.order-service.example/sdiphone?u="+Uri.encode(patName.getText().toString())+ "&s="+uniqueDeviceId+"&n="
						+nabp+"&d="+"b"+esc + rxSet + esc2+Uri.encode(note) + esc+ delM + "~";
			} else {
				// Normal case: the three fields are sent as typed, empty ones as empty slots, with
				// the first date marker after rx1.
				String rxSet = uniqueDeviceId + esc + Uri.encode(patName.getText().toString()) + esc 
						+ rx1.getText().toString() + rxDate + esc + rx2.getText().toString() + esc
						+rx3.getText().toString() + esc + esc + esc;
				query = "https://iphone.order-service.example/sdiphone?u="+Uri.encode(patName.getText().toString())+ "&s="+uniqueDeviceId+"&n="
						+nabp+"&d="+"b"+esc + rxSet + esc2+Uri.encode(note) + esc+ delM + "~";
	            
            }
			// Whitespace left in the raw Rx text or nabp is encoded here, each run of it becoming
			// one %20.
			String qString = query.replaceAll("\\s+", "%20");
			
            request.setURI(new URI(qString));
            HttpResponse response = client.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent()));

			// Only the first line of the reply is read; it carries one status per Rx, separated by
			// vertical bars.
			String result = in.readLine();
			in.close();
			return result;

		} finally {
			if (in != null) {
				try {
					in.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The client is shut down after every request, so each call builds a new client and
			// connection manager.
			client.getConnectionManager().shutdown();
		}
	}
    /**
     * Scan counterpart of executeHttpGet: sends the device id as both u and s, uses B as the d
     * prefix and carries the one scanned Rx followed by its date marker, with the pickup value
     * taken from dMeth.
     */
    public String executeHttpGetScan() throws Exception {
    	if(defPharm.isAltMail(dMeth))
    	{
    		note = dMeth.toUpperCase() + " " + note;
    	}
    	
		BufferedReader in = null;
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet();

			String rxDate = "%5E1";
			
			//CREATE RANDOM UUID
			uniqueDeviceId = UUID.randomUUID().toString();
			openDialog = false;
			String query;
			// Both branches build the same query except for the date marker after the scanned Rx.
			if(changeD)
			{
				rxDate = "%5E2";
				String rxSet = uniqueDeviceId + esc + scanRx + rxDate + esc;
				query = "https://iphone.order-service.example/sdiphone?u="+uniqueDeviceId+"&s="+uniqueDeviceId+"&n="
						+nabp+"&d="+"B"+esc + rxSet + esc2+Uri.encode(note) + esc+ defPharm.getPickupValue(dMeth) + "~"; 
			} else {
				String rxSet = uniqueDeviceId + esc + scanRx + rxDate + esc;
				query = "https://iphone.order-service.example/sdiphone?u="+uniqueDeviceId+"&s="+uniqueDeviceId+"&n="
						+nabp+"&d="+"B"+esc + rxSet + esc2+Uri.encode(note) + esc+ defPharm.getPickupValue(dMeth) + "~"; 
	            
            }
			String qString = query.replaceAll("\\s+", "%20");
			
            request.setURI(new URI(qString));
            HttpResponse response = client.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent()));

			String result = in.readLine();
			in.close();
			return result;

		} finally {
			if (in != null) {
				try {
					in.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			client.getConnectionManager().shutdown();
		}
	}
    
    /**
     * Requests refreshed data for the stored stores: n is the nabps text from pharmacyList, all
     * whitespace is removed rather than encoded, and the first reply line, either JSON or the text
     * no store found, is logged and returned.
     */
    public String executeHttpGetUpdate(String n) throws Exception {
		BufferedReader in = null;
		HttpClient client = new DefaultHttpClient();
		try {
			String q = "https://iphone.order-service.example/usiphone?n=" + n;
			Log.v("Pharmacy Update", q);
			HttpGet request = new HttpGet();
			String newQ = q.replaceAll("\\s+", "");
            request.setURI(new URI(newQ)); 
            HttpResponse response = client.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent()));

			String result = in.readLine();
			in.close();
			Log.v("Pharmacy Update", result);
			return result;

		} finally {
			if (in != null) {
				try {
					in.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Touching a field that shows a status text clears it and restores the normal background and
	 * the 45sp size so the user can type again. Returning false lets the field still handle the
	 * touch for focus and cursor.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId())
		{
			case R.id.patName:
				patName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
				break;
			case R.id.rx1:
				if(rx1.getText().toString().equals("Success!")||rx1.getText().toString().equals("Invalid Name/Rx")||rx1.getText().toString().equals("Already in Queue")||rx1.getText().toString().equals("No Refills Remain")||rx1.getText().toString().equals("Expired"))
				{
					rx1.setText("");
					if(isTablet)
					{
						rx1.setBackgroundResource(R.drawable.box_normaltab);
					} else {
						rx1.setBackgroundResource(R.drawable.box_normal2x);
					}
					rx1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
				}
				break;
			case R.id.rx2:
				if(rx2.getText().toString().equals("Success!")||rx2.getText().toString().equals("Invalid Name/Rx")||rx2.getText().toString().equals("Already in Queue")||rx2.getText().toString().equals("No Refills Remain")||rx2.getText().toString().equals("Expired"))
				{
					rx2.setText("");
					if(isTablet)
					{
						rx2.setBackgroundResource(R.drawable.box_normaltab);
					} else {
						rx2.setBackgroundResource(R.drawable.box_normal2x);
					}
					rx2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
				}
				break;
			case R.id.rx3:
				if(rx3.getText().toString().equals("Success!")||rx3.getText().toString().equals("Invalid Name/Rx")||rx3.getText().toString().equals("Already in Queue")||rx3.getText().toString().equals("No Refills Remain")||rx3.getText().toString().equals("Expired"))
				{
					rx3.setText("");
					if(isTablet)
					{
						rx3.setBackgroundResource(R.drawable.box_normaltab);
					} else {
						rx3.setBackgroundResource(R.drawable.box_normal2x);
					}
					rx3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Scales the patient name font by its length before each edit, so the size lags one edit
	 * behind. Up to 8 characters keeps 45sp; from 9 the size starts at 40 (setTextSize without a
	 * unit also uses sp) and each later threshold overrides it, e.g. 14 characters gives 40, then
	 * 35, then 30sp.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		if(patName.getText().length() <= 8)
		{
			patName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
		} else {
			patName.setTextSize(40);
			if(patName.getText().length() > 11)
			{
				patName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
			}
			if(patName.getText().length() > 13)
			{
				patName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			}
			if(patName.getText().length() > 15)
			{
				patName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			}
			
		}
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	/**
	 * Builds the managed dialogs by id. The activity caches each dialog after its first build, so
	 * ids 4, 8, 9 and 10, whose text depends on the last reply, are removed after use to be
	 * rebuilt next time, while the others are reused as first built.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {

		while(openDialog)
		{
			
		}
		// Without READ_PHONE_STATE the permission is requested with code 99 and no dialog is
		// built, so the requested dialog is not shown.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
		if(permissionCheck == PackageManager.PERMISSION_DENIED)
		{
			openDialog = true;
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_PHONE_STATE}, 99);
			openDialog = false;
		} else {
			switch (dialogId) {
	
			case 0: // PROGRESS DIALOG
				// The progress dialog is shown here as well as by showDialog; handler dismisses it
				// once the reply is processed.
				pDialog = new ProgressDialog(this);
				pDialog.setTitle("Sending Information");
				pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pDialog.setIcon(R.drawable.wifi);
				pDialog.setMessage("Sending The Refill Request To Your Pharmacy");
	
				pDialog.show();
				return pDialog;
	
			case 1: // UNABLE TO SEND RX DIALOG
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Sorry!!!");
				builder.setIcon(R.drawable.wifi);
				builder.setMessage("There Was An Error Connecting To Your Pharmacy.\n\nPlease Try Again In A Few Minutes.");
	
				builder.setCancelable(false);
				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Main.this.nDialog.dismiss();
							}
						});
				nDialog = builder.create();
				return nDialog;
	
			case 2: // UNABLE TO SEND RX DUE TO NO NETWORK CONNECTION
				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setTitle("Sorry!!!");
				builder2.setIcon(R.drawable.wifi);
				builder2.setMessage("You Are Not Connected To The Internet.");
	
				builder2.setCancelable(false);
				builder2.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Main.this.nDialog.dismiss();
							}
						});
				nDialog = builder2.create();
				return nDialog;
			case 3:
				AlertDialog.Builder builderNote = new AlertDialog.Builder(this);
				builderNote.setTitle("Notes");
				builderNote.setMessage("If You Have Any Notes For The Pharmacy, Add Them Below.");
	
				// The notes field belongs to the cached dialog, so it is cleared after each use to
				// start empty next time.
				final EditText notes = new EditText(this);
				builderNote.setView(notes);
	
				builderNote.setNegativeButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								note = notes.getText().toString();
								notes.setText("");
								// A typed order always starts as a normal-date send; a scan goes
								// through sendRx with changeD already set false in
								// onActivityResult.
								if(tType.equals("sendRx"))
								{
									changeD = false;
									sendRxs();
								} else if(tType.equals("sendScannedRx"))
								{
									sendRx();
								}	
							}
						});
				nDialog = builderNote.create();
				return nDialog;
			case 4:
				AlertDialog.Builder builderSuccess = new AlertDialog.Builder(this);
				builderSuccess.setTitle("Success!");
				builderSuccess.setIcon(R.drawable.wifi);
				String sMessage = "";
				// The pharmacy's custom confirmation text, if any, comes first, then each
				// successful Rx from successList, sNum entries in all.
				if(defPharm.customOrderConfirm.equals(""))
				{
					sMessage = "";
				} else {
					sMessage = "\n\n" + defPharm.customOrderConfirm;
				}
				for(int i = 0; i < sNum ; i++)
				{
					sMessage = sMessage + "\n\n" + successList[i];
				}
				builderSuccess.setMessage("Your refill request was successfully received by the pharmacy.  " + sMessage);
				builderSuccess.setCancelable(false);
				builderSuccess.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								removeDialog(4);
							}
						});
				nDialog = builderSuccess.create();
				return nDialog;
			case 5: // UNABLE TO VERIFY THE RX NUMBER
				AlertDialog.Builder builderRxErr = new AlertDialog.Builder(this);
				builderRxErr.setTitle("Sorry!");
				builderRxErr.setIcon(R.drawable.wifi);
				builderRxErr.setMessage("There was a problem verifying your Rx number.");
	
				builderRxErr.setCancelable(false);
				builderRxErr.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Main.this.nDialog.dismiss();
							}
						});
				nDialog = builderRxErr.create();
				return nDialog;
			case 6: // UNABLE TO SEND RX DUE TO NO NETWORK CONNECTION
				AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
				builder3.setTitle("Sorry!!!");
				builder3.setIcon(R.drawable.wifi);
				builder3.setMessage("You Are Not Connected To The Internet.");
	
				builder3.setCancelable(false);
				builder3.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Main.this.nDialog.dismiss();
							}
						});
				nDialog = builder3.create();
				return nDialog;
			case 7:
				AlertDialog.Builder builderPref = new AlertDialog.Builder(
						this);
				if(defPharm != null)
				{
					// set dialog message
					builderPref.setTitle("Please select");
					// The pickup methods are copied into an array in iteration order; the tapped
					// index picks dMeth, after which the notes dialog asks for a note and sends.
					ArrayList<String> al = new ArrayList<String>(defPharm.getPickupMethod());
					final CharSequence[] delMethods = new CharSequence[al.size()];
					for(int i = 0; i < al.size(); i++)
					{
						delMethods[i] = al.get(i);
					}
					builderPref.setItems(delMethods, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int item){
							dMeth = (String)delMethods[item];
							nDialog.dismiss();
							showDialog(3);
						}
					});
				} else {
					builderPref.setTitle("Sorry!");
					builderPref.setMessage("There was an error reading your pharmacy's information. Please click on the 'Preferences' icon and select 'Remove Preferences'. If you continue to get this message, you may need to uninstall and reinstall the application.");
					builderPref.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Main.this.nDialog.dismiss();
						}
					});
				}
	
				nDialog = builderPref.create();
				return nDialog;
			case 8:
				// Lists the queued Rxs. Yes resends with changeD set so they are filled today,
				// keeping tType for scans; No only shows the success dialog when something went
				// through.
				String msg = "The prescription(s) below are already queued to be filled on another date.\n\nWould you like them filled today?";
				if(tType.equals("sendScannedRx"))
				{
					msg = "The prescription is already queued to be filled on another date.\n\nWould you like it filled today?";
				}
				for(int i = 0; i < qNum ; i++)
				{
					msg = msg + "\n\n" + inQueRx[i];
				}
				AlertDialog.Builder builderQueue = new AlertDialog.Builder(this);
				builderQueue.setTitle("");
				builderQueue.setMessage(msg);
				builderQueue.setCancelable(false);
				builderQueue.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if(!tType.equals("sendScannedRx"))
								{
									tType = "sendRx";
								}
								// changeD also makes handler keep sNum and successList, so the
								// success dialog after the resend still lists the first round.
								changeD = true;
								// sendRxs also serves scans, because run picks the request by
								// tType.
								sendRxs();
								removeDialog(8);
							}
						});
				builderQueue.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								removeDialog(8);
								if(sNum > 0)
								{
									showDialog(4);
								}
							}
						});
				nDialog = builderQueue.create();
				return nDialog;
			case 9:
				// Expired and no-refill Rxs share this list, followed by the pharmacy's custom
				// text; Ok continues to the queued dialog if any Rx is queued, else to the success
				// dialog.
				String msgExp = "The prescription(s) below have expired or have no refills remaining.\n\n"+defPharm.customOrderExpire;
				
				for(int i = 0; i < expNum ; i++)
				{
					msgExp = msgExp + "\n\n" + expRx[i];
				}
				AlertDialog.Builder builderExp = new AlertDialog.Builder(this);
				builderExp.setTitle("");
				builderExp.setIcon(R.drawable.wifi);
				builderExp.setMessage(msgExp);
				builderExp.setCancelable(false);
				builderExp.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								removeDialog(9);
								if(qNum > 0)
								{
									showDialog(8);
								} else if(sNum > 0)
								{
									showDialog(4);
								} 
							}
						});
				nDialog = builderExp.create();
				return nDialog;
			case 10:
				String msg2 = "";
				// Single-scan result: no refills is tested first, so the message matches whichever
				// of noFillNum and expNum handler set to one.
				if(noFillNum > 0)
				{
					msg2 = "The prescription has no refills remaining.\n\n";
				} else if (expNum > 0) {
					msg2 = "The prescription has expired.\n\n";
				}
				
				msg2 = msg2+ defPharm.customOrderExpire;
				
				AlertDialog.Builder builderExp2 = new AlertDialog.Builder(this);
				builderExp2.setTitle("");
				builderExp2.setIcon(R.drawable.wifi);
				builderExp2.setMessage(msg2);
				builderExp2.setCancelable(false);
				builderExp2.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Clearing tType ends the scanned order.
								tType = "";
								removeDialog(10);
								 
							}
						});
				nDialog = builderExp2.create();
				return nDialog;
			}
			return null;
		}
		return null;
	}
	/**
	 * Worker body started by onResume, sendRxs and sendRx. The update job rereads pharms.xml, asks
	 * the server for the stored nabps and, unless the reply is no store found, replaces the file
	 * with the list built from the JSON, only logging failures; order jobs store the split reply
	 * in returnVals.
	 */
	@Override
	public void run() {
		// the daily update answers as message 1: by its end tType may be an order's
		int what = tType.equals("update") ? 1 : 0;
		if(tType.equals("update"))
		{
			File f = this.getFileStreamPath("pharms.xml");
			if(f.exists())
			{	
				pharmacyList pl = new pharmacyList(f);
				defPharm = pl.defPharm;
				nabps = pl.nabps;
				try{
					String nabpsString = executeHttpGetUpdate(nabps);
					if(!nabpsString.equals("no store found")) {
						Gson gson = new Gson();
						ArrayList<LinkedTreeMap<String, String>> nabpsList;
						try{
							// Convert the JSON string into a list
							nabpsList = gson.fromJson(nabpsString, ArrayList.class);
							pl = new pharmacyList(nabpsList, f);
							pl.saveXml(f);
						} catch (Exception ex) {
							Log.e("Pharmacy", "Problem with the GSON conversion", ex);
						}
					}
				} catch (Exception ex) {
					Log.e("Pharmacy Update", "Could not get data from the server", ex);
				}
			}
		} else if(tType.equals("sendRx")){
			String result = "";
			try {
				result = executeHttpGet();
			} catch (Exception e) {
				e.printStackTrace();
			}			
			// An exception or empty body leaves an empty string, whose split is one empty element.
			returnVals = (result == null ? "" : result).split("\\|");			
		} else if(tType.equals("sendScannedRx")){
			String result = "";
			try {
				result = executeHttpGetScan();
			} catch (Exception e) {
				e.printStackTrace();
			}			
			returnVals = (result == null ? "" : result).split("\\|");			
		}
		// returnVals is stored before this message is sent, so handler sees the complete reply.
		handler.sendEmptyMessage(what);
	}

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch views and dialogs.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if(msg.what == 1)
			{
				// tType is cleared only if it still says update, so an order started while the
				// refresh ran keeps its type.
				if(tType.equals("update"))
				{
					tType = "";
				}
			} else if (tType.equals("sendRx")){
				tType = "";
				// An empty reply means the request failed
				if(returnVals == null || returnVals.length <= 0 || returnVals[0].equals("**NODATA~~") || returnVals[0].equals("")) {
					pDialog.dismiss();
					showDialog(1);
				} else {
					// Counters and lists are rebuilt for every typed reply; sNum and successList
					// survive only a changeD resend, so earlier successes stay listed.
					expNum = 0;
					qNum = 0;
					noFillNum = 0;
					if(!changeD)
					{
						sNum = 0;
					}
					expRx = new String[3];
					noFills = new String[3];
					inQueRx = new String[3];
					inQueDate = new String[3];
					changeDateRx = new String[3];
					if(!changeD)
					{
						successList = new String[3];
					}
					// Each field takes its status from the matching slot: 1 is success, a leading
					// 2 means queued with the rest of the slot kept as the queue date, 3 expired,
					// 4 no refills and anything else invalid. Failed fields keep their Rx in
					// changeDateRx and switch to 30sp for the longer text.
					if(returnVals[0].equals("1") && rx1.getText().length() > 0)
					{
						successList[sNum++] = rx1.getText().toString();
						rx1.setText("Success!");
						
					} else if (rx1.getText().length() > 0 && !rx1.getText().toString().equals("Success!")) {
						rx1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
						changeDateRx[0] = rx1.getText().toString();
						if(returnVals[0].substring(0, 1).equals("2"))
						{
							inQueRx[qNum] = rx1.getText().toString();
							inQueDate[qNum] = returnVals[0].substring(1);
							qNum++;
							rx1.setText("Already in Queue");
						} else if(returnVals[0].substring(0, 1).equals("3"))
						{
							expRx[expNum] = rx1.getText().toString();
							expNum++;
							rx1.setText("Expired");
						} else if(returnVals[0].substring(0, 1).equals("4"))
						{
							expRx[expNum] = rx1.getText().toString();
							expNum++;
							rx1.setText("No Refills Remain");
						} else {
							if(isTablet)
							{
								rx1.setBackgroundResource(R.drawable.box_failtab);
							} else {
								rx1.setBackgroundResource(R.drawable.box_fail2x);
							}
							rx1.setText("Invalid Name/Rx");
						}	
					}
					// The same rules apply to the second slot with rx2, and below to the third
					// with rx3.
					if(returnVals[1].equals("1") && rx2.getText().length() > 0)
					{
						successList[sNum++] = rx2.getText().toString();
						rx2.setText("Success!");
					} else if (rx2.getText().length() > 0 && !rx2.getText().toString().equals("Success!")) {
						rx2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
						changeDateRx[1] = rx2.getText().toString();
						if(returnVals[1].substring(0, 1).equals("2"))
						{
							inQueRx[qNum] = rx2.getText().toString();
							inQueDate[qNum] = returnVals[1].substring(1);
							qNum++;
							rx2.setText("Already in Queue");
						} else if(returnVals[1].substring(0, 1).equals("3"))
						{
							expRx[expNum] = rx2.getText().toString();
							expNum++;
							rx2.setText("Expired");
						} else if(returnVals[1].substring(0, 1).equals("4"))
						{
							expRx[expNum] = rx2.getText().toString();
							expNum++;
							rx2.setText("No Refills Remain");
						} else {
							if(isTablet)
							{
								rx2.setBackgroundResource(R.drawable.box_failtab);
							} else {
								rx2.setBackgroundResource(R.drawable.box_fail2x);
							}
							rx2.setText("Invalid Name/Rx");
						}
					}
					if(returnVals[2].equals("1") && rx3.getText().length() > 0)
					{
						successList[sNum++] = rx3.getText().toString();
						rx3.setText("Success!");
					} else if (rx3.getText().length() > 0 && !rx3.getText().toString().equals("Success!")) {
						rx3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
						changeDateRx[2] = rx3.getText().toString();
						if(returnVals[2].substring(0, 1).equals("2"))
						{
							inQueRx[qNum] = rx3.getText().toString();
							inQueDate[qNum] = returnVals[2].substring(1);
							qNum++;
							rx3.setText("Already in Queue");
						}  else if(returnVals[2].substring(0, 1).equals("3"))
						{
							expRx[expNum] = rx3.getText().toString();
							expNum++;
							rx3.setText("Expired");
						} else if(returnVals[2].substring(0, 1).equals("4"))
						{
							expRx[expNum] = rx3.getText().toString();
							expNum++;
							rx3.setText("No Refills Remain");
						} else {
							if(isTablet)
							{
								rx3.setBackgroundResource(R.drawable.box_failtab);
							} else {
								rx3.setBackgroundResource(R.drawable.box_fail2x);
							}
							rx3.setText("Invalid Name/Rx");
						}
					}
					
					// Example: reply 1|4|0 with all three fields filled gives rx1 Success!, rx2 No
					// Refills Remain and rx3 Invalid Name/Rx, so expNum and sNum are 1; dialog 9
					// shows, and its Ok finds qNum 0 and opens dialog 4. On a changeD resend the
					// expiry dialog is skipped.
					if(expNum > 0 && !changeD)
					{
						showDialog(9);
					} else if(qNum > 0) 
					{
						showDialog(8);
					} else if(sNum > 0)
					{
						showDialog(4);
					}
					pDialog.dismiss();
				}
			} else if(tType.equals("sendScannedRx")){
				// A scanned reply is judged by its first slot only, with the same codes as typed
				// orders; the Rx fields are left alone and each outcome opens one dialog, with 5
				// for any unknown code.
				expRx = new String[3];
				noFills = new String[3];
				inQueRx = new String[3];
				inQueDate = new String[3];
				changeDateRx = new String[3];
				expNum = 0;
				noFillNum = 0;
				if (pDialog != null && pDialog.isShowing()){
					pDialog.dismiss();
				}
				if(returnVals[0].equals("1"))
				{
					tType = "";
					showDialog(4);
				} else if(returnVals[0].equals("3"))
				{
					expRx[0] = scanRx;
					expNum = 1;
					showDialog(10);
				} else if(returnVals[0].equals("4"))
				{
					noFills[0] = scanRx;
					noFillNum = 1;
					showDialog(10);
				} else if(returnVals[0].startsWith("2"))
				{
					inQueRx[0] = scanRx;
					inQueDate[0] = returnVals[0].substring(1);
					qNum = 1;
					showDialog(8);
				} else {
					showDialog(5);
				}
				
				
			}
		}
	};
	
	/**
	 * True when an active network exists and is connected or connecting; no active network gives
	 * false.
	 */
	private boolean isNetAvail() {
		ConnectivityManager connMan = (ConnectivityManager) 
				this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMan.getActiveNetworkInfo();
		if (activeInfo != null) {
			return activeInfo.isConnectedOrConnecting();
		}
		return false;
	}
	
	/**
	 * Starts the worker for the order type already in tType. With no pharmacy shown it opens the
	 * pharmacy list instead, and offline it shows dialog 6; otherwise the progress dialog is shown
	 * before the thread starts, so handler always has one to dismiss.
	 */
	private void sendRxs(){
		if(pName.getText().toString().equals(""))
    	{
			Intent intent = new Intent(this, pharmList.class);
    		intent.putExtra("chainKey", chainKey);
    		intent.putExtra("multistore", multiStore);
    		startActivity(intent);
    	} else {
			if(isNetAvail()) 
			{
				showDialog(0);
				new Thread(this).start();
			} else {
				showDialog(6);
			}
    	}
	}
	/**
	 * Same steps as sendRxs, used for the first send of a scanned Rx.
	 */
	private void sendRx(){
		if(pName.getText().toString().equals(""))
    	{
			Intent intent = new Intent(this, pharmList.class);
    		intent.putExtra("chainKey", chainKey);
    		intent.putExtra("multistore", multiStore);
    		startActivity(intent);
    	} else {
			if(isNetAvail()) 
			{
				showDialog(0);
				new Thread(this).start();
			} else {
				showDialog(6);
			}
    	}
	}
}
