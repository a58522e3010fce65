/*
 * Holds one country entry for dial-code selection: name, ISO code, dial prefix and an int flag.
 * The string fields start as empty strings, so their getters return "" rather than null until a
 * setter runs.
 */
package com.pelroza.models.authentication;

//This is a helper class to assign a name,iso to Country Code
public class CountryCodeModel {

	public String mCountryName = "";
	public String mCountryIso = "";
	public String mDialPrefix = "";
	public int mflag;

	public String getmCountryName() {
		return mCountryName;
	}

	public void setmCountryName(String countryName) {
		this.mCountryName = countryName;
	}

	public String getmCountryIso() {
		return mCountryIso;
	}

	public void setmCountryIso(String countryIso) {
		this.mCountryIso = countryIso;
	}

	public String getmDialPrefix() {
		return mDialPrefix;
	}

	public void setmDialPrefix(String dialPrefix) {
		this.mDialPrefix = dialPrefix;
	}

	public int getMflag() {
		return mflag;
	}

	public void setMflag(int flag) {
		this.mflag = flag;
	}

}
