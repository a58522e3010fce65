package com.pelroza.activities.tutorial.overlay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.pelroza.yello.R;

/**
 * Shows the share-done tutorial overlay; OverlayActivityAction.displayShareDoneTutorial launches
 * it.
 */
public class OverlayShareDoneActivity extends Activity{
	
	/**
	 * hide the title bar, call the super implementation then call setContentView() to set the tutorial layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keep this before setContentView(); Android rejects window feature requests once content
		// exists.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		//set the view
    	setContentView(R.layout.overlay_contactshare_done);
    	
    	// The layout must contain a Button with id ok_clear.
    	Button ok_clear=(Button)findViewById(R.id.ok_clear);    
    	//Generate an onClickListener
    	ok_clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//close the activity
				finish();
			}
		});
	}
	
}
