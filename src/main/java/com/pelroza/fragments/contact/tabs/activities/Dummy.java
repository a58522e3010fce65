/*
 * Shows a fixed layout and, on Back, returns to the core contact list activity instead of the
 * previous screen.
 */
package com.pelroza.fragments.contact.tabs.activities;

import android.content.Intent;
import android.os.Bundle;

import com.pelroza.activities.analytics.GoogleAnalyticsActivity;
import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.yello.R;

public class Dummy extends GoogleAnalyticsActivity{

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.under_dummy);
    }

    @Override
    public void onBackPressed()
    {
        Intent i = new Intent(getApplicationContext(), CoreContactListActivity.class);
        // CLEAR_TOP removes any activities above an existing instance of the list in the task, and
        // finish then closes this one too.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
}
