/*
 * Shows the user's saved pharmacies from pharms.xml and finds nearby ones from the device location
 * or from a zip code turned into coordinates. Location updates are registered in onResume and
 * removed in onPause, and the latest position is kept in latitude and longitude. A background
 * thread (run) sends those coordinates, the saved search distance and chainKey as an HTTP GET
 * query and stores the one-line reply in the shared field line. An empty message to handler then
 * brings the work back to the UI thread, which either shows an error dialog or opens
 * PharmacyLookup with the parsed list. Dialogs are picked by number in onCreateDialog, and any
 * child activity that returns RESULT_OK makes this one finish with RESULT_OK too.
 */
package net.belvotia.rx_2_go;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class pharmList extends Activity implements 
View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, LocationListener, Runnable{
		
	/**
	 * Latest location fix or geocoded zip; a zero in either one means no location yet to the GPS
	 * button and the zip dialogs.
	 */
	double latitude = 0,longitude = 0;
	/**
	 * line is written by the worker thread in run and read by handler; sDist is the search
	 * distance read from preferences.
	 */
	String sDist, line = null;
	ListView lv;
	/**
	 * Spinner built for dialog 0 and dismissed by handler or showDiag4.
	 */
	ProgressDialog pDialog;
	/**
	 * Alert built most recently by onCreateDialog; the button listeners dismiss it.
	 */
	Dialog nDialog;
	String chainKey;
	/**
	 * Saved pharmacies in list order, so a row position indexes straight into it; always rebuilt
	 * together with adapter.
	 */
	pharmacy[] pharmArray;
	/**
	 * Favorite pharmacy, passed to PharmacyLookup with each search result.
	 */
	pharmacy defPharm;
	/**
	 * Row that was long-pressed, acted on by dialog 7.
	 */
	pharmacy selPharm;
	ListAdapter adapter;
	LocationManager lManager;
	/**
	 * isWaiting is true when the GPS button was pressed before any fix, so that onLocationChanged
	 * repeats the click.
	 */
	Boolean gpsEnabled, netLocEnabled, isWaiting;
	Boolean multiStore;
	/**
	 * Created anew in each onResume, because a cancelled Timer cannot take new tasks.
	 */
	Timer timer;
	/**
	 * Never assigned, so it keeps Java's default of 0 for both child activities.
	 */
	int requestCode;
	

	LayoutInflater mInflater = null;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
	    public void handleMessage(Message msg) {
			// Runs on the main thread after run posts its message. A reply containing DOCTYPE or
			// HTML is a web page rather than data, so it gets the site error dialog.
			if(line.contains("DOCTYPE") || line.contains("HTML")){
				showDialog(8);
			}else{
				// The server's exact text for an empty search area.
				if(line.equals("none in range")){
					showDialog(5);
				}else{
					Gson gson = new Gson();
					try{
						// The JSON array is parsed into a raw ArrayList and wrapped in
						// pharmacyList; any exception here or while starting the activity shows
						// dialog 8.
						pharmacyList plist = new pharmacyList(gson.fromJson(line,ArrayList.class));
						final Intent i = new Intent(getApplicationContext(),PharmacyLookup.class);
						i.putExtra("defPharm", defPharm);
						i.putExtra("multistore", multiStore);
						i.putExtra("pharmacies", plist);
						startActivityForResult(i, requestCode);
					}catch(Exception e){
						Log.e("Pharmacy", "Problem with the GSON conversion", e);
						showDialog(8);
					}
				}
			}
			// Done on every branch, so the spinner never stays up after a reply.
			isWaiting=false;
			pDialog.dismiss();
		} 
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reads the extras from the launching intent and wires the views. Location updates are
		// requested in onResume, not here.
		super.onCreate(savedInstanceState);
		isWaiting = false;
		setContentView(R.layout.pharmgrid);
		
		final Intent i = getIntent();
		chainKey = (String)i.getSerializableExtra("chainKey");
		multiStore = (Boolean)i.getSerializableExtra("multistore");
		
		ImageButton btngetPharmGPS = (ImageButton) findViewById(R.id.findByGPS);
		ImageButton btngetPharmZip = (ImageButton) findViewById(R.id.findByZip);
		
		btngetPharmGPS.setOnClickListener(this);
		btngetPharmZip.setOnClickListener(this);
		
		lv = (ListView)findViewById(android.R.id.list);
		lv.setDivider(null);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		
		lManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
	}
	
	protected void onResume(){
		super.onResume();
		isWaiting=false;
		timer = new Timer();
		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED){
			// Updates at most every 500 ms and every 1 m of movement, and only with fine-location
			// permission. A failure registering the network provider is only logged, and GPS
			// updates stay in place.
			lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 1, this);
			try{
				lManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 1, this);
				}catch(Exception ex){Log.v("PharmList", ex.toString());}
		}
		// Each provider starts as the device has it, if the app may use it; onProviderDisabled/onProviderEnabled keep them current
		gpsEnabled = permissionCheck == PackageManager.PERMISSION_GRANTED && lManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		netLocEnabled = permissionCheck == PackageManager.PERMISSION_GRANTED && lManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		File file = getFileStreamPath("pharms.xml");
		// If the file is absent, the list and pharmArray are left as they were.
		if(file.exists()){
			pharmacyList plist = new pharmacyList(file);
			defPharm = plist.defPharm;
			pharmArray = plist.pharmaciesToArray();
			adapter = new ListAdapter(getApplicationContext(), plist.getPharmacies());
			lv.setAdapter(adapter);
			
		}
	}
	
	protected void onPause(){
		super.onPause();
		// Cancelling the timer keeps a pending 20-second timeout from firing while the activity is
		// paused.
		lManager.removeUpdates(this);
		timer.cancel();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		// The shared options menu is reused, minus the pharmacy and login entries.
		menu.removeItem(R.id.pharm);
		menu.removeItem(R.id.login);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
        case R.id.pref:
            Intent i = new Intent(this, Preferences.class);
            i.putExtra("multistore", multiStore);
            startActivity(i);
            return true;
        default:
            return super.onOptionsItemSelected(item);
		}
	}

	public void onClick(View v) {
		// The GPS search needs a network and at least one location provider. With known
		// coordinates the request thread starts at once. Otherwise the spinner waits for a fix:
		// pressing with latitude 0 sets isWaiting, a fix after 5 s cancels the timer and calls
		// onClick again, and now the nonzero coordinates start the thread.
		switch (v.getId()) {
		
		case R.id.findByGPS:
			if(isNetAvail()){
				if(gpsEnabled || netLocEnabled){
					showDialog(0);
					if ((latitude != 0) && (longitude != 0)){
						Thread thread = new Thread(this);
			            thread.start();
					}else{
						// TimerTask runs on the timer's own thread, so it switches to the UI
						// thread before touching dialogs.
						timer.schedule(new TimerTask() {
						        public void run() {
						        	runOnUiThread(new Runnable() {
						        		public void run() {
						        			showDiag4();
						        		}
						        	});
						        }
						    }, 20000);
						isWaiting=true;
			        }
				}else{
					// Neither provider is usable, so the user is asked for a zip code instead.
					showDialog(3);
				}
			}else{
				showDialog(2);
			}
			break;
		case R.id.findByZip:
			if(isNetAvail()){
				// A zip search needs only a network connection, not a location provider.
				showDialog(6);
			}else{
				showDialog(2);
			}
			break;
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position maps directly into pharmArray because the adapter was built from the same
		// pharmacyList.
		pharmacy selectedPharm = pharmArray[position];
		
		final Intent i = new Intent(getApplicationContext(), PharmDetail.class);
		i.putExtra("pharmacy", selectedPharm);
		i.putExtra("multistore", multiStore);
    	startActivityForResult(i, requestCode);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Remembered for the action chosen in dialog 7.
		selPharm = pharmArray[position];
		showDialog(7);
		return true;
	}
	
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	public void onLocationChanged(Location location) {
		// Any fix cancels the pending timeout. The click is repeated only while waiting, and the
		// flag is cleared first so the repeated click cannot loop.
		timer.cancel();
		latitude=location.getLatitude();
        longitude=location.getLongitude();
        if(isWaiting){
        	isWaiting=false;
        	onClick(findViewById(R.id.findByGPS));
        }
		
	}

	public void onProviderDisabled(String provider) {
		// Keeps gpsEnabled and netLocEnabled current for the GPS button's check.
		if(provider.equals(LocationManager.GPS_PROVIDER)){
			gpsEnabled=false;
		}else if(provider.equals(LocationManager.NETWORK_PROVIDER)){
			netLocEnabled=false;
		}
	}

	public void onProviderEnabled(String provider) {
		if(provider.equals(LocationManager.GPS_PROVIDER)){
			gpsEnabled=true;
		}else if(provider.equals(LocationManager.NETWORK_PROVIDER)){
			netLocEnabled=true;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from either child activity is passed up, and this screen closes.
		if(resultCode == RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
	}
	public void run() {
		// Body of the worker thread. A failure leaves line empty, and the message is sent in every
		// case so handler dismisses the spinner.
		try {
			line = executeHttpGet();
			Log.v("Pharmacy", line);
		} catch (Exception e) {
			Log.e("Pharmacy", "run function", e);
			line = "";
		}
	    handler.sendEmptyMessage(0);
	}
	
	public String executeHttpGet() throws Exception {
		// The distance falls back to "25" when no preference is saved.
		SharedPreferences sPrefs = getSharedPreferences("distance",MODE_PRIVATE);
		sDist = sPrefs.getString("distance", "25");
		String url = "https://pharmacy-api.example/pharmlocateiphone?lat="+latitude;
		url+="&lon="+longitude;
		url+="&dist="+sDist;
		url+="&key="+chainKey;
		
		Log.v("Pharmacy Location", url);
		
		String line = "";
		BufferedReader in = null;
		HttpClient client = new DefaultHttpClient();
		try {
			
			HttpGet request = new HttpGet();
			// The URI constructor rejects spaces, so all whitespace is removed first; for example,
			// a key of "ab c" is sent as "abc".
			String URL = url.replaceAll("\\s+","");
			request.setURI(new URI(URL));
			HttpResponse response = client.execute(request);
			in = new BufferedReader
			(new InputStreamReader(response.getEntity().getContent()));
			// Only the first line of the response body is read.
			line = in.readLine();
			Log.v("Pharmacy Location", line);
			in.close();
		}catch (Exception e) {Log.e("Pharmacy Location", "Problem locating pharmacies", e);}
		finally {
			if(in != null) in.close();
			client.getConnectionManager().shutdown();
		}
		Log.v("Pharmacy",line);
		return line;
	}
	
	protected Dialog onCreateDialog(int id) {
		
		// The Activity calls this once per id and reuses the dialog on later showDialog calls.
		// Ids: 0 spinner, 2 no internet, 3 zip with no provider, 4 zip after timeout, 5 none
		// found, 6 zip search, 7 favorite or remove, 8 site error; any other id returns null.
		if(id == 0){
			pDialog = new ProgressDialog(this);
			pDialog.setTitle("Locating Pharmacies");
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setIcon(R.drawable.wifi);
			pDialog.setMessage("Getting Your Location " +"& " +
					"Retrieving Pharmacies In Your Area");
			pDialog.show();
			return pDialog;
		}else if(id == 2){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Sorry!!!");
			builder.setIcon(R.drawable.wifi);
			builder.setMessage("You Are Not Connected To The Internet.");
			builder.setCancelable(false);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                nDialog.dismiss();
		    }
		    });
		    nDialog = builder.create();
		    return nDialog;
		}else if(id == 3){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final Geocoder geocoder = new Geocoder(this);
			final EditText zip = new EditText(this);
			zip.setInputType(InputType.TYPE_CLASS_NUMBER);
			builder.setView(zip);
			builder.setMessage("I Need To Get Your Location.\n\nSearch By Zip Code?");
			builder.setCancelable(false);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	try{
		        		// At most one match is requested. Its coordinates replace the current
		        		// ones, and the request thread starts only if both are nonzero; a geocoder
		        		// exception shows dialog 8.
		        		List<Address> addrList = geocoder.getFromLocationName(zip.getText().toString(), 1);
		        		if ((addrList != null) && (!addrList.isEmpty())){
		        			Address address = addrList.get(0);
		        			latitude = address.getLatitude();
		        			longitude = address.getLongitude();
		        			showDialog(0);
		        			if ((latitude != 0) && (longitude != 0)){
		        				Thread thread = new Thread(pharmList.this);
					            thread.start();
		        			}
		        			
		        		}
		        	}catch(Exception ex){Log.e("Pharmacy", "Trying to get pharmacy from a zip", ex); showDialog(8);}
		        	
		        }
		    });
		    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	nDialog.dismiss();
			    }
			});
			nDialog = builder.create();
			return nDialog;
		}else if(id == 4){
			// Unlike dialogs 3 and 6, this one stays cancelable, so Back can close it.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final Geocoder geocoder = new Geocoder(this);
			final EditText zip = new EditText(this);
			zip.setInputType(InputType.TYPE_CLASS_NUMBER);
			builder.setView(zip);
			builder.setMessage("Your Location Could Not Be Determined.\n\nSearch By Zip Code?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	try{
		        		List<Address> addrList = geocoder.getFromLocationName(zip.getText().toString(), 1);
		        		if ((addrList != null) && (!addrList.isEmpty())){
		        			Address address = addrList.get(0);
		        			
		        			latitude = address.getLatitude();
		        			longitude = address.getLongitude();
		        			showDialog(0);
		        			if ((latitude != 0) && (longitude != 0)){
		        				Thread thread = new Thread(pharmList.this);
					            thread.start();
		        			}
		        		}
		        	}catch(Exception ex){Log.e("Pharmacy", "Trying to get pharmacy from a zip", ex); showDialog(8);}
		        	
		        }
		    });
		    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	nDialog.dismiss();
			    }
			});
			nDialog = builder.create();
			return nDialog;
		    
		}else if(id == 5){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Sorry!!!");
			builder.setIcon(R.drawable.wifi);
			builder.setMessage("No Pharmacies Were Found In Your Area.");
			builder.setCancelable(false);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                nDialog.dismiss();
		    }
		    });
		    nDialog = builder.create();
		    return nDialog;
		}else if(id == 6){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Uses the US locale, while dialogs 3 and 4 use the device's default locale.
			final Geocoder geocoder = new Geocoder(this,Locale.US);
			final EditText zip = new EditText(this);
			zip.setInputType(InputType.TYPE_CLASS_NUMBER);
			builder.setView(zip);
			builder.setMessage("Search By Zip Code");
			builder.setCancelable(false);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	Log.i("ContentValues", "onClick: "+zip.getText().toString());
		        	try{
		        		List<Address> addrList = geocoder.getFromLocationName(zip.getText().toString(), 1);
		        		if ((addrList != null) && (!addrList.isEmpty())){
		        			Address address = addrList.get(0);
		        			latitude = address.getLatitude();
		        			longitude = address.getLongitude();
		        			showDialog(0);
		        			if ((latitude != 0) && (longitude != 0)){
		        				Thread thread = new Thread(pharmList.this);
					            thread.start();
		        			}
		        		}
		        	}catch(Exception ex){Log.e("Pharmacy", "Trying to get pharmacy from a zip", ex); showDialog(8);}
		        }
		    });
		    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	nDialog.dismiss();
			    }
			});
			nDialog = builder.create();
			return nDialog;
		}else if(id == 7){
			final CharSequence[] items = {"Save As Favorite", "Remove From List"};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("What Do You Want To Do?");
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        // Reloads pharms.xml, applies the chosen change and saves it back. pharmArray
			        // and the adapter are then rebuilt together so row positions stay aligned; a
			        // favorite also becomes defPharm for the next lookup.
			        File file = getFileStreamPath("pharms.xml");
			        pharmacyList plist = new pharmacyList(file);
			        switch(item){
			        
		        	case 0:
		        		defPharm = selPharm;
		        		plist.setFavorite(selPharm);
		        		break;
		        	case 1:
		        		plist.remove(selPharm);
		        		break;
			        }
			        plist.saveXml(file);
			        pharmArray = plist.pharmaciesToArray();
					adapter = new ListAdapter(getApplicationContext(), plist.getPharmacies());
					lv.setAdapter(adapter);
			    }
			});
			nDialog = builder.create();
			return nDialog;
	    }else if(id == 8){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Sorry!!!");
			builder.setIcon(R.drawable.wifi);
			builder.setMessage("There was a problem connecting to the website.\n\nPlease ensure you are connected and try again.");
			builder.setCancelable(false);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                nDialog.dismiss();
		    }
		    });
		    nDialog = builder.create();
		    return nDialog;
		}
		return null;
    }

    private boolean isNetAvail() {
		// True only when an active network is connected or connecting; no active network gives
		// false.
		ConnectivityManager connMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = connMan.getActiveNetworkInfo();
        if (ni != null) {
        	return ni.isConnectedOrConnecting();
        } else {
        	return false;
        }
	}
    
    private void showDiag4(){
    	// Runs 20 seconds after a GPS search with no fix: stops updates, drops the spinner and
    	// offers a zip search.
    	lManager.removeUpdates(this);
    	pDialog.dismiss();
    	showDialog(4);
    }

}
