/*
 * Holds one pharmacy's details in public String fields, which are filled by reflection from a
 * key-value map, and works out the ways a prescription can reach the customer. The constructor
 * walks the defaults map, so only keys named there are copied. Each value goes through setField
 * and setParameters, which find the field by name and use the default when the value is missing,
 * empty or "~". buildPDM then turns the pickup, deliver and mail flags, or else the letters in
 * pdm, into the puMethods list, which the pickup lookups search by display text.
 */
package net.belvotia.rx_2_go;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class pharmacy implements Serializable {
	
	private static final long serialVersionUID = -4221303477261636421L;

	public String nabp, name, address, city, state, zip, phone, latitude, longitude, 
	hours1, hours2, hours3, web, webText, pdm, spouse, 
	children, customOrderConfirm, altMail, customOrderExpire; 
	
	public Boolean isDefault;
	
	/**
	 * Holds the default for each copied key, and its keys also decide which attributes
	 * pharmacyList writes. setParameters reads it while fields are being set, which works because
	 * field initializers run before the constructor body.
	 */
	public final HashMap<String, String> defaults = createMap("nabp","", "name", "","address","",
			"city","", "state","", "zip","", "phone","", "latitude","", "longitude","", "hours1","",
			"hours2","", "hours3","", "web","", "webText","", "pdm","pdm", "spouse","0", "children","0",
			"customOrderConfirm","", "customOrderExpire", "Please note that the pharmacy will have to contact your doctor to authorize additional refills and this may require extra time.",
			"altMail", "");


	public ArrayList<PickupMethod> puMethods;
	
	
	
	
	
	/**
	 * Keys outside defaults, such as isDefault or pickup, are not copied into fields, but buildPDM
	 * and the isDefault line still read them. A missing isDefault gives false, because
	 * Boolean.valueOf(null) is false.
	 */
	public pharmacy(Map<String, String> properties) {
		for ( Map.Entry<String, String> data: defaults.entrySet()){//sets the properties
			if(properties.containsKey(data.getKey())){
				setField(data.getKey(),properties.get(data.getKey()));
			}else{
				setField(data.getKey(),data.getValue());
			}
		}
		puMethods = buildPDM(properties);
		isDefault = Boolean.valueOf(properties.get("isDefault"));
	}
	
@SuppressLint("DefaultLocale")
private ArrayList<PickupMethod> buildPDM(Map<String, String> properties) {   
	
		//Assign default
		ArrayList<PickupMethod> defaultArray = new ArrayList<PickupMethod>();
		defaultArray.add(new PickupMethod("Pickup", "p"));
		defaultArray.add(new PickupMethod("Deliver", "d"));
		defaultArray.add(new PickupMethod("Mail", "m"));
		ArrayList<PickupMethod> array = new ArrayList<PickupMethod>();
		
		String[] keys = new String[3];
		keys[0] = "Pickup"; keys[1] = "Delivery"; keys[2] = "Mail";
		String[] flags = {"pickup", "deliver", "mail"};
		
		// pdm defaults to "pdm", so hasPDM is false only when the map gives pdm a false-like value
		// such as "0". If any of the three flag keys is present, even set to false, the flags are
		// used ahead of pdm.
		Boolean hasPDM = toBoolean("pdm"),
		hasDPM = (properties.containsKey("pickup") || properties.containsKey("deliver") || properties.containsKey("mail"));
		
		
		if (!hasPDM && !hasDPM){
			Log.e("Pharmacy", "No listed methods of delivery assigning default");
			return defaultArray;
		}
		
		if (hasDPM){
			for (int i = 0; i < keys.length; i++){
				if (properties.containsKey(flags[i]) && Boolean.valueOf(properties.get(flags[i]))){
					// The code is the lowercased first letter of the name: Pickup gives p,
					// Delivery d and Mail m. For example, pickup=true, deliver=false and no mail
					// key give just Pickup/p.
					array.add(new PickupMethod(keys[i], keys[i].substring(0,1).toLowerCase()));
				}
			}
		}else if(hasPDM){
			if(toBoolean("pdm")){
				//TODO May have to strip whitespace if the pdm contains spaces
				char [] pmChar = pdm.toCharArray();
				// Each character of pdm is matched against p, d and m, so "pm" gives Pickup/p then
				// Mail/m, in pdm's order. Other characters, spaces included, add nothing, and a
				// repeated letter adds a duplicate.
				for (char c: pmChar){
					for (String key: keys){
						String value = key.substring(0,1).toLowerCase();
						if(Character.toString(c).equals(value)){
							array.add(new PickupMethod(key,value));
						}
					}	
				}
			}else{
				Log.v("Pharmacy", "The pdm is listed as default");
				array=defaultArray;
			}
		}
		//Alternative mail options replace the plain mail option
		if(toBoolean("altMail")){
			
			// Iterator.remove is needed here, since removing from the list inside a for-each would
			// throw ConcurrentModificationException.
			Iterator<PickupMethod> items = array.iterator();
			while (items.hasNext()){//removes the mail options
				if(items.next().text.equals("Mail")){
					items.remove();
				}
			}
			
			// Names are separated by ^, so "Ship^Courier" adds Ship/m and Courier/m, both using
			// the mail code.
			for(String mail: altMail.split("\\^")){
				array.add(new PickupMethod(mail,"m"));
			}
		}
		// The list is empty when every flag was false or pdm had no known letter; in that case the
		// three defaults are returned.
		if (array.size() == 0){
			Log.e("Pharmacy", "The length of the pdm is 0");
			return defaultArray;
		}else{
		return array;
		}
	}
	
	public ArrayList<String> getPickupMethod(){
		
		ArrayList<String> spinnerArray = new ArrayList<String>();
		
		for(PickupMethod method: puMethods){
			spinnerArray.add(method.text);
		}
		return spinnerArray;
	}
	
	public Boolean isPickupKey(String key) {
		for (PickupMethod method: puMethods){
			if(method.text.equals(key)){
				return true;
			}
		}
		return false;
	}

	public String getPickupValue(String selectedKey) {
		for (PickupMethod method: puMethods){
			if(method.text.equals(selectedKey)){
				return method.value;
			}
		}
		return "N";
	}

	public Boolean isAltMail(String selectedKey){

		// An empty altMail splits into one empty string, so an empty selectedKey returns true.
		for (String mail: altMail.split("\\^")){
			if(mail.equals(selectedKey)){
				return true;
			}
		}
		return false;
	}
	
	public void setIsDefault(Boolean b){
		isDefault = b;
	}
	public Boolean toBoolean(String fieldName){
		String check = getField(fieldName);
		// "", "~", "0" and "false" in any case count as false, and any other text, such as "pdm",
		// counts as true. An unknown field name reads as "" and is therefore false.
		if(check.equals("") || check.equals("~") || check == null || check.equals("0") || check.toLowerCase().equals("false")){
			return false;
		}else{
			return true;
		}
	}
	/**
	 * Returns the field's toString. An unknown name gives "", and so does a null value, whose
	 * toString throws inside the try and is logged. The field's accessibility is put back after
	 * the read.
	 */
	public String getField(String field){
		List<Field> fields = getFields();
		String ret = "";
		for(Field item: fields){
			if(item.getName().equals(field)){
				boolean access = item.isAccessible();
				if(!access){
					item.setAccessible(true);
				}
				try {
					ret =  item.get(this).toString();
				} catch (Exception e) {
					Log.e("Pharmacy", "Could not get field name " + field, e);
					ret = "";
				}
				item.setAccessible(access);
			}
		}
		return ret;
	}
	
	public void setField(String key, String value) {
		HashMap<String, String > map = new HashMap<String, String>();
		map.put(key, value);
		try {
			setParameters(map);
		} catch (IllegalArgumentException e) {
			Log.e("Pharmacy",key + " is not a property in the pharmacy class", e);
		} catch (IllegalAccessException e) {
			Log.e("Pharmacy", "Do not have access to set these properties", e);
		}	
	}
	public void setField(HashMap<String, String > map) {
		try {
			setParameters(map);
		} catch (IllegalArgumentException e) {
			Log.e("Pharmacy", "Tried to set a property that does not exist in pharmacy", e);
		} catch (IllegalAccessException e) {
			Log.e("Pharmacy", "Do not have access to set these properties", e);
		}	
	}
	
	public class PickupMethod implements Serializable{

		public String text, value;

		public PickupMethod(String text, String value) {
			this.text = text;
			this.value = value;
		}
	}
	
	//Builds a map from alternating key and value arguments
	private HashMap<String, String> createMap(Object... params) {
		// Arguments must come in key, value pairs, and each pass takes two of them:
		// "a","1","b","2" gives {a=1, b=2}.
		HashMap<String, String> map = new HashMap<String, String>(params.length / 2);
		for (int i = 0; i < params.length; ) {
		    map.put(params[i++].toString(), params[i++].toString());
		}
		return map;
	}
	
	private List<Field> getFields(){
		return getFields(new ArrayList<Field>(), this.getClass());
	}
	
	private List<Field> getFields(List<Field> fields, Class<?> type) {
	    for (Field field : type.getDeclaredFields()) {
	        fields.add(field);
	    }
	    Class<?> superType = type.getSuperclass();
	    if (!superType.equals(Object.class)){
	        getFields(fields, superType);
	    }
	    return fields;
	}
	
	private void setParameters( Map<String, String> mapProperties) throws IllegalArgumentException, IllegalAccessException {
		
		List<Field> fields =  getFields();
		boolean access;
		String key, val;
		for ( Field field: fields ) {
			if(mapProperties.containsKey(field.getName())){
				access = field.isAccessible();
				if(!access){
					field.setAccessible(true);
				}
				key = field.getName();
				val = mapProperties.get(key);
				// A missing, empty or "~" value falls back to the key's default, and a key with no
				// default keeps its value as given. A field that is not a String rejects the value
				// with IllegalArgumentException, which setField logs.
				if (val == null || val.equals("") || val.equals("~")){
					if( defaults.containsKey(key)){
						val = defaults.get(key);
					}else{
						Log.e("Pharmacy", "Defaults does not have the key :" +  key);
					}
				}
				field.set(this, val);
				field.setAccessible(access);
			}
		}
	}
	
}
