package com.pelroza.activities.tutorial.overlay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.pelroza.yello.R;

/**
 * 
 * 
 * @class 	OverlayListActivity will display a list of contact tutorial. it called by the OverlayActivityAction class
 * 
 */
public class OverlayListActivity extends Activity{
	
	/**
	 * hide the title bar, call the super implementation then call setContentView() to set the tutorial layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keep this before setContentView(); Android rejects window feature requests once content
		// has been added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		//set the view
    	setContentView(R.layout.overlay_contactcustomlist);
    	
    	// The layout must contain a Button with id ok_clear, or this cast and the listener call
    	// fail.
    	Button ok_clear=(Button)findViewById(R.id.ok_clear);
    	//Generate an onClickListener
    	ok_clear.setOnClickListener(new View.OnClickListener() {
			
			// Finishing returns to the activity that launched this overlay.
			@Override
			public void onClick(View v) {
				//close the activity
				finish();
			}
		});
	}
}
