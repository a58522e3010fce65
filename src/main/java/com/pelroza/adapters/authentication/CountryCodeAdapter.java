/*
 * Binds an array of CountryCodeModel to rows showing country name, dial prefix and flag image,
 * built by getView from a fixed row layout.
 */
package com.pelroza.adapters.authentication;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelroza.models.authentication.CountryCodeModel;
import com.pelroza.yello.R;

public class CountryCodeAdapter extends ArrayAdapter<CountryCodeModel> 
{
	private Activity activity;
	CountryCodeModel[] data;
	LayoutInflater inflater;
	CountryCodeModel tempValues=null;
	int layoutResourceId;

	
	/**
	 * The resource id is stored and passed to ArrayAdapter, but getView inflates its own layout
	 * instead.
	 */
	public CountryCodeAdapter(Activity activitySpinner, int textViewResourceId, CountryCodeModel[] objects)
	{
		super(activitySpinner, textViewResourceId, objects);
		activity = activitySpinner;
		layoutResourceId = textViewResourceId;
		data = objects;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row = convertView;
		// Reuses a recycled row when one is given; otherwise inflates a new one without attaching
		// it, since the list attaches returned rows itself.
		if(row == null)
		{
			row = inflater.inflate(R.layout.signup_countrycode_listview_item, parent, false);
		}
		
		tempValues=null;
        // position indexes the array directly, so it must be below data.length; tempValues is a
        // shared field overwritten on every call.
        tempValues = (CountryCodeModel) data[position];
        
		TextView country_name =(TextView)row.findViewById(R.id.tv_country_name);
		TextView country_dial_prefix = (TextView)row.findViewById(R.id.tv_dial_prefix);	
		ImageButton country_flag = (ImageButton) row.findViewById(R.id.country_flag);
		
		
		
		country_name.setText(tempValues.getmCountryName());
		country_dial_prefix.setText(tempValues.getmDialPrefix());
		// getMflag supplies a drawable resource id set as the button background.
		country_flag.setBackgroundResource(tempValues.getMflag());
		
		
		return row;
	}
}
