/*
 * Keeps one dial prefix in a static field shared by the whole process; it stays null until
 * setDialprefix is called.
 */
package com.pelroza.models.authentication;

/*
 * Holds the currently selected Dial-Prefix
 */
public class CountryDialPrefix {

	public static String dialprefix = null;

	public static String getDialprefix() {
		return dialprefix;
	}

	public static void setDialprefix(String dialprefix) {
		CountryDialPrefix.dialprefix = dialprefix;
	}
	

}
