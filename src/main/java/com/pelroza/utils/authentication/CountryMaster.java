/*
 * Builds, once per process, a name-sorted list of every region the phone-number library supports,
 * with its display name and digit-only dial prefix. It copies that list into the country_code
 * table whenever the table is found empty. getInstance runs the copy on every call, but after the
 * first successful fill the copy returns at once.
 */
package com.pelroza.utils.authentication;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.authentication.CountryCodeModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The countries the sign-up's dial-code picker lists, sorted by name: libphonenumber gives the
 * regions and their dial prefixes (digits only, the picker adds the "+"), Locale the names.
 * There is no flag art, so each flag id stays 0 (no background). It also fills the table
 * country_code (code = ISO region, dial_code = "+" and prefix), from which the sign-in and sign-up
 * screens pre-fill the dial code of the network's country, when that table is empty.
 */
public class CountryMaster {

    private static CountryMaster instance;

    private final ArrayList<CountryCodeModel> countries = new ArrayList<CountryCodeModel>();

    private CountryMaster() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        for (String region : phoneUtil.getSupportedRegions()) {
            CountryCodeModel country = new CountryCodeModel();
            country.setmCountryIso(region);
            // A Locale with only a region names the country in the default locale of the moment
            // the list is built, so a later locale change doesn't rename the entries.
            country.setmCountryName(new Locale("", region).getDisplayCountry());
            // The prefix is an int turned into digits, e.g. region GB gives 44, stored as "44".
            country.setmDialPrefix(String.valueOf(phoneUtil.getCountryCodeForRegion(region)));
            countries.add(country);
        }
        Collections.sort(countries, new Comparator<CountryCodeModel>() {
            @Override
            public int compare(CountryCodeModel a, CountryCodeModel b) {
                return a.getmCountryName().compareToIgnoreCase(b.getmCountryName());
            }
        });
    }

    public static synchronized CountryMaster getInstance(Context context) {
        if (instance == null) {
            instance = new CountryMaster();
        }
        instance.fillCountryCodes(BigBangFactory.getInstance(context).getNativeDatabaseHelper().getWritableDatabase());
        return instance;
    }

    private void fillCountryCodes(SQLiteDatabase db) {
        // A table with any row counts as filled, so a table that is only partly filled is never
        // topped up.
        if (DatabaseUtils.queryNumEntries(db, "country_code") > 0) {
            return;
        }
        // One transaction makes all inserts a single write, and a failure before
        // setTransactionSuccessful rolls them all back, so the next getInstance starts from an
        // empty table again.
        db.beginTransaction();
        try {
            for (CountryCodeModel country : countries) {
                ContentValues values = new ContentValues();
                values.put("code", country.getmCountryIso());
                values.put("dial_code", "+" + country.getmDialPrefix());
                db.insert("country_code", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the shared list itself, so a caller that changes it changes what every later caller
     * sees.
     */
    public ArrayList<CountryCodeModel> getCountries() {
        return countries;
    }
}
