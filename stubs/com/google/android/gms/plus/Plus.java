/*
 * Stand-in for Google Play services, which no registry serves: only the members the app calls.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

/**
 * No Google+ sign-in service stands behind this: there is never a signed-in person.
 */
public class Plus {

    public static final People PeopleApi = new People();

    public static final Account AccountApi = new Account();

    public static class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            return null;
        }
    }

    public static class Account {
        public String getAccountName(GoogleApiClient client) {
            return null;
        }
    }
}
