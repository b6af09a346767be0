/*
 * Orders pharmacies by name using case-sensitive String compareTo.
 */
package net.belvotia.rx_2_go;

import java.util.Comparator;

public class comparer implements Comparator<pharmacy>{


	public int compare(pharmacy p0, pharmacy p1) {
		return p0.name.compareTo(p1.name);
	}

}
