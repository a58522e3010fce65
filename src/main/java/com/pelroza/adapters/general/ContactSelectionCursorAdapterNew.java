/*
 * Backs a contact-picker ListView: it lays the contacts from a cursor out alphabetically by their
 * "fn" column and inserts a header row before each group of rows that share a first letter. It
 * also tracks which contacts the user has checked. An AlphabetIndexer finds the section of each
 * cursor row, and initiateSectionIndexer turns that into three lookups: sectionToPosition,
 * sectionToOffset and usedSectionNumbers. getCount, getItem, getView and the SectionIndexer
 * methods use these lookups to convert list positions into cursor positions. Clicks toggle a uid
 * in selectedIds and notify the owning ContactSelectionFragment. The phone or email line comes
 * from a JSON map that a background task fills, with a content-provider query when the map has no
 * entry.
 */
package com.pelroza.adapters.general;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.fragments.general.ContactSelectionFragment;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.ui.RoundedImageView;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactSelectionCursorAdapterNew extends CursorAdapter implements SectionIndexer {
	/**
	 * Holds the "uid" of each checked contact as both key and value; only the presence of a key
	 * matters, and it decides whether a row is drawn checked.
	 */
	public HashMap<Long, Long> selectedIds = new HashMap<Long, Long>();
	private Fragment mainFragment;
	private Context context;
	private LayoutInflater mInflater;
	private AlphabetIndexer indexer = null;
	/**
	 * Kept sorted by section because it is a TreeMap; after initiateSectionIndexer it maps each
	 * section that is present to the list position of that section's header row.
	 */
	private Map<Integer, Integer> sectionToPosition;
	/**
	 * Maps each section that is present to the number of header rows placed above it, which equals
	 * its rank among the sections that are present.
	 */
	private Map<Integer, Integer> sectionToOffset;
	/**
	 * Lists the section numbers that are present, in ascending order; the position lookups scan it
	 * linearly.
	 */
	private ArrayList<Integer> usedSectionNumbers;
	private ListView mainListView;
	private MenuInflater menuInflater;
	/**
	 * ListView requires every value returned by getItemViewType to lie in 0..TYPE_COUNT-1, so
	 * TYPE_HEADER and TYPE_NORMAL must stay below 2.
	 */
	private static final int TYPE_COUNT = 2;
	public static final int TYPE_HEADER = 1;
	public static final int TYPE_NORMAL = 0;
	private Typeface font_roboto_regular;
	/**
	 * Points to the bitmap cache handed out by BigBangFactory, so thumbnails placed in it here are
	 * visible to the factory's other users.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	Animation animation1, animation2;
	/**
	 * Maps a resource id, as a string, to its phone value; LoadCache fills it in the background
	 * while getPhoneOrEmail reads it.
	 */
	JSONObject jsonNumberCache;

	/**
	 * The section maps and the list must exist before initiateSectionIndexer runs, because it
	 * writes into them; setCache starts its background load before any row is bound.
	 */
	public ContactSelectionCursorAdapterNew(Context context, Cursor c, int flags) {
		super(context, c, flags);

		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setCache();
		mMemoryCache = BigBangFactory.getInstance(context).getLru();
		sectionToPosition = new TreeMap<Integer, Integer>();
		sectionToOffset = new HashMap<Integer, Integer>();
		usedSectionNumbers = new ArrayList<Integer>();
		initiateSectionIndexer();

		animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle);
		animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);
	}

	
	public HashMap<Long, Long> getSelectedIds() {
		return selectedIds;
	}

	public void setSelectedIds(HashMap<Long, Long> selectedIds) {
		this.selectedIds = selectedIds;
	}

	public Fragment getMainFragment() {
		return mainFragment;
	}

	public void setMainFragment(Fragment contactEmailFragment) {
		this.mainFragment = contactEmailFragment;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	 /**
	  * Builds an AlphabetIndexer over the "fn" column once, or again when reCreate is true. If
	  * there is no cursor, it returns whatever indexer it already had, which may be null.
	  */
	 public AlphabetIndexer getIndexer(boolean reCreate) {
		 Cursor c = getCursor();
	         if (indexer == null || reCreate) {
	        	 if (c != null) {
	        		  indexer = new AlphabetIndexer(c, c.getColumnIndexOrThrow("fn"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");  
	        	 }
	         }
	         
	         return indexer;
	 }
	
	 public AlphabetIndexer getIndexer() {
		 return getIndexer(false);
	 }

	public void setIndexer(AlphabetIndexer indexer) {
		this.indexer = indexer;
	}

	

	public LruCache<String, Bitmap> getmMemoryCache() {
		return mMemoryCache;
	}

	public void setmMemoryCache(LruCache<String, Bitmap> mMemoryCache) {
		this.mMemoryCache = mMemoryCache;
	}

	public MenuInflater getMenuInflater() {
		if (menuInflater == null) {
			menuInflater = new MenuInflater(context);
		}
		return menuInflater;
	}

	public void setMenuInflater(MenuInflater menuInflater) {
		this.menuInflater = menuInflater;
	}
	public void destroyIndexer() {
		if(indexer!=null){
			indexer=null;
		}
	}
	/**
	 * Rebuilds the section lookups. Example: with rows A, A, B the first rows are {A:0, B:2}, the
	 * offsets are {A:0, B:1} and the header positions become {A:0, B:3}. The list is then: header
	 * A, row 0, row 1, header B, row 2.
	 */
	public void initiateSectionIndexer(boolean reCreate) {
       
        int cursorCount = super.getCount();
        
        if(reCreate){
        	destroyIndexer();
        }
        
        if (getIndexer(reCreate) != null) {
            if (sectionToOffset.size() > 0)
                sectionToPosition.clear();
            
            if (cursorCount > 0) {
                // Walks the rows backwards, so the value that survives for each section is its
                // smallest cursor row, which is the first row of that section.
                for (int i = cursorCount - 1; i >= 0; i--) {
                    sectionToPosition.put(indexer.getSectionForPosition(i), i);
                }

                // Align sections positions to their actual location by
                // injecting a dummy entry for each section (for the added
                // header row)
                // followed by position adjusting for each section entry (to
                // include its header entry)
                usedSectionNumbers = new ArrayList<Integer>(sectionToPosition.keySet().size());
                int offset = 0;
                // The keys come out in ascending order, so offset counts the headers that precede
                // each section, and adding it to the first row gives the header's list position.
                for (Integer section : sectionToPosition.keySet()) {
                    sectionToOffset.put(section, offset);
                    usedSectionNumbers.add(offset, section);
                    sectionToPosition.put(section, sectionToPosition.get(section) + sectionToOffset.get(section));
                    offset++;
                }
            }

        }
	 }
	
	public void initiateSectionIndexer() {
		 initiateSectionIndexer(false);
	}
	
	/**
	 * Starts with an empty map; until LoadCache finishes, lookups miss and getPhoneOrEmail queries
	 * the provider directly.
	 */
	public void setCache()  {
		jsonNumberCache=new JSONObject();
    	new LoadCache().execute();
	}
	
	@Override
    public int getCount() {
        return super.getCount() != 0 ? super.getCount() + usedSectionNumbers.size() : 0;
    }

	
    @Override
    public Object getItem(int position) {
        return getItemViewType(position) == TYPE_HEADER ? null : super.getItem(position
                - sectionToOffset.get(getSectionForPosition(position)) - 1);
    }
    

    /**
     * Returns the list position of a section's header. A section with no rows maps to the next
     * section that is present, and a section beyond the last one maps to getCount().
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        int actualPosition = 0;
        if (!sectionToOffset.containsKey(sectionIndex)) {
            int i = 0;
            int maxLength = usedSectionNumbers.size();
            while (i < maxLength) {
                if (sectionIndex > usedSectionNumbers.get(i))
                    i++;
                else
                    break;
            }

            // Index after last section
            if (i == maxLength)
                return getCount();
            else {
                // Take the beginning position of the matched adjusted section
                // index which will then be adjusted for the header of that
                // section
                actualPosition = indexer.getPositionForSection(usedSectionNumbers.get(i));
                // Adds the count of headers above the section, so the result points at that
                // section's header rather than at its first contact.
                actualPosition += sectionToOffset.get(usedSectionNumbers.get(i));
            }
        } else {
            actualPosition = indexer.getPositionForSection(sectionIndex);
            actualPosition += sectionToOffset.get(sectionIndex);
        }

        return actualPosition;
    }

    /**
     * Finds the last section whose header position is at or before the given position. Position 4
     * in the example passes A (0) and B (3), so it returns B.
     */
    @Override
    public int getSectionForPosition(int position) {
        int section = 0;
        try {
            int i = 0;
            int maxLength = usedSectionNumbers.size();

            while (i < maxLength) {
                if (position >= sectionToPosition.get(usedSectionNumbers.get(i)))
                    i++;
                else
                    break;
            }

            // When no header is at or before the position, i stays 0; if the lookup then fails
            // with the caught exception, the method returns section 0.
            section = usedSectionNumbers.get(i - 1);
        } catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

        return section;
    }


	@Override
	public Object[] getSections() {
		return getIndexer() == null ? null : indexer.getSections();
	}
	@Override
    public int getItemViewType(int position) {
        // A position is a header when it equals the header position of its own section. Without an
        // indexer, every position is reported as a header.
        return getIndexer() == null || position == getPositionForSection(getSectionForPosition(position)) ? TYPE_HEADER
                : TYPE_NORMAL;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Keeps the parent ListView in mainListView.
		mainListView = (ListView) parent;
		int type = getItemViewType(position);

        if (type != TYPE_NORMAL) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.fragment_contactlist_listui_parent, parent, false);
            }
            
            if (getIndexer() != null) {
	            TextView tv = (TextView) convertView.findViewById(R.id.listtvSort);
	            // getSections returns the indexer's alphabet, so a section number indexes straight
	            // into it; section 0 is the space character.
	            tv.setText((String) getSections()[getSectionForPosition(position)]);
            }

            return (convertView);
        }

        if (type == TYPE_NORMAL) {
            if (convertView == null) {
                // Because the row layout is inflated here, CursorAdapter.getView receives a
                // non-null view, skips newView and goes straight to bindView. This is why bindView
                // builds a ViewHolder itself when the tag is missing.
                convertView = mInflater.inflate(R.layout.general_fragment_contactselection_listui_child, parent, false);
            }
        }
        
        View view = null;
        
        try {
        	// Converts the list position to a cursor position in the same way getItem does.
        	view = super.getView(position - sectionToOffset.get(getSectionForPosition(position)) - 1, convertView, parent);
		} catch (Exception e) {
			// If the mapping fails, the adapter requests a refresh and binds using the raw list
			// position.
			notifyDataSetChanged();
			view = super.getView(position, convertView, parent);
		}
        
        return view;
	}

	/**
	 * Builds a row view and caches its child views in a ViewHolder tag, so that bindView does not
	 * search for them again.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = mInflater.inflate(R.layout.general_fragment_contactselection_listui_child,
				parent, false);

		ViewHolder holder = new ViewHolder();
		holder.phoneTv = (TextView) view.findViewById(R.id.row_tv_phone);
		holder.nameTv = (TextView) view.findViewById(R.id.row_tv_fullname);
		holder.imgButton = (RoundedImageView) view.findViewById(R.id.row_image_button);
		holder.btn_user = (Button) view.findViewById(R.id.row_button_user);
		holder.layout_profile = (LinearLayout) view.findViewById(R.id.row_layout_for_profile);
		holder.layout_parent=(GridLayout)view.findViewById(R.id.grid_parent);
		
		view.setTag(holder);
		return view;
	}

	public Typeface getRobotoGeneralTypeFace() {
		if (font_roboto_regular == null) {
			font_roboto_regular = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
		}
		return font_roboto_regular;
	}

	@Override
	public void bindView(final View rowView, Context context, Cursor cursor) {
		// Inflated rows arrive without a tag because getView bypasses newView, so the first bind
		// creates the holder and stores it on the view.
		final ViewHolder existingHolder = (ViewHolder) rowView.getTag();
		final ViewHolder holder;
		if (existingHolder == null) {
			holder = new ViewHolder();
			holder.phoneTv = (TextView) rowView.findViewById(R.id.row_tv_phone);
			holder.nameTv = (TextView) rowView.findViewById(R.id.row_tv_fullname);
			holder.imgButton = (RoundedImageView) rowView.findViewById(R.id.row_image_button);
			holder.btn_user = (Button) rowView.findViewById(R.id.row_button_user);
			holder.layout_profile = (LinearLayout) rowView.findViewById(R.id.row_layout_for_profile);
			holder.layout_parent=(GridLayout)rowView.findViewById(R.id.grid_parent);
			rowView.setTag(holder);

		} else {
			holder = existingHolder;
		}

		// Records which cursor row the holder now shows; the background tasks compare it later to
		// detect that the view has been reused for another row.
		holder.position = cursor.getPosition();
		final long resId = cursor.getLong(cursor.getColumnIndex("uid"));
		String namest=(String)cursor.getString(cursor.getColumnIndex("fn")); 
		holder.nameTv.setText(namest);
		
		final ViewHolder finalHolder = holder;
		holder.imgButton.setClickable(true);
		// A positive user_source_id shows the user button; zero or a negative value hides it.
		long user_id=cursor.getLong(cursor.getColumnIndex("user_source_id"));
		if (user_id>0)
			holder.btn_user.setVisibility(View.VISIBLE);
		else
			holder.btn_user.setVisibility(View.GONE);
		
		// Runs synchronously on the UI thread and hits the provider only when the cache has no
		// entry for this id.
		holder.phoneTv.setText(getPhoneOrEmail(resId));
		setListners(finalHolder, resId);

	}
	
	/**
	 * Attaches the same toggle to both the whole row and the avatar, then draws the current
	 * selection state. Each click adds or removes resId, swaps the image and background, and calls
	 * the fragment's checkLongtapAfterEffects, so mainFragment must already hold a
	 * ContactSelectionFragment by then.
	 */
	public void setListners(final ViewHolder holder,final long resId){
		
		holder.layout_parent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if (! selectedIds.containsKey(resId)) {
					holder.imgButton.invalidate();
					holder.imgButton.clearAnimation();
					holder.imgButton.setAnimation(animation1);
					holder.imgButton.startAnimation(animation1);
					selectedIds.put(resId, resId);
					holder.imgButton.setImageResource(R.drawable.check_mark_icon);
					holder.layout_parent.setBackgroundResource(R.color.lightgraycolor);
				} else {
					holder.imgButton.invalidate();
					holder.imgButton.clearAnimation();
					holder.imgButton.setAnimation(animation2);
					holder.imgButton.startAnimation(animation2);
					selectedIds.remove(resId);
					
					holder.imgButton.setImageBitmap(null);
					holder.imgButton.setBackgroundResource(R.drawable.oval_blank_pic);
					holder.layout_parent.setBackgroundResource(R.color.whitecolor);
				}
				((ContactSelectionFragment) mainFragment).checkLongtapAfterEffects();
				
			}
		});
		
		
        holder.imgButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!selectedIds.containsKey(resId)) {
					holder.imgButton.invalidate();
					holder.imgButton.clearAnimation();
					holder.imgButton.setAnimation(animation1);
					holder.imgButton.startAnimation(animation1);
					selectedIds.put(resId, resId);
					
					holder.imgButton.setImageResource(R.drawable.check_mark_icon);
					holder.layout_parent.setBackgroundResource(R.color.lightgraycolor);
				} else {
					holder.imgButton.invalidate();
					holder.imgButton.clearAnimation();
					holder.imgButton.setAnimation(animation2);
					holder.imgButton.startAnimation(animation2);
					selectedIds.remove(resId);
					
					holder.imgButton.setImageBitmap(null);
					holder.imgButton.setBackgroundResource(R.drawable.oval_blank_pic);
					holder.layout_parent.setBackgroundResource(R.color.whitecolor);
				}
				((ContactSelectionFragment) mainFragment).checkLongtapAfterEffects();
				
			}
		});
        
        // Rows are reused, so the checked or blank look is reset from selectedIds every time a row
        // is bound, not only when it is clicked.
        if (selectedIds.containsKey(resId)) {
			holder.imgButton.setImageResource(R.drawable.check_mark_icon);
			holder.layout_parent.setBackgroundResource(R.color.lightgraycolor);
		} else {
				holder.imgButton.setImageBitmap(null);
				holder.imgButton.setBackgroundResource(R.drawable.oval_blank_pic);
				holder.layout_parent.setBackgroundResource(R.color.whitecolor);
		}
        
		holder.imgButton.setBorderWidth(1);
		holder.imgButton.setBorderColor(Color.GRAY);
	}
	

	/**
	 * Only the first bitmap stored under a key is kept; later puts under the same key are ignored.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);

	}
	private Bitmap getImageExternal(String imagePath) {
		// Decodes the file at full size with default options, without scaling it down.
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap cachedBitmap = BitmapFactory.decodeFile(imagePath, options);
		return cachedBitmap;
	}

	/**
	 * Recomputes the header layout whenever the cursor reports new content, so that counts and
	 * positions match the new rows.
	 */
	@Override
	protected void onContentChanged() {
		super.onContentChanged();
        initiateSectionIndexer();
	}
	
	/**
	 * Returning false makes ListView ask isEnabled for each position, which keeps header rows from
	 * being clicked.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == TYPE_HEADER ? false : true;
	}
	
	

	/**
	 * Caches one row's child views. Its fields are package-visible so that the adapter and its
	 * tasks can read them directly.
	 */
	public static class ViewHolder {
		public TextView nameTv;
		public TextView phoneTv;
		LinearLayout layout_profile;
		RoundedImageView imgButton;
		Button btn_user;
		GridLayout layout_parent;

		/**
		 * Stores the cursor position from the last bind and serves as a reuse check for async
		 * work.
		 */
		long position;
	}

	/**
	 * Loads a contact thumbnail off the UI thread, then installs click toggles that restore that
	 * thumbnail when a contact is unchecked.
	 */
	private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
		ViewHolder holder;
		Context context;
		long resId;
		View rowView;
		long position;
		String name_for_index;

		public ThumbnailTask(ViewHolder hol, Context ctx, long res, View rView) {
			this.holder = hol;
			this.context = ctx;
			this.resId = res;
			this.rowView = rView;
			// Captures the row index at creation time; if the holder's position differs later, the
			// view now shows another contact, and the task does nothing.
			this.position = hol.position;
		}
		@Override
		protected Bitmap doInBackground(Void... params) {
			Cursor photoCursor;
			Bitmap photo = null;
			
			if (holder.position == position) {
				String selection = Photo.RESOURCE_ID + "=?";
				String[] selectionArgments = { String.valueOf(resId) };
				photoCursor = Photo.query(context, Photo.CONTENT_URI, null,  selection,
						selectionArgments, null);

				if (CursorUtils.hasValue(photoCursor)) {
					Photo dataPhoto = Photo.fromCursor(photoCursor);
					String photo_id = dataPhoto.getPhoto_identifier();
					// Looks in the shared memory cache first, keyed by the photo identifier, and
					// decodes the thumbnail file only on a miss.
					photo = getBitmapFromMemCache(photo_id);
					if (photo == null) {
						photo = getImageExternal(dataPhoto.getThumbLink());
					}
				}

				CursorUtils.close(photoCursor);
				
			}
			return photo;

		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {

			// Checks for reuse again on the UI thread, because the row may have been rebound while
			// the query ran.
			if (holder.position == position) {
				holder.layout_profile.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						if (!selectedIds.containsKey(resId)) {
							holder.imgButton.invalidate();
							holder.imgButton.clearAnimation();
							holder.imgButton.setAnimation(animation1);
							holder.imgButton.startAnimation(animation1);
							
							selectedIds.put(resId, resId);
							holder.imgButton.setImageResource(R.drawable.check_mark_icon);
							holder.layout_parent.setBackgroundResource(R.color.lightgraycolor);
						} else {
							holder.imgButton.invalidate();
							holder.imgButton.clearAnimation();
							holder.imgButton.setAnimation(animation2);
							holder.imgButton.startAnimation(animation2);
							selectedIds.remove(resId);
							
							if (bitmap != null) {
								holder.imgButton.setImageBitmap(bitmap);
							} else {
								holder.imgButton.setImageBitmap(null);
								holder.imgButton.setBackgroundResource(R.drawable.oval_blank_pic);
							}
							holder.layout_parent.setBackgroundResource(R.color.whitecolor);
						}
						((ContactSelectionFragment) mainFragment).checkLongtapAfterEffects();
						
					}
				});
				
				
		        holder.imgButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (!selectedIds.containsKey(resId)) {
							holder.imgButton.invalidate();
							holder.imgButton.clearAnimation();
							holder.imgButton.setAnimation(animation1);
							holder.imgButton.startAnimation(animation1);
							selectedIds.put(resId, resId);
							
							holder.imgButton.setImageResource(R.drawable.check_mark_icon);
							holder.layout_parent.setBackgroundResource(R.color.lightgraycolor);
						} else {
							holder.imgButton.invalidate();
							holder.imgButton.clearAnimation();
							holder.imgButton.setAnimation(animation2);
							holder.imgButton.startAnimation(animation2);
							selectedIds.remove(resId);
							
							if (bitmap != null) {
								holder.imgButton.setImageBitmap(bitmap);
							} else {
								holder.imgButton.setImageBitmap(null);
								holder.imgButton.setBackgroundResource(R.drawable.oval_blank_pic);
							}
							holder.layout_parent.setBackgroundResource(R.color.whitecolor);
						}
						((ContactSelectionFragment) mainFragment).checkLongtapAfterEffects();
						
					}
				});
		        
		        // Applies the current state: a checked contact shows the check mark, an unchecked
		        // one shows the loaded bitmap, and the blank oval is used when no bitmap was
		        // found.
		        if (selectedIds.containsKey(resId)) {
					holder.imgButton.setImageResource(R.drawable.check_mark_icon);
					holder.layout_parent.setBackgroundResource(R.color.lightgraycolor);
				} else {
					if (bitmap != null) {
						holder.imgButton.setImageBitmap(bitmap);
					} else {
						holder.imgButton.setImageBitmap(null);
						holder.imgButton.setBackgroundResource(R.drawable.oval_blank_pic);
					}
					holder.layout_parent.setBackgroundResource(R.color.whitecolor);
				}
				((ContactSelectionFragment) mainFragment).checkLongtapAfterEffects();
				holder.imgButton.setBorderWidth(1);
				holder.imgButton.setBorderColor(Color.GRAY);

			}
		}
	}
	
	/**
	 * Fetches the first telephone value for a contact in the background, falling back to the
	 * contact's email, and writes it into the row only if the row has not been reused.
	 */
	private class TelephoneTask extends AsyncTask<Void, Void, String> {
		
		 ViewHolder holder;
		 Context context;
		 long resId;
		 View rowView;
		 long position;
		
		public TelephoneTask(ViewHolder hol, Context ctx, long res, View v) {
			this.holder = hol;
			this.context = ctx;
			this.resId = res;
			this.rowView = v;
			this.position = hol.position;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Void... params) {
			Cursor telephoneCursor;
			String telephoneValue = null;
			
			if (holder.position == position) {
				// An empty string, rather than null, lets the length test below decide whether to
				// fall back to email. A reused row returns null and is never written to.
				telephoneValue = "";
				String selection = Telephone.RESOURCE_ID + "=?";
				String[] selectionArgments = { String.valueOf(resId) };
				telephoneCursor = Telephone.query(context, Telephone.CONTENT_URI, null,
						selection, selectionArgments, null);
				if (CursorUtils.hasValue(telephoneCursor)) {
					Telephone dataPhone = Telephone.fromCursor(telephoneCursor);
					telephoneValue = dataPhone.getValue();
					
				} 
				CursorUtils.close(telephoneCursor);
				
				if (telephoneValue.length() == 0) {
					telephoneValue = Email.getEmailByID(context, resId);
				}
				
		}
			return telephoneValue;
		}

		@Override
		protected void onPostExecute(final String string) {
			super.onPostExecute(string);
			if (holder.position == position) {
				holder.phoneTv.setText(string);
			}
		}
		
	}
	/**
	 * Returns the phone value from jsonNumberCache when present. Otherwise it queries the
	 * telephone table for the resource id, then the email table if no telephone row matched, and
	 * returns an empty string when both miss.
	 */
	public String getPhoneOrEmail(long resId) {
		if (jsonNumberCache.has(String.valueOf(resId))) {
			try {
				Log.d(getClass().getSimpleName(),"Found in cache");
				return jsonNumberCache.getString(String.valueOf(resId));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.d(getClass().getSimpleName(),"Not Found in cache");
		String phoneOrEmail = "";
		String selection = Telephone.RESOURCE_ID + "=?";
		String[] selectionArgments = { String.valueOf(resId) };
		Cursor telephoneCursor = context.getContentResolver().query(Telephone.CONTENT_URI, new String[]{Telephone.VALUE}, selection, selectionArgments, null);
		if (CursorUtils.hasValue(telephoneCursor)) {
			phoneOrEmail = telephoneCursor.getString(1);
		} else {
			// Closes the first cursor before the variable is reused for the email query, so the
			// cursor is not leaked.
			CursorUtils.close(telephoneCursor);
			telephoneCursor = context.getContentResolver().query(Email.CONTENT_URI, new String[]{Email.DATA}, selection, selectionArgments, null);
			if (CursorUtils.hasValue(telephoneCursor)) {
				phoneOrEmail = telephoneCursor.getString(1);
			}
		}
		CursorUtils.close(telephoneCursor);
		
		return phoneOrEmail;
	}
	
	 /**
	  * Reads all telephone rows once and fills jsonNumberCache, keyed by resource id, so that
	  * later binds skip per-row queries.
	  */
	 public class LoadCache extends AsyncTask<String, Integer, String> {
			
			@Override
			protected String doInBackground(String... params) {
				Cursor telephoneCursor = context.getContentResolver().query(Telephone.CONTENT_URI, new String[]{Telephone.VALUE,Telephone.RESOURCE_ID}, null, null, null);
				if (CursorUtils.hasValue(telephoneCursor)) { 
					telephoneCursor.moveToFirst();
					while(!telephoneCursor.isAfterLast())
					{
						try {
							// Skips null and empty values, so a contact with no usable number
							// stays out of the cache and falls through to the query path.
							if(!(telephoneCursor.getString(1)==null||telephoneCursor.getString(1).equals(""))){
								jsonNumberCache.put(telephoneCursor.getString(2), telephoneCursor.getString(1));	
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						telephoneCursor.moveToNext();
					}
				}
				
				CursorUtils.close(telephoneCursor);
				return null;
				
			}
		}
}
