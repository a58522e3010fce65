/*
 * Binds call-log entries, each held as a JSONObject, to list rows and fills in the caller's
 * contact name and photo without blocking scrolling. getView first reads the type, number and time
 * from the entry, then consults hashedCache, keyed by phone number. On a miss,
 * SetExtraInfromationInBackground queries the contacts provider and calls setNameAndImage on the
 * UI thread. setNameAndImage starts ThumbnailTask, which loads the photo through an LruCache keyed
 * by contact id. Both tasks compare holder.position with the position they were started for, so a
 * recycled row is not overwritten with another entry's data. Taps on a row open contact details,
 * and taps on the dial icon start a call.
 */
package com.pelroza.adapters.calllog;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.fragments.contact.tabs.ContactDetailsFragmentActivity;
import com.pelroza.models.contact.Contact;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.utils.ui.RoundedImageView;
import com.pelroza.yello.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class CallLogAdapter extends ArrayAdapter<JSONObject> implements OnClickListener{

	/**
	 * Keys used both in the list entries and in the per-number objects stored in hashedCache; only
	 * CONTACT_ID and CALLER_NAME are written into the cached objects.
	 */
	public String CALLER_NAME = "cashed_name";
	public String TIME_OF_CALL = "call_time";
	public String PHONE_NUMBER = "phone_number";
	public String CONTACT_ID = "contact_id";
	public String CALL_DURATION = "call_duration";
	public String CALL_TYPE ="call_type";
	public String CALLER_ID ="caller_id";
	public String CASHED_PHOTO_ID ="photo_id";


	Context context;
	/**
	 * Phone number to lookup result. An entry whose CONTACT_ID is -1 records that the number
	 * matched no contact, so the provider is not queried again for it.
	 */
	HashMap<String,JSONObject> hashedCache =new HashMap<>();
	/**
	 * Numbers already known to have no contact photo, so later binds show the blank picture
	 * instead of starting another ThumbnailTask.
	 */
	HashSet<String> noImage =new HashSet<>();
	private LruCache<String, Bitmap> mMemoryCache;
	
	public CallLogAdapter(Context context, int resource, JSONObject[] objects) {
		super(context, resource, objects);
		this.context = context;
		noImage.add("initiate");
		mMemoryCache = BigBangFactory.getInstance(context).getLru();
	}

	static class ViewHolder{
		TextView tvName, tvPhone, tvType, tvTime, tvDuration;
		LinearLayout layParent;
		ImageView actionCall;
		Button userBtn;
		RoundedImageView imgButton;
		int position;
		ImageView ivType;		
	}


	/**
	 * Must run on the UI thread because it touches views. Any exception, including a null cache
	 * entry or a missing key, ends in the outer catch, which shows the raw number with the blank
	 * picture and hides the phone line.
	 */
	public void setNameAndImage(ViewHolder holder,String phoneNumber,int position){

		try {
			JSONObject singleDetails = hashedCache.get(phoneNumber);
			if (singleDetails.getLong(CONTACT_ID) != -1) {											
				holder.tvName.setText(singleDetails.getString(CALLER_NAME));			
				holder.tvPhone.setText(phoneNumber);			
				holder.tvPhone.setVisibility(View.VISIBLE);

				try{

					if(!noImage.contains(phoneNumber)){
						new ThumbnailTask(holder, getContext(), String.valueOf(singleDetails
								.getLong(CONTACT_ID)), phoneNumber,position).execute();					
					}else{
						holder.imgButton.setImageResource(R.drawable.oval_blank_pic);					
					}

				}catch(Exception e){
					holder.imgButton.setImageResource(R.drawable.oval_blank_pic);				
				}

			}else{			
				holder.tvPhone.setVisibility(View.GONE);
				// The -1 entries built by setExtraInformation hold only CONTACT_ID, so this
				// getString throws and the outer catch shows phoneNumber instead.
				holder.tvName.setText(singleDetails.getString(PHONE_NUMBER));
				holder.imgButton.setImageResource(R.drawable.oval_blank_pic);			
			}

		}		
		catch (Exception e) {
			holder.tvPhone.setVisibility(View.GONE);
			holder.tvName.setText(phoneNumber);
			holder.imgButton.setImageResource(R.drawable.oval_blank_pic);
		}
		
	}

	/**
	 * Runs off the UI thread from SetExtraInfromationInBackground and does a blocking PhoneLookup
	 * query. The first row supplies the id and display name. If hasValue passes but moveToFirst
	 * fails, nothing is cached, so the number is looked up again on its next bind.
	 */
	public void setExtraInformation(String phoneNumber){

		Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.decode(phoneNumber));
		Cursor cursor = getContext().getContentResolver().query(lookupUri,
				new String[] { Contacts._ID, Contacts.DISPLAY_NAME },null, null, null);

		if(CursorUtils.hasValue(cursor)){

			JSONObject singleDetails = new JSONObject();
			if (cursor.moveToFirst()) {
				try{
					singleDetails.put(CONTACT_ID, cursor.getLong(0));			
					singleDetails.put(CALLER_NAME, cursor.getString(1));
					hashedCache.put(phoneNumber, singleDetails);
				}catch(Exception e){

				}
			}				
		}else{

			JSONObject singleDetails = new JSONObject();
			try {
				singleDetails.put(CONTACT_ID, -1);
				hashedCache.put(phoneNumber, singleDetails);
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}	
		CursorUtils.close(cursor);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Standard holder reuse: a recycled row keeps its ViewHolder in the tag, and a freshly
		// inflated row gets one built by findview.
		View row = convertView;
		ViewHolder holder = null;		

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.calllog_caller_item, parent, false);
		}else{
			holder=(ViewHolder) row.getTag();
		}

		if(holder ==null){
			holder = findview(row);			
			row.setTag(holder);			
		}

		try {					
			JSONObject singleDetails = getItem(position);
			String type = singleDetails.getString(CALL_TYPE);
			String phoneNumber = singleDetails.getString(PHONE_NUMBER);

			// Set before any task starts, because the tasks compare against this value to detect
			// that the row has since been rebound to another position.
			holder.position=position;
			if(hashedCache.containsKey(phoneNumber)){
				setNameAndImage(holder, phoneNumber,position);
			}else{

				new SetExtraInfromationInBackground(position, holder, phoneNumber).execute("no text");
				// Shown as a placeholder until the background lookup finishes and setNameAndImage
				// replaces it.
				holder.imgButton.setImageResource(R.drawable.oval_blank_pic);	
			}

			if(type.equals("Missed")){
				holder.ivType.setImageResource(R.drawable.missed);
				holder.tvType.setTextColor(Color.parseColor("#ff2222"));
			}else if(type.equals("Dialed")){
				holder.ivType.setImageResource(R.drawable.dialled);
				holder.tvType.setTextColor(Color.parseColor("#777777"));
			}else{
				holder.ivType.setImageResource(R.drawable.received);
				holder.tvType.setTextColor(Color.parseColor("#00aa66"));
			}
			holder.tvType.setText(type);

			holder.tvTime.setText(", "+get_date_time_string(singleDetails.getLong(TIME_OF_CALL)));

			// The phone number is stored in the tags that onClick reads for both the dial icon and
			// the row.
			holder.actionCall.setTag(phoneNumber);
			holder.layParent.setTag(phoneNumber);



		} catch (Exception e) {
		}				

		return row;
	}	

	/**
	 * Builds a 12-hour time such as "2:07 PM" and appends a date only for calls before today's
	 * midnight. For example, a call at 23:30 on the day before is shown as "11:30 PM, Yesterday",
	 * while a call two days ago gets ", day Month ,year" appended.
	 */
	private String get_date_time_string(long curr_time) {
		String time="Date 1 January,2015 \n Time: 0:0 AM";
		try {
			Calendar date = Calendar.getInstance();			
			date.setTimeInMillis(curr_time);

			String minute=String.valueOf(date.get(Calendar.MINUTE));
			if(minute.length() ==1){
				minute="0"+minute;
			}
			
			// Calendar.HOUR runs 0 to 11, so noon reads 0 with AM_PM 1 and is shown as 12;
			// midnight stays 0.
			int hour=date.get(Calendar.HOUR);
			if(hour==0 && date.get(Calendar.AM_PM)==1){
				hour=12;
			}

			time=String.valueOf(hour)+":"
					+minute
					+" ";
			if(date.get(Calendar.AM_PM)==1){
				time=time+"PM";
			}else{
				time=time+"AM";
			}


			Calendar today = Calendar.getInstance();

			int currday = today.get(Calendar.DATE);
			int currmonth = today.get(Calendar.MONTH);
			int curryear = today.get(Calendar.YEAR);			
			// Resets the clock fields of today to 00:00:00, so todayMillis marks the start of the
			// current day.
			today.set(curryear,currmonth,currday,0,0,0);

			long todayMillis = today.getTimeInMillis();
			long dateMillis = date.getTimeInMillis();

			if(dateMillis<=todayMillis){
				// 86400000 ms is one day, so this branch covers the 24 hours before today's
				// midnight.
				if(dateMillis>( todayMillis- (86400000))){
					time=time+", Yesterday";
				}else{          
					int day=date.get(Calendar.DATE);
					int month=date.get(Calendar.MONTH);
					int year=date.get(Calendar.YEAR);
					time=time+", "+day+" "+getmonth(month)+" ,"+year;                                               

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			time="Date 1 January,2015 \n Time: 0:0 AM";
		}
		return time;
	}

	/**
	 * Maps the zero-based Calendar.MONTH value to an English name; 0 and any value outside 1 to 11
	 * give January.
	 */
	private String getmonth(int number) {
		String month= "January";
		if(number==1){
			month="February";
		}
		if(number==2){
			month="March";
		}if(number==3){
			month="April";
		}
		if(number==4){
			month="May";
		}
		if(number==5){
			month="June";
		}
		if(number==6){
			month="July";
		}
		if(number==7){
			month="August";
		}
		if(number==8){
			month="September";
		}
		if(number==9){
			month="October";
		}
		if(number==10){
			month="November";
		}
		if(number==11){
			month="December";
		}
		return month;
	}


	/******************* BitMap ***********************************/

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
	}


	/**
	 * Reads the contact's photo stream for the given contact id. Returns null when the contact has
	 * no photo or the stream cannot be decoded, and closes the stream either way.
	 */
	Bitmap contactPickedFromLog(long contactId) {
		Bitmap thumbnail = null;		
		InputStream inputStream = Contacts.openContactPhotoInputStream(
	            context.getContentResolver(), ContentUris.withAppendedId(
	                    Contacts.CONTENT_URI, contactId));
		if (inputStream != null) {
			try {
				thumbnail = BitmapFactory.decodeStream(inputStream);
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}		
		return thumbnail;
	}
	
	/**
	 * Returns the first PhoneLookup match's _ID for the number, or -1 when nothing matches.
	 */
	public long getContactId(String contactNumber) {
		long contactId = -1;

		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(
				Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.decode(contactNumber)),
						new String[]{ContactsContract.PhoneLookup._ID},
						null,
						null,
						null);

		if (cursor.moveToFirst()) {
			contactId = cursor.getLong(0);
			cursor.close();
		}
		else {
			cursor.close();
		}

		return contactId;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.lay_parent:
				Intent intent = new Intent(getContext(), ContactDetailsFragmentActivity.class);
				// The row tag holds the phone number set in getView. Details open only when the
				// converted id is positive, so an unknown caller's row does nothing.
				Long rowContactId = getContactId((String)v.getTag());
				Long resId = Contact.getContactIdByRowContactId(getContext(),rowContactId);
				if(resId > 0){
					intent.putExtra("uid", resId);
					intent = IntentUtils.getNavigationIntentWithFlags(intent);
					getContext().startActivity(intent);
				}			
			break;
		case R.id.iv_dial:
			// ACTION_CALL places the call directly and requires the CALL_PHONE permission.
			// FLAG_ACTIVITY_NEW_TASK allows starting it from a non-activity context.
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			callIntent.setData(Uri.parse("tel:"+(String)v.getTag()));
			getContext().startActivity(callIntent);
			break;
		}
		
	}
	
	public void contactDetails(Long resId) {
		Intent intent = new Intent(getContext(), ContactDetailsFragmentActivity.class);
		intent.putExtra("uid", resId);
		intent = IntentUtils.getNavigationIntentWithFlags(intent);
		getContext().startActivity(intent);
	}
	
	public ViewHolder findview(View row){
		ViewHolder holder = new ViewHolder();
		holder.tvName=(TextView)row.findViewById(R.id.tv_name);
		holder.tvPhone=(TextView)row.findViewById(R.id.tv_phone);
		holder.tvType=(TextView)row.findViewById(R.id.tv_type);
		holder.tvTime=(TextView)row.findViewById(R.id.tv_time);

		holder.userBtn = (Button) row.findViewById(R.id.row_button_user);
		holder.imgButton = (RoundedImageView) row.findViewById(R.id.row_image_button);
		holder.actionCall=(ImageView)row.findViewById(R.id.iv_dial);				
		
		holder.ivType=(ImageView)row.findViewById(R.id.iv_type);
		holder.layParent=(LinearLayout) row.findViewById(R.id.lay_parent);
		
		// One adapter instance handles clicks for every row and tells the views apart by id in
		// onClick.
		holder.actionCall.setOnClickListener(this);
		holder.layParent.setOnClickListener(this);
		return holder;
	}

	/**********************************************Async Task*******************************************************************/

	
	public class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
		LruCache<String, Bitmap> mMemoryCache;
		String contactId="", contactNumber="";
		ViewHolder holder;
		Context context;
		int position;

		public ThumbnailTask(ViewHolder holder, Context ctx, String contactId,String contactNumber,int position ) {
			this.holder = holder;
			this.context = ctx;
			this.contactNumber=contactNumber;
			this.contactId = contactId;
			this.position=position;
		}

		/**
		 * If the row was rebound before this runs, nothing is loaded and null is returned.
		 * Otherwise the shared cache is tried first, and a decoded photo is added to it. A contact
		 * without a photo puts its number into noImage.
		 */
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;			
			try {
				if(holder.position == position){
					bitmap = getBitmapFromMemCache(contactId);
					if(bitmap == null){
						bitmap = contactPickedFromLog(Long.valueOf(contactId));
						if (bitmap != null){
							addBitmapToMemoryCache(contactId, bitmap);
						}
						else{
							noImage.add(contactNumber);					
						}
					}					
				}				
			}
			catch(Exception exception) {				
				bitmap = null;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {	

			// Checked again because the row may have been recycled while the photo was loading.
			if(position == holder.position){
				if(bitmap != null) {
					holder.imgButton.setImageBitmap(bitmap);				
				}
				else {
					holder.imgButton.setImageResource(R.drawable.oval_blank_pic);				
				}		
			}

		}
	}
	
	/**
	 * The string passed to execute is ignored; the task only fills hashedCache for the number in
	 * the background.
	 */
	public class SetExtraInfromationInBackground extends AsyncTask<String, Integer, String>{
		String phoneNumber;
		int position;
		ViewHolder holder;
		
		public SetExtraInfromationInBackground(
				int position,ViewHolder holder, String phoneNumber) {
			super();
			this.phoneNumber = phoneNumber;
			this.position = position;
			this.holder = holder;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Applied only if the holder still shows the same position. Otherwise the result stays
			// cached for the row's next bind.
			if(holder.position == position){
				setNameAndImage(holder, phoneNumber,position);
			}
		}
		@Override
		protected String doInBackground(String... params) {
			setExtraInformation(phoneNumber);
			return null;
		}
		
	}
}
