/*
 * Keeps a list of pharmacy objects and tracks one default pharmacy in defPharm. The list comes
 * from parsed JSON maps, from an XML file written by saveXml, or from both. saveXml and
 * getPharmaciesFromFile round-trip each pharmacy as attributes named by its defaults keys plus
 * isDefault. After loading, the list is sorted with comparer and setDefaultPharmacy chooses
 * defPharm.
 */
package net.belvotia.rx_2_go;

import android.util.Log;
import android.util.Xml;

import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class pharmacyList implements Serializable {
	
	private static final long serialVersionUID = 114005194503380281L;

	private  ArrayList<pharmacy> pharmacies = new ArrayList<pharmacy>();
	public  pharmacy defPharm;
	/**
	 * Holds the nabp codes read from the file, each followed by ~, as in "123~456~"; only
	 * getPharmaciesFromFile appends to it.
	 */
	public  String nabps = "";
	
	public pharmacyList(ArrayList<LinkedTreeMap<String, String>> pharmaciesList) {
		pharmacies = new ArrayList<pharmacy>();
		for(LinkedTreeMap<String, String> map: pharmaciesList){
			// Maps with one entry or none are skipped.
			if (map.size() > 1){
			pharmacies.add(new pharmacy(map));	
			}
		}
		Collections.sort(pharmacies, new comparer());
		setDefaultPharmacy();
	}
	
	/**
	 * The file is read first only to find the saved default. Its pharmacies are then dropped, and
	 * the default flag is copied by nabp onto the matching new pharmacy.
	 */
	public pharmacyList(ArrayList<LinkedTreeMap<String, String>> pharmaciesList, File xmlPharmacyFile) {
		getPharmaciesFromFile(xmlPharmacyFile);
		pharmacies = new ArrayList<pharmacy>();
		for(LinkedTreeMap<String, String> map: pharmaciesList){
			
			if (map.size() > 1){
				pharmacy newPharm = new pharmacy(map);
				if(defPharm != null && newPharm.getField("nabp").equals(defPharm.getField("nabp"))){
					newPharm.setIsDefault(defPharm.isDefault);
				}
			pharmacies.add(newPharm);	
			}
		}
		Collections.sort(pharmacies, new comparer());
		// defPharm still holds the file's pharmacy: pick the default from the new list
		defPharm = null;
		setDefaultPharmacy();
	}
	
	
	public pharmacyList(File xmlPharmacyFile){
		getPharmaciesFromFile(xmlPharmacyFile);
	}
	
	/**
	 * The one pharmacy becomes defPharm whether or not it is flagged default, since it is also the
	 * last in the list.
	 */
	public pharmacyList(pharmacy pharm) {
		pharmacies.add(pharm);
		setDefaultPharmacy();
	}

	/**
	 * Writes a <pharmacies> element with one <pharmacy> per entry, carrying an attribute for each
	 * defaults key, in the map's iteration order, plus isDefault. Errors are logged, not thrown.
	 */
	public void saveXml(File xmlFile){
		
		OutputStream fos = null;
		try {
			fos = new FileOutputStream(xmlFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();

			Log.e("Pharmacy", "Failed to get a write stream for the pharmacy file", e);
		}
		
		try {
			XmlSerializer serializer = Xml.newSerializer();
			
			serializer.setOutput(fos, "UTF-8");
			serializer.startDocument(null, true);			
			serializer.startTag(null, "pharmacies");
			
			for(pharmacy pharm: pharmacies){
				
				serializer.startTag(null, "pharmacy");	

				for(String key: pharm.defaults.keySet()){
					
					serializer.attribute(null, key, pharm.getField(key));
				}
				
				serializer.attribute(null, "isDefault", String.valueOf(pharm.isDefault));
				
				serializer.endTag(null, "pharmacy");
			}
			
			serializer.endTag(null, "pharmacies");
			serializer.endDocument();
			serializer.flush();
			fos.close();
			
		} catch (Exception e) {
			Log.e("Pharmacy", "There was an error while writing a pharmacy", e );
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.e("Pharmacy", "Could not close the pharmacy file", e);
				}
			}
		}
	}
	
	/**
	 * A missing file leaves the list and defPharm unchanged. A parse failure is logged, and
	 * anything read before it is still sorted and used.
	 */
	private void getPharmaciesFromFile(File xmlPharmacyFile) {
		
		if ( xmlPharmacyFile.exists() ){
			try {
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
				Document document = documentBuilder.parse(xmlPharmacyFile);
				
				// In files written by saveXml, the first child is the <pharmacies> root;
				// whitespace text nodes between its children fail the element check below.
				NodeList nodes = document.getFirstChild().getChildNodes();
				Node node;
				pharmacy store;
				for( int count = 0; count < nodes.getLength(); count++){
					
					node = nodes.item(count);
					if ( node.getNodeType() == Node.ELEMENT_NODE ){
						store = new pharmacy(getXMLAttributes(node.getAttributes()));
						nabps = nabps + store.getField("nabp") + "~";
						pharmacies.add(store);
					}
				}
				
			} catch (Exception e) {
				Log.e("Pharmacy", "Could not read the pharmacy file", e);
			} 
			Collections.sort(pharmacies, new comparer());
			setDefaultPharmacy();
		}
	}

	private HashMap<String, String> getXMLAttributes(NamedNodeMap attrs) {
		HashMap<String,String> attributes = new HashMap<String,String>();
		Node currItem;
		
		for( int count = 0; count < attrs.getLength(); count++){
			
			currItem = attrs.item(count);
			attributes.put(currItem.getNodeName(), currItem.getNodeValue());
		}
		return attributes;
	}

	private String getString(NamedNodeMap namedNodeMap, String prop ){
		try{
			return namedNodeMap.getNamedItem(prop).getNodeValue();
		}catch(NullPointerException ex){
			return "";
		}
	}

	private void setDefaultPharmacy() {
		//Uses the pharmacy marked as default
		for(pharmacy pharm:  pharmacies){
			// The loop does not stop at a match, so if several pharmacies are flagged, the last
			// one wins.
			if (pharm.isDefault){
				defPharm = pharm;
			}
		}//If there is no default set the last pharmacy the default;
		// This runs only when defPharm is still null, so a default chosen earlier is kept.
		if (defPharm == null && pharmacies.size() > 0){
			defPharm = pharmacies.get(pharmacies.size() - 1);
		}
	}
	
	public ArrayList<pharmacy> getPharmacies(){
		return pharmacies;
	}
	
	public pharmacy[] pharmaciesToArray(){
		pharmacy[] pm = new pharmacy[pharmacies.size()];
		int i = 0;
		for (pharmacy pp: pharmacies){
			pm[i] = pp;
			i++;
		}
		return pm;
	}

	/**
	 * Matches by nabp, flags that pharmacy as default and clears the flag on all the others. A
	 * pharmacy not yet in the list is appended at the end and the list is not sorted again.
	 */
	public void setFavorite(pharmacy pharm) {
		Boolean found = false;
		for(pharmacy pm: pharmacies){
			if(pm.getField("nabp").equals(pharm.getField("nabp"))){
				pm.isDefault = true;
				defPharm = pm;
				found = true;
			}else{
				pm.isDefault = false;
			}
		}
		//Adds the pharmacy as the default if it is not in the list yet
		if (!found){
			pharm.isDefault = true;
			defPharm = pharm;
			pharmacies.add(pharm);
		}
	}

	public void remove(pharmacy pharm) {
		for(pharmacy pm: pharmacies){
			if(pm.getField("nabp").equals(pharm.getField("nabp"))){
				// The break is required, because continuing a for-each after removing from the
				// list would throw ConcurrentModificationException. Only the first nabp match is
				// removed, and defPharm is left as it was.
				pharmacies.remove(pm);
				break;
			}
		}
	}

}
