/*
 * Turns a contact cursor sorted by first name into a sectioned list: an AlphabetIndexer on the
 * "fn" column assigns each row a section, and the constructor inserts one header row before the
 * first row of every section that has rows. getCount, getItem, getItemViewType and getView convert
 * list positions to cursor positions by subtracting the number of headers before them. For each
 * data row, bindView runs further content-provider queries (user to contact, then name, phone, tag
 * and photo) and fills the row. Selection state lives in mSelection, keyed by list position, and
 * drives the row checkboxes.
 */
package com.pelroza.adapters.drawer.user_group;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.models.tagging.Tags;
import com.pelroza.models.user.User;
import com.pelroza.models.user.UserContact;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.ui.RoundedImageView;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class UserListOVCursorAdapter extends CursorAdapter implements SectionIndexer {
	private AlphabetIndexer indexer;
	/**
	 * Maps an indexer section number to its header's list position once the constructor finishes;
	 * as a TreeMap its keys iterate in ascending section order.
	 */
	private Map<Integer, Integer> sectionToPosition;
	/**
	 * Maps a used section number to how many headers come before it, which is also how far its
	 * rows are shifted from their cursor positions.
	 */
	private Map<Integer, Integer> sectionToOffset;
	/**
	 * Used section numbers in ascending order, so index k holds the section whose header is the
	 * k-th header in the list.
	 */
	private ArrayList<Integer> usedSectionNumbers;
	 
	private static final int TYPE_COUNT = 2;
	private LruCache<String,Bitmap> mMemoryCache;

    public static final int TYPE_HEADER=1;
	public static final int TYPE_NORMAL=0;
	public boolean isActionMode;
	/**
	 * Keyed by list position; any key that is present counts as checked in getView, whatever its
	 * Boolean value.
	 */
	public  HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>(); 
	public int PositionSelected=0;
	private boolean PosFlag;
	private MenuInflater menuInflater;
	/**
	 * Reassigned in getView to the checkbox of the row being built, just before CursorAdapter
	 * calls bindView, which then sets that box's visibility.
	 */
	public CheckBox cb;
	private ListView parentListView=null;
	ListView mainListView;
	public ArrayList <Long> gcm_userId_List = new ArrayList<Long>();
	/**
	 * Not set by the constructor; setContext must be called before rows are bound, because
	 * bindView queries through getContext().
	 */
	private Context context;
	public static View childItemView;
	public long resId;

	public int getPositionSelected() {
		return PositionSelected;
	}

	public void setPositionSelected(int positionSelected) {
		PositionSelected = positionSelected;
	}

	public void setPositionSelected(int positionSelected,boolean flag) {
		PositionSelected = positionSelected;
		PosFlag = flag;
		this.notifyDataSetChanged();
	}
	
	public void setNewSelection(int position, boolean value) {
	    mSelection.put(position, value);
	    notifyDataSetChanged();
	}

	 public boolean isPositionChecked(int position) {
	    Boolean result = mSelection.get(position);
	    return result == null ? false : result;
	}

	 public Set<Integer> getCurrentCheckedPosition() {
	    return mSelection.keySet();
	}

	 public void removeSelection(int position) {
	    mSelection.remove(position);
	    notifyDataSetChanged();
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public ListView getParentListView() {
		return parentListView;
	}

	public void setParentListView(ListView parentListView) {
		this.parentListView = parentListView;
	}

	public MenuInflater getMenuInflater() {
		if(menuInflater == null){
			menuInflater = new MenuInflater(context);
		}
		return menuInflater;
	}

	public void setMenuInflater(MenuInflater menuInflater) {
		this.menuInflater = menuInflater;
	}

	public boolean isActionMode() {
		return isActionMode;
	}

	public void setActionMode(boolean isActionMode) {
		this.isActionMode = isActionMode;
	}

	public LruCache<String, Bitmap> getmMemoryCache() {
		return mMemoryCache;
	}

	public void setmMemoryCache(LruCache<String, Bitmap> mMemoryCache) {
		this.mMemoryCache = mMemoryCache;
	}

	public void clearSelection() {
		if(mSelection!=null)
		{
			for (int selectedItemPos : mSelection.keySet()) 
			{
				// Builds a fresh row view for each selected position with no convertView, unchecks
				// its box, then empties the map.
				View rowItemView = getView(selectedItemPos, null, getParentListView());
				if(rowItemView!=null && getItemViewType(selectedItemPos)==TYPE_NORMAL)
				((CheckBox) rowItemView.findViewById(R.id.cb_people)).setChecked(false);
			}
			mSelection.clear();
		}
	}

	/**
	 * The header maps are computed only here, so they describe this cursor; c must be non-null and
	 * must have an "fn" column, or getColumnIndexOrThrow throws.
	 */
	public UserListOVCursorAdapter(Context context,
			Cursor c, int flags){
		super(context, c, flags);
		mInflater=(LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		mMemoryCache = BigBangFactory.getInstance(context).getLru();

		indexer = new AlphabetIndexer(c, c.getColumnIndexOrThrow("fn"), ":<>!@%#-()+*#$%&0123456789"+"ABCDEFGHIJKLMNOPQRSTUVWXYZ"+"abcdefghijklmnopqrstuvwxyz");
		 sectionToPosition = new TreeMap<Integer, Integer>();
		 sectionToOffset = new HashMap<Integer, Integer>();
	     int count = super.getCount();
	     
	     // Walking positions from last to first leaves each section mapped to its lowest cursor
	     // position, the section's first row.
	     for(int i=count-1;i>=0;i--)
	     {
	    	 int sect = indexer.getSectionForPosition(i);
	    	 sectionToPosition.put(sect, i);
	    	 
	     }
	     	// Assigns offsets in ascending section order. Example: rows A,A,B give sections A→0
	     	// and B→2, offsets A→0 and B→1.
	     	int sectionsofar=0;
	     	usedSectionNumbers = new ArrayList<Integer>(sectionToPosition.keySet().size());
	     	Iterator<Integer> sections=sectionToPosition.keySet().iterator();
	     	while(sections.hasNext())
	     	{
	     		Integer section=sections.next();
	     		sectionToOffset.put(section, sectionsofar);
	     		usedSectionNumbers.add(sectionsofar, section);
	     		sectionsofar++;
	     	
	     	}	
	     	// Shifts each first-row position by its offset to get the header position: in the
	     	// example A stays at 0 and B becomes 3, giving header A, row 0, row 1, header B, row
	     	// 2.
	     	sections=sectionToPosition.keySet().iterator();
	     	
	     	while(sections.hasNext())
	     	{
	     		Integer section=sections.next();
	     		int position=sectionToPosition.get(section);
	     		int offset=sectionToOffset.get(section);
	     		sectionToPosition.put(section, position+offset);
	     		
	     	}
	}
	
	 /**
	  * An empty cursor yields 0 with no headers; otherwise three rows in two sections yield 5.
	  */
	 @Override
	public int getCount() {
	  // total together all sections, plus one for each section header
	  return super.getCount()==0?0:super.getCount() + usedSectionNumbers.size();
	}

	/**
	 * Headers return null; for position 4 in the example, section B has offset 1, so the cursor
	 * row is 4-1-1=2.
	 */
	@Override
	public Object getItem(int position) {
	  return (getItemViewType(position) == TYPE_NORMAL ? super.getItem(position-sectionToOffset.get(getSectionForPosition(position))-1) : null );
	}

	/**
	 * For a section with no rows, jumps to the header of the next used section at or after it, or
	 * to getCount() when none follows.
	 */
	@Override
	public int getPositionForSection(int section) {
	int position=0;
	if(!sectionToOffset.containsKey(section))
	{
	  int i=0;
	  int maxLength = usedSectionNumbers.size();
	  for(;i<maxLength;i++) {
	   	if(section <= usedSectionNumbers.get(i)) {break;}
	   }
	  if (i == maxLength) {
	   position=getCount();
	  }
	  else{
	  position = indexer.getPositionForSection(usedSectionNumbers.get(i))+sectionToOffset.get(usedSectionNumbers.get(i));
	  }
	 }
	else{
	  position = indexer.getPositionForSection(section)+sectionToOffset.get(section);
	 }
	 return position;
	}

	/**
	 * Returns the indexer's section number, not an index into usedSectionNumbers, so getSections()
	 * can be indexed with it directly.
	 */
	@Override
	public int getSectionForPosition(int position) {
		int i=0;
		int section;
		try{
		int maxLength= usedSectionNumbers.size();
		for(;i<maxLength;i++)
		{
		// Stops at the first header that lies after position, so the section owning position is
		// the one before it; for position 1 in the example this stops at B's header (3) and
		// returns A.
		if(position < sectionToPosition.get(usedSectionNumbers.get(i))) {break;}
		
		}
		// When position lies before the first header, i stays 0; an ArrayIndexOutOfBoundsException
		// from this lookup yields section 0.
		section = usedSectionNumbers.get(i-1);
		}
		catch(ArrayIndexOutOfBoundsException exp)
		{
			exp.printStackTrace();
			section = 0;
		}
		return section;
		 
	}

	@Override
	public Object[] getSections() {
		return indexer.getSections();
	}

	@Override
	public boolean areAllItemsEnabled() {
	  return false;
	}

	@Override
	public boolean isEnabled(int position) {
	  return getItemViewType(position) != TYPE_HEADER;
	}
	/**
	 * A position is a header exactly when it equals the header position of its own section.
	 */
	@Override
	 public int getItemViewType(int position) {
	  return (position == getPositionForSection(getSectionForPosition(position)) ? TYPE_HEADER : TYPE_NORMAL);
	}

	@Override
	public int getViewTypeCount() {
	  return TYPE_COUNT;
	}

	
	public CheckBox getCb() {
		return cb;
	}

	public void setCb(CheckBox cb) {
		this.cb = cb;
	}

	 private LayoutInflater mInflater;
	 	 /**
	 	  * Headers are built here and never reach CursorAdapter; data rows are handed to
	 	  * super.getView with the header-adjusted cursor position, which moves the cursor and
	 	  * calls bindView.
	 	  */
	 	 public View getView(int position, View convertView, ViewGroup parent) {
		  int type = getItemViewType(position);
		  View v;
		  if (type == TYPE_HEADER) {
			  if (convertView == null) {
		            convertView = mInflater.inflate(R.layout.fragment_share_header_ui, parent, false);
		        }
			   
			    ((TextView) convertView.findViewById(R.id.listtvSort)).setText((String) getSections()[getSectionForPosition(position)]);
			    v = convertView;
		  
		  } else {
			  
			  if (type == TYPE_NORMAL) {
				  if (convertView == null) {
			            convertView = mInflater.inflate(R.layout.fragment_share_people_discovery_listui, parent, false);
			        }
				
				  // Assigning the shared field here lets bindView, called during super.getView
				  // below, reach this row's checkbox.
				  cb = (CheckBox) convertView.findViewById(R.id.cb_people);
				  
				  if(mSelection.containsValue(PositionSelected)){
						cb.setChecked(true);	
					} else {cb.setChecked(false); }
					
				   // Any entry for this position, even one mapped to false, leaves the box
				   // checked.
				   if(mSelection.get(position) != null){	
						cb.setChecked(true);
					}
			  }
			 
			   // If the adjusted lookup throws, the adapter requests a refresh and binds using the
			   // raw list position.
			   try {
		    v = super.getView(position-sectionToOffset.get(getSectionForPosition(position))-1, convertView, parent);
		   } catch ( Exception e ) {
		
		    notifyDataSetChanged();
		    v = super.getView(position, convertView, parent);
		   	}
		  }
		  return v;
	 	
	 }
	  

	@Override
	public View newView(final Context ctext, Cursor c, ViewGroup viewGroup) {
		RelativeLayout view = (RelativeLayout) ((LayoutInflater) ctext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.fragment_share_people_discovery_listui, viewGroup, false);
		return view;
	}

	@Override
	public void bindView(View alphView, final Context ctext, final Cursor c) {

		// Resolves the row's user to a contact in two steps: UserContact by the user's source id,
		// then Contact by that link's contact id.
		User user = User.fromCursor(c);
		Contact contact = null;
		String nstr = null;
		String nstr2 = " ";
		String nstr3 = "";

		 Cursor uc = getContext().getContentResolver().query(UserContact.CONTENT_URI, null, "user_source_id=?", new String[]{String.valueOf(user.getSource_id())}, null);
		if(CursorUtils.hasValue(uc)) {
		  UserContact userContact = UserContact.fromCursor(uc);
		  Cursor cnt = Contact.query(getContext(), Contact.CONTENT_URI, null, Contact.SOURCE_ID+"=?", new String[]{String.valueOf(userContact.getContact_id())}, null);
		  if(CursorUtils.hasValue(cnt)){
		   contact = Contact.fromCursor(cnt);
		  }
		  CursorUtils.close(cnt);
		 }
		 CursorUtils.close(uc);
		// With no linked contact, the row is blanked with "no number" and a placeholder image, and
		// the rest of the lookups are skipped.
		if(contact == null){
			((TextView)alphView.findViewById(R.id.listtv)).setText(nstr);
			((TextView)alphView.findViewById(R.id.listtv2)).setText("no number");
			((TextView)alphView.findViewById(R.id.listtv3)).setText(nstr3);
			RoundedImageView blankImg = (RoundedImageView)alphView.findViewById(R.id.image_button);
			blankImg.setImageBitmap(null);
			blankImg.setBackgroundResource(R.drawable.oval_blank_pic);
			cb.setVisibility(isActionMode() ? View.VISIBLE : View.GONE);
			return;
		}
		resId=contact.getId();

		String selectionTel = Telephone.RESOURCE_ID+"=?";
		String selectionTag = "resourceid=?";
		String selectionpt = Photo.RESOURCE_ID+"=?";
		String name_cur = String.valueOf(resId);
		String [] argsCon = {name_cur};

		// Queries by uid with the contact id; only the first matching row supplies the displayed
		// name, and nstr stays null if none match.
		Cursor ccc = ctext.getContentResolver().query(
				Contact.CONTENT_URI,
				null,
				"uid=?",
				argsCon,
				null);
		int Ccount = ccc.getCount();
		ccc.moveToFirst();
		if(Ccount>0){
			Contact data = Contact.fromCursor(ccc);
			nstr  = data.getFn();
		}
		// Only the first telephone row is shown; with none, the text is "no number".
		Cursor mcur = ctext.getContentResolver().query(
				Telephone.CONTENT_URI,
				null,
				selectionTel,
				argsCon,
				null);
		int count = mcur.getCount();
		mcur.moveToFirst();
		if(count>0){
			Telephone ba = Telephone.fromCursor(mcur);
			nstr2 = ba.getValue();
		}
		else{
			nstr2="no number";
		}
		
		String selection;
		
		selection = Tags.ID+"=?";	
		// The tag name takes two lookups: TagResource gives the first tagging_id for this
		// resource, then Tags gives that tag's NAME; if either finds nothing the tag text stays
		// empty.
		Cursor cr = ctext.getContentResolver().query(
				TagResource.CONTENT_URI,
				null,
				selectionTag,
				argsCon,
				null);
		long tagid;

		if ( cr != null)
		{
			if(cr.getCount()>0)
			{
				cr.moveToFirst();
				tagid = cr.getLong(cr.getColumnIndex("tagging_id"));
				
				Cursor cursor1 = ctext.getContentResolver().query(
						Tags.CONTENT_URI,
						null,
						selection,
						new String[]{String.valueOf(tagid)},
						null);
				if ( cursor1 != null)
				{
					if(cursor1.getCount()>0)
					{
						cursor1.moveToFirst();
						nstr3 = cursor1.getString(cursor1.getColumnIndex(Tags.NAME));
						CursorUtils.close(cursor1);
					}	
				}
			}
			CursorUtils.close(cr);
		}

		RoundedImageView imgButton = (RoundedImageView)alphView.findViewById(R.id.image_button);

		imgButton.setBorderWidth(1);
		imgButton.setBorderColor(Color.GRAY);

		// Uses the first photo row: the memory cache is checked by photo identifier, then the
		// thumbnail file is decoded from disk.
		Cursor	cursor = ctext.getContentResolver().query(Photo.CONTENT_URI, null, selectionpt, argsCon, null);
		int count2 = cursor.getCount();

		Bitmap bitmap = null;

		cursor.moveToFirst();
		if (count2 > 0)
		{	
			Photo data = Photo.fromCursor(cursor);	

			String photo_id = data.getPhoto_identifier();

			bitmap = getBitmapFromMemCache(photo_id);

			if ( bitmap == null)
			{
				bitmap = getImageExternal(data.getThumbLink());
			}
		}

		if(bitmap!=null){
			imgButton.setImageBitmap(bitmap);
		}
		else{
			imgButton.setImageBitmap(null);
			imgButton.setBackgroundResource(R.drawable.oval_blank_pic);
		}

		TextView textView = (TextView)alphView.findViewById(R.id.listtv);

		TextView tvphone = (TextView)alphView.findViewById(R.id.listtv2);

		TextView tvTag = (TextView)alphView.findViewById(R.id.listtv3);

		textView.setText(nstr);

		tvphone.setText(nstr2);
		
		tvTag.setText(nstr3);

		CursorUtils.close(ccc);
		CursorUtils.close(mcur);
		CursorUtils.close(cr);
		CursorUtils.close(cursor);
		
		// Checkboxes appear only while action mode is on.
		if(isActionMode()){
			cb.setVisibility(View.VISIBLE);
		} else {
				cb.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Inserts only when the key is absent, so an existing cached bitmap is never replaced.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
	    if (getBitmapFromMemCache(key) == null) {
	        mMemoryCache.put(key, bitmap);
	    }
	}
	
	public Bitmap getBitmapFromMemCache(String key) {
	    return mMemoryCache.get(key);
	}
	
	/**
	 * Decodes the file at pathname with default options; BitmapFactory returns null when it cannot
	 * decode it, and the caller then shows the placeholder.
	 */
	private Bitmap getImageExternal(String pathname) {
		BitmapFactory.Options options = new BitmapFactory.Options();

		Bitmap bitmap = BitmapFactory.decodeFile(pathname, options);
		return bitmap;
	}

 
}
