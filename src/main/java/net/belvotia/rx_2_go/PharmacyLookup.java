/*
 * Lists the pharmacies passed in the intent as a pharmacyList extra, and copies the default flag
 * from the optional defPharm extra onto the entry with the same nabp. Tapping a row opens
 * PharmDetail for that pharmacy. If PharmDetail returns RESULT_OK, this activity also returns
 * RESULT_OK and closes. A long press asks whether to save the pressed pharmacy as favorite in
 * pharms.xml, rewriting the file when present or starting it otherwise. pharmArray keeps the list
 * order, so row positions index straight into it.
 */
package net.belvotia.rx_2_go;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class PharmacyLookup  extends FragmentActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	ListView lv;
	/**
	 * defPharm is the optional current favorite from the intent; selPharm holds the long-pressed
	 * pharmacy until the dialog's Yes handler uses it.
	 */
	pharmacy defPharm, selPharm;
	Dialog nDialog;
	int requestCode, maxLon, minLon, maxLat, minLat;
	String inData;
	pharmacy[] pharmArray;
	Boolean multistore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pharmacy_lookup);
		
		// Get the extras from the intent
		Intent thisInt = getIntent();
		multistore =(Boolean)thisInt.getSerializableExtra("multistore");
		
		// defPharm may be absent, which the loop checks before comparing nabp values.
		defPharm = (pharmacy) thisInt.getExtras().get("defPharm");
		pharmacyList pl = (pharmacyList) thisInt.getExtras().get("pharmacies");

		ArrayList<pharmacy> pharms = pl.getPharmacies();
		pharmacy pharm;
		LatLng[] pPoints = new LatLng[pharms.size()];
		pharmArray = new pharmacy[pharms.size()];
		Iterator<pharmacy> pItr = pharms.iterator();
		int i = 0;
		while(pItr.hasNext()){
			pharm = pItr.next();
			// Matching is by nabp, so the list entry shows the same default state as the passed
			// favorite.
			if(defPharm != null && pharm.nabp.equals(defPharm.nabp)){
				pharm.setIsDefault(defPharm.isDefault);
			}
			pPoints[i] = new LatLng((int)(new Double(pharm.latitude)*1E6),
					  (int)(new Double(pharm.longitude)*1E6));
			
			pharmArray[i] = pharm;
			i++;
		}
		lv = (ListView) findViewById(R.id.pLookupList);
				
		lv.setDivider(null);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		
		int maxLatitude = Integer.MIN_VALUE;
		int minLatitude = Integer.MAX_VALUE;
		int maxLongitude = Integer.MIN_VALUE;
		int minLongitude = Integer.MAX_VALUE;
		
		for(LatLng pLoc : pPoints){
			int lat = (int)pLoc.latitude;
			int lon = (int)pLoc.longitude;
			
			maxLatitude = Math.max(lat, maxLatitude);
			minLatitude = Math.min(lat, minLatitude);
			
			maxLongitude = Math.max(lon, maxLongitude);
			minLongitude = Math.min(lon, minLongitude);
		}
		
		// The adapter gets a new ArrayList in the same order as pharmArray, so click positions map
		// back to the right pharmacy.
		final ArrayList<pharmacy> pAList = new ArrayList<pharmacy>(Arrays.asList(pharmArray));
		
		ListAdapter adapter = new ListAdapter(getApplicationContext(), pAList);
		
		// Assigning ListAdapter To ListView
		lv.setAdapter(adapter); 
	}
	
	protected void onResume() {
		super.onResume();
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		pharmacy pharm = pharmArray[position];
		Intent pInt = new Intent(getApplicationContext(), PharmDetail.class);
		pInt.putExtra("pharmacy", pharm);
		pInt.putExtra("multistore", multistore);
		
		// The outcome comes back through onActivityResult below.
		this.startActivityForResult(pInt, requestCode);
		
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only RESULT_OK, which PharmDetail sends after saving a favorite, closes this list too;
	    // any other result keeps it open.
	    if(resultCode == RESULT_OK){
	    	setResult(RESULT_OK);
	    	finish();
	    }
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		selPharm = pharmArray[position];
		showDialog(0);
		
		// Returning true consumes the long press so the normal item click does not also fire.
		return true;
	}
	
	/**
	 * Only one dialog is used here, so the id is not checked.
	 */
	protected Dialog onCreateDialog(int id) {
		CharSequence message = "Save As Favorite?";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {	
		        	   pharmacyList pl;
			           File xmlFile = getFileStreamPath("pharms.xml");
			    	   if(xmlFile.exists()){
			    		   try{
				    		   pl = new pharmacyList(xmlFile);			    		   
					    	   pl.pharmaciesToArray();
					    	   pl.setFavorite(selPharm);
					    	   pl.saveXml(xmlFile);
			    		   }catch (Exception e){
			    			   Log.e("Pharmacy Lookup", "Could not set the pharmacy to favorite and write it", e);
			    		   }
			    	   }else{
			    		   // With no saved file, a new list is started from just this pharmacy,
			    		   // flagged as default.
			    		   selPharm.setIsDefault(true);
			    		   pl = new pharmacyList(selPharm);
			    		   pl.saveXml(xmlFile);
			    	   }
						   
		        	   // No result is set, so the caller receives the default RESULT_CANCELED.
		        	   finish();
		           }
		       })
		    .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                nDialog.dismiss();
		           }
		       });
		nDialog = builder.create();
		return nDialog;
	}
	
}
