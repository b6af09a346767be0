/*
 * Displays a patient summary from two intent extras: a pharmacy object for name and phone, and a
 * String array whose fixed positions hold patient, fax, insurance, allergy, medication and doc
 * data. The list-type entries are tilde-separated strings. Each is split, trimmed and rebuilt as
 * bulleted or indented lines before going into its TextView. Entries from index 10 on are optional
 * and shown only when the array is long enough.
 */
package net.belvotia.rx_2_go;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class PocketProfile extends Activity {
    pharmacy pharm;
    /**
     * Positions 0 to 9 are read without a length check, so the array must hold at least ten
     * entries; 10 to 13 are optional.
     */
    String[] patInfo;
    TextView ppPatient, ppPharmName, ppPharmFax, ppPharmPhone, ppInsName, ppInsBIN, ppInsPCN, ppInsGroup, ppInsID, ppAllergies, ppMeds, ppDocs, ppICD, ppPPhone, ppCPhone, ppDOB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pocketprofile);
        ppPatient = (TextView) findViewById(R.id.ppPatient);
        ppPharmName = (TextView) findViewById(R.id.ppPharmName);
        ppPharmPhone = (TextView) findViewById(R.id.ppPharmPhone);
        ppPharmFax = (TextView) findViewById(R.id.ppPharmFax);
        ppInsName = (TextView) findViewById(R.id.ppInsName);
        ppInsBIN = (TextView) findViewById(R.id.ppInsBIN);
        ppInsPCN = (TextView) findViewById(R.id.ppInsPCN);
        ppInsGroup = (TextView) findViewById(R.id.ppInsGroup);
        ppInsID = (TextView) findViewById(R.id.ppInsID);
        ppICD = (TextView) findViewById(R.id.ppICD);
        ppMeds = (TextView) findViewById(R.id.ppMeds);
        ppAllergies = (TextView) findViewById(R.id.ppAllergies);
        ppDocs = (TextView) findViewById(R.id.ppDocs);
        ppPPhone = (TextView) findViewById(R.id.ppPPhone);
        ppCPhone = (TextView) findViewById(R.id.ppCPhone);
        ppDOB = (TextView) findViewById(R.id.ppDOB);
        
        Intent i = this.getIntent();
        
        pharm = (pharmacy)i.getExtras().get("pharm");
        patInfo = (String[])i.getExtras().get("patInfo");
        ppPatient.setText(patInfo[0].trim());
        ppPharmFax.setText("Fax: "+patInfo[1].trim());
        ppInsName.setText(patInfo[2].trim());
        ppInsBIN.setText("BIN: "+patInfo[3].trim());
        ppInsPCN.setText("PCN: "+patInfo[4].trim());
        ppInsGroup.setText("Group: "+patInfo[5].trim());
        ppInsID.setText("ID: "+patInfo[6].trim());
        
        // Empty pieces between tildes are skipped; each kept piece becomes a "- " bullet line.
        String[] aller = patInfo[7].split("\\~");
        String lAllers = "";
        for(int j = 0; j<aller.length; j++){
        	if(aller[j].length()>0){
        		lAllers += "- "+aller[j].trim()+"\n";
        	}
        }
        // Drops the final newline, while the empty case is left as is so subSequence gets no
        // negative end.
        ppAllergies.setText(lAllers.length()>0?(String)lAllers.subSequence(0, lAllers.length()-1):lAllers);
        
        String[] med = patInfo[8].split("\\~");
        String lMeds = "";
        String[] line;
        for(int j = 0; j<med.length; j++){
        	// Each medication is "first;second", e.g. "A;B" becomes "A", then "B" on an indented
        	// line; pieces without a semicolon are dropped.
        	line = med[j].split(";");
            
        	if(line.length > 1){
        		lMeds += line[0].trim()+"\n\t"+line[1].trim()+"\n";
        	}
        }
        ppMeds.setText(lMeds.length()>0?(String)lMeds.subSequence(0, lMeds.length()-1):lMeds);
        
        String[] doc = patInfo[9].split("\\~");
        String lDocs = "";
        for(int j = 0; j<doc.length; j++){
        	// Each doc entry is comma-separated: three or more parts give "- a, b" with c on an
        	// indented line, two give just "- a, b", and fewer are dropped.
        	line = doc[j].split("\\,");
            if(line.length > 2){
            	lDocs += "- "+line[0].trim()+", "+line[1].trim()+"\n\t"+line[2].trim()+"\n";
            }else{
            	if(line.length > 1){
            		lDocs += "- "+line[0].trim()+", "+line[1].trim()+"\n";
            	}
            }
        	
        }
        ppDocs.setText(lDocs.length()>0?(String)lDocs.subSequence(0, lDocs.length()-1):lDocs);
        
        if(patInfo.length > 10){
        	String[] icdCodes = patInfo[10].split("\\~");
        	String lIcd = "";
        	
        	// Here no empty pieces are filtered, so each split piece gets a bullet.
        	for(String icd : icdCodes){
        		lIcd += "- "+icd.trim()+"\n";
        	}
        	
        	ppICD.setText(lIcd.length()>0?(String)lIcd.subSequence(0, lIcd.length()-1):lIcd);
        }
        
        if(patInfo.length > 11){
        	ppPPhone.setText("Pat Phone: "+patInfo[11]);
        }
        
        if(patInfo.length > 12){
        	ppCPhone.setText("Cell Phone: "+patInfo[12]);
        }
        
        if(patInfo.length > 13){
        	// One trailing tilde is removed from the date of birth before display.
        	if (patInfo[13].endsWith("~")){
        		patInfo[13] = patInfo[13].substring(0, patInfo[13].length()-1);
        	}
        	ppDOB.setText("DOB: "+patInfo[13]);
        }
        
        ppPharmName.setText(pharm.name);
        ppPharmPhone.setText("Phone: "+pharm.phone);
    }
}
