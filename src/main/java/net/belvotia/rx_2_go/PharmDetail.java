/*
 * Shows one pharmacy passed in the launching intent as a serializable extra: its name, address,
 * phone, hours and web fields. It also lets the user save that pharmacy as favorite, or remove it
 * from the list kept in the app-private file pharms.xml. A button click loads that file into a
 * pharmacyList, changes it, writes it back, sets the result for the caller and closes. Touching
 * the phone number opens a confirm dialog that places a call, and touching the web text opens a
 * browser.
 */
package net.belvotia.rx_2_go;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class PharmDetail extends Activity implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Pharmacy read from the "pharmacy" extra in onCreate; onClick and onTouch use it later.
	 */
	pharmacy pharm;
	/**
	 * Read from the "multistore" extra; null is treated as true, and false hides the save and
	 * remove buttons.
	 */
	Boolean multistore;
	ImageButton saveB, removeB;
	TextView pPhone;
	/**
	 * Call confirmation dialog, kept so its button handlers can dismiss it.
	 */
	Dialog nDialog;
	    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.pharm_detail);
        Intent i = this.getIntent();
        pharm =(pharmacy)i.getSerializableExtra("pharmacy");
        multistore =(Boolean)i.getSerializableExtra("multistore");
        
        TextView pName = (TextView)findViewById(R.id.pName);
        TextView pAddress = (TextView)findViewById(R.id.pAddress);
        pPhone = (TextView)findViewById(R.id.pPhone);
        pPhone.setOnTouchListener(this);
        TextView pHours = (TextView)findViewById(R.id.pHours);
        TextView pWeb = (TextView)findViewById(R.id.pWeb);        
        saveB = (ImageButton) findViewById(R.id.saveAsFavButton);  
    	saveB.setOnClickListener(this);
    	removeB = (ImageButton)findViewById(R.id.remFListButton);
    	removeB.setOnClickListener(this);
    	
    	pName.setText(pharm.name);
        pAddress.setText(pharm.address+"\r\n"+pharm.city+", "+pharm.state+" "+pharm.zip);
        pPhone.setText(pharm.phone);
        // Hours start empty, so each appended hours value begins on its own line.
        pHours.setText("");
        if(!pharm.hours1.equals(null)){
            pHours.setText(pHours.getText()+"\r\n"+pharm.hours1);
        }
        if(!pharm.hours2.equals(null)){
        	pHours.setText(pHours.getText()+"\r\n"+pharm.hours2);
        }
        if(!pharm.hours3.equals(null)){
        	pHours.setText(pHours.getText()+"\r\n"+pharm.hours3);
        }
        // Display text wins over the raw address; a value of one character or less counts as
        // absent, and only a shown value gets the touch listener that opens the browser.
        if(pharm.webText.length()>1){
            pWeb.setText(pharm.webText);
            pWeb.setOnTouchListener(this);
        }else{
            if(pharm.web.length()>1){
            	pWeb.setText(pharm.web);
            	pWeb.setOnTouchListener(this);
            }else{
            	pWeb.setText("");
            }
        }
        if(multistore == null){
        	multistore = true;
        }
        if(!multistore){
	  		saveB.setVisibility(View.GONE);
	  		removeB.setVisibility(View.GONE);
        }        
    }
    
    public void onClick(View v){
    	// When the saved list exists it is loaded, changed according to the pressed button and
    	// written back before closing.
    	File xmlFile = getFileStreamPath("pharms.xml");
    	if(xmlFile.exists()){
    		pharmacyList pl = new pharmacyList(xmlFile);
    		switch (v.getId()) {
            	case R.id.saveAsFavButton: {
            		pl.setFavorite(pharm);
                	// RESULT_OK tells the caller a favorite was set; PharmacyLookup closes itself
                	// when it receives it.
                	setResult(RESULT_OK);
            		break;
            	}
            	case R.id.remFListButton: {
            		pl.remove(pharm);
            		setResult(RESULT_CANCELED);
            		break;
            	}
    		}
    		pl.saveXml(xmlFile);
    	}else{
    		// Remove with no file writes nothing and sets no result, but finish still runs.
    		if(v.getId() != R.id.remFListButton){
    			// no saved list yet: start one with this pharmacy as the favorite
	    		pharm.setIsDefault(true);
	    		pharmacyList pl = new pharmacyList(pharm);
            	setResult(RESULT_OK);
	    		pl.saveXml(xmlFile);    			
    		}
    	}
    		
    	finish();
    }
    
    public boolean onTouch(View v, MotionEvent event) {
		// Every touch event is consumed, but action is taken only on finger lift, so one tap
		// triggers one action.
		if(event.getAction() != MotionEvent.ACTION_UP){
			return true;
		}
		switch (v.getId()) {
	    	case R.id.pPhone: {
	    		showDialog(0);
	    		break;
	        }
	    	case R.id.pWeb: {
	        	Uri webURL;
	        	if(pharm.web.startsWith("http://") || pharm.web.startsWith("https://")){
	        		webURL = Uri.parse(pharm.web);
	        	}else{
	        		webURL = Uri.parse("http://"+pharm.web);
	        	}
	        	
		        startActivity(new Intent(Intent.ACTION_VIEW, webURL));
	        	break;
	        }
		}
		return true;
	}

	
	/**
	 * Only id 0, the call confirmation, is built; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {		
		Dialog dialog = null;		
		if(id == 0){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);			
			builder.setTitle("Call the pharmacy?");
			builder.setCancelable(true);
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {	
        			nDialog.dismiss();	
        		}
        	});	  
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {	
        			nDialog.dismiss();
        			try{
            	    	// Dials the number as currently shown in the phone field; any exception
            	    	// while starting the call shows a toast instead.
            	    	Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"  + pPhone.getText().toString()));
            	    	startActivity(callIntent);
            	    }catch(Exception ex){
            	    	Toast.makeText(PharmDetail.this, "The call could not be placed.", Toast.LENGTH_LONG).show();
            	    }
        		}
        	});
			
			nDialog = builder.create();			
			dialog = nDialog;
		}	
		return dialog;		
	}    
}
