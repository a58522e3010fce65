/*
 * Stand-in for Google Play services, which no registry serves: only the members the app calls.
 */
package com.google.android.gms.plus.model.people;

public interface Person {

    Name getName();

    interface Name {
        String getGivenName();

        String getFamilyName();
    }
}
