/*
 * Shows the custom list details layout and adds nothing beyond standard fragment activity setup.
 */
package com.pelroza.activities.tagging;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.pelroza.yello.R;

public class TagDeatils extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_list_details);

	}

}
