/*
 * Shows one contact's phone numbers, email addresses and postal address, plus its tags and custom
 * lists, and lets the user edit the tags and lists in dialogs. onCreateView first resolves the
 * contact from the host activity's intent extras. If a native lookup key is known, details are
 * read from the platform ContactsContract data table; otherwise they come from the app's own
 * Telephone, Email and Address tables by CONTACT_ID. The loaders fill the shared
 * stPhn/stPhnType/stEmail/stEmailType arrays, which the two inner adapters read by row position,
 * so the arrays must be set before each adapter is attached. tag_task saves tag links by comparing
 * old and new tag id sets, while list_task hands the chosen list names to a background task and
 * then restarts the details activity.
 */
package com.pelroza.fragments.contact.tabs.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelroza.activities.drawer_settings.DrawerSettingsData;
import com.pelroza.activities.tutorial.pref.OverlayDataList;
import com.pelroza.activities.tutorial.pref.OverlayDataTag;
import com.pelroza.activities.tutorial.store.OverlayActivityAction;
import com.pelroza.adapters.customlist.CustomListAdpaterLongtap;
import com.pelroza.contracts.share.ShareContract.MessageShareContract;
import com.pelroza.fragments.contact.tabs.ContactDetailsFragmentActivity;
import com.pelroza.models.contact.Address;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Telephone;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.models.tagging.Tags;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.sync.SyncUtils;
import com.pelroza.utils.ui.LineOfListView;
import com.pelroza.utils.ui.TagChipAutoComplete;
import com.pelroza.utils.ui.TagChipData;
import com.pelroza.yello.R;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Needs a host activity whose intent carries a "uid" or "local_lookup_key" extra. Every helper
 * reaches the database through getActivity(), so the methods only work while the fragment is
 * attached.
 */
public class AboutContactFragment extends Fragment {

	TextView tv_list;
	LayoutInflater inflatorDetails;
	String emailst, phonest;
	/**
	 * Parallel arrays filled by the phone and email loaders: entry i of a value array belongs with
	 * entry i of its type array. When nothing is found, a one-element placeholder is stored
	 * instead, so the adapters always get at least one row.
	 */
	String[] stEmail, stEmailType, stPhn, stPhnType;

	GridLayout store_listDetails;
	String entry_id;
	TextView tv_tag;
	GridLayout store_tagDetails;
	/**
	 * True only when the last phone load found at least one number; MyAdapterPhone uses it to tell
	 * the empty placeholder row apart from real numbers.
	 */
	boolean isPhoneAvailable;
	
	/**
	 * Suggestion source for the tag autocomplete adapter, filled with every stored tag name each
	 * time tag_task opens the dialog.
	 */
	ArrayList<TagChipData> tagchips = new ArrayList<TagChipData>();
	private boolean clicked = false;
	
	public static final int EDIT_INTENT_REQUEST_CODE = 500;
	
	public Contact contact = null;

	/**
	 * App database id of the contact. It stays -1 until setKeyFromIntent runs, and becomes 0 when
	 * no extra is present or when a lookup key has no matching app row.
	 */
	public long CONTACT_ID = -1;
	/**
	 * Native contacts lookup key. A non-empty value selects the platform data path in
	 * onCreateView.
	 */
	String lookUpKey = "";

	public AboutContactFragment() {
	}

	/**
	 * Tag names shown as chips and edited in the dialog. The TreeSet sorts them and drops
	 * duplicates, so chips always appear in alphabetical order.
	 */
	Set<String> tagNames = new TreeSet<String>();
	/**
	 * Ids linked to this contact when the view was built or tags were last saved. These are
	 * compared against newTagIDs on save.
	 */
	Set<Long> oldTagIDs = new TreeSet<Long>();
	/**
	 * Rebuilt from tagNames on every save and then diffed against oldTagIDs to decide which links
	 * to add and which to remove.
	 */
	Set<Long> newTagIDs = new TreeSet<Long>();
	
	/**
	 * Names and ids of the custom lists linked when the view was built. They are only read here;
	 * list saves go through foundListNames and the background task.
	 */
	Set<String> listNames = new TreeSet<String>();
	Set<Long> oldListIDs = new TreeSet<Long>();
	Set<Long> newListIDs = new TreeSet<Long>();
	
	/**
	 * Collects list names chosen in the list dialog. It is copied and cleared on save, so names
	 * from one save do not carry into the next.
	 */
	public Set<String> foundListNames = new TreeSet<String>();
	/**
	 * Copy of CONTACT_ID taken after the contact has been resolved; the edit redirect and the list
	 * save use it.
	 */
	long res_id;
	/**
	 * Kept so onDestroy can dismiss the progress dialog of a list save that is still running.
	 */
	private AsyncMultipleCustomList listSaveTask;

	/**
	 * Builds the page in a fixed order. It resolves the contact, fills the phone, email and
	 * address sections from the native or app source, then loads and draws the tag chips and list
	 * chips, and wires every tap on them to the matching dialog.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(
				R.layout.fragment_details_about_activity, container, false);

		RelativeLayout layout = (RelativeLayout) rootView
				.findViewById(R.id.r1);
		LinearLayout r12 = (LinearLayout) rootView.findViewById(R.id.r12);
		LinearLayout layout1 = (LinearLayout) rootView.findViewById(R.id.lr1);

		RelativeLayout layout2 = (RelativeLayout) rootView
				.findViewById(R.id.r1_list);
		LinearLayout r12_list = (LinearLayout) rootView
				.findViewById(R.id.r12_list);
		LinearLayout layout3 = (LinearLayout) rootView
				.findViewById(R.id.lr1_list);
		
		RelativeLayout r8 = (RelativeLayout) rootView.findViewById(R.id.r8);
		LinearLayout l8 = (LinearLayout) rootView.findViewById(R.id.lr8);

		RelativeLayout r9 = (RelativeLayout) rootView.findViewById(R.id.r9);
		LinearLayout l9 = (LinearLayout) rootView.findViewById(R.id.lr9);

		RelativeLayout r10 = (RelativeLayout) rootView.findViewById(R.id.r10);
		LinearLayout l10 = (LinearLayout) rootView.findViewById(R.id.lr10);
		
		// The r8/r9/r10 sections and their lr8/lr9/lr10 rows are always hidden by this fragment.
		r8.setVisibility(View.GONE);
		r9.setVisibility(View.GONE);
		r10.setVisibility(View.GONE);
		
		l8.setVisibility(View.GONE);
		l9.setVisibility(View.GONE);
		l10.setVisibility(View.GONE);

		// Must run before the loaders, because they read lookUpKey and CONTACT_ID, and the tag and
		// list loads below use CONTACT_ID.
		setKeyFromIntent();
		
		// Example: the intent has uid=42 and no lookup key. setKeyFromIntent then fetches the key
		// stored for row 42. If one is found, this native branch runs; if it comes back "", the
		// app-database branch runs with CONTACT_ID 42. With neither value, no section is filled.
		if(lookUpKey!=null&&lookUpKey.length()>0){
			Log.d("data_test", "Showing native");
			Log.d("Data_test", "aaa Showing native");
			phoneFromNative(rootView);
			emailFromNative(rootView);
			addressFromNative(rootView);
		}
		else if(CONTACT_ID>0){
			Log.d("data_test", "Showing appDB");
			Log.d("Data_test", "Showing appDB");
			phoneFromApp(rootView);
			emailFromApp(rootView);
			addressFromApp(rootView);
		}
		
		res_id = CONTACT_ID;

			// Both edit buttons are wired to redirectToEditPage here, but they are hidden just
			// before the view is returned.
			final Button b_edit_phone = (Button) rootView
				.findViewById(R.id.buttonEPhone);
			b_edit_phone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					redirectToEditPage();
				}
			});

			final Button b_edit_Address = (Button) rootView
				.findViewById(R.id.buttonEAddress);
			b_edit_Address.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					redirectToEditPage();
				}
			});

		// TAGS CONF

		final Button b_enable_edit_tag = (Button) rootView
				.findViewById(R.id.buttonETag);
		tv_tag = (TextView) rootView.findViewById(R.id.textViewTN);
		store_tagDetails = (GridLayout) rootView.findViewById(R.id.store_tag);
		inflatorDetails = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// Each link row for this contact is resolved to its tag, whose name goes into tagNames and
		// whose id goes into oldTagIDs. These form the baseline that the first save is diffed
		// against.
		List<TagResource> tagResource_list = TagResource.getTagResourceByResourceID(getApplicationContext(), CONTACT_ID);

		for (TagResource resource : tagResource_list) {
			long tagid = resource.getTagging_id();
			Tags tag = Tags.getTagByID(getApplicationContext(), tagid);
			tagNames.add(tag.getName());
			oldTagIDs.add(tag.getId());
		}

		// With no tags, the chip strip is hidden and a prompt is shown; tapping the row or the
		// edit button opens the tag dialog.
		if (tagNames.size() == 0) {

			HorizontalScrollView scroll_tag = (HorizontalScrollView) rootView
					.findViewById(R.id.horizontalScrollView1);

			scroll_tag.setVisibility(View.GONE);
			store_tagDetails.setVisibility(View.GONE);
			tv_tag.setVisibility(View.VISIBLE);

			tv_tag.setText("No tags here, tap to add");

		} else {
			// One chip is drawn per name, in sorted order, and tapping any chip reopens the
			// dialog. The cross button in the chip layout is not wired here.
			for (String st : tagNames) {

				View item;
				TextView bt;
				Button button;
				RelativeLayout lay_tag;

				item = inflatorDetails.inflate(R.layout.general_tag_chips2,
						null);
				lay_tag = (RelativeLayout) item.findViewById(R.id.view_tag);
				bt = (TextView) item.findViewById(R.id.b_text);
				button = (Button) item.findViewById(R.id.b_cross);

				// Each chip loads its own Animation instance, so the chips animate independently.
				Animation animation = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.tag_bottom_to_top);
				lay_tag.setAnimation(animation);

				store_tagDetails.addView(item);

				item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						tag_task();

					}
				});

				bt.setText(st);
			}
		}

		b_enable_edit_tag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tag_task();
			}
		});

		// Tapping the whole tag row, including the empty-state prompt, also opens the dialog.
		r12.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tag_task();
			}
		});

		// LIST CONF

		final Button b_enable_edit_list = (Button) rootView
				.findViewById(R.id.buttonEList);
		tv_list = (TextView) rootView.findViewById(R.id.textViewTN_list);
		store_listDetails = (GridLayout) rootView.findViewById(R.id.store_list);

		// Same loading as for tags. An exception from CustomList.getListByID is swallowed, so a
		// link whose list cannot be read is just skipped.
		List<CustomListResource> listResource_list = CustomListResource.getListResourceByResourceID(getApplicationContext(), CONTACT_ID);
		
		for (CustomListResource resource : listResource_list) {
			long temp = resource.getList_id();

			try {

				CustomList list = CustomList.getListByID(
						getApplicationContext(), temp);
				listNames.add(list.getName());
				oldListIDs.add(list.getId());
			} catch (Exception e) {

			}
		}

		// Empty state for lists works like the one for tags: the strip is hidden and a prompt is
		// shown.
		if (listNames.size() == 0) {

			HorizontalScrollView scroll_list = (HorizontalScrollView) rootView
					.findViewById(R.id.horizontalScrollView1_list);

			scroll_list.setVisibility(View.GONE);
			store_listDetails.setVisibility(View.GONE);
			tv_list.setVisibility(View.VISIBLE);
			tv_list.setText("No lists here, tap to add");

		} else {
			for (final String st : listNames) {

				View item;
				TextView bt;
				Button button;
				RelativeLayout lay_list;

				item = inflatorDetails.inflate(R.layout.general_tag_chips2,
						null);
				lay_list = (RelativeLayout) item.findViewById(R.id.view_tag);
				bt = (TextView) item.findViewById(R.id.b_text);
				button = (Button) item.findViewById(R.id.b_cross);

				Animation animation = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.tag_bottom_to_top);
				lay_list.setAnimation(animation);

				store_listDetails.addView(item);

				item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						list_task();

					}
				});

				bt.setText(st);
			}
		}

		b_enable_edit_list.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				list_task();
			}
		});

		r12_list.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				list_task();
			}
		});
		
		b_edit_Address.setVisibility(View.GONE);
		b_edit_phone.setVisibility(View.GONE);
		return rootView;
	}
	
	/**
	 * Looks up the raw_contact_id stored in the app Contact table for res_id and opens the
	 * platform contact editor on that id. Request code 500 tags the result. If no app row matches,
	 * nothing is opened.
	 */
	private void redirectToEditPage(){
		long rawContactID;
		
		String[] projection = new String[]{"raw_contact_id"};
		String where = "uid=?";
		String[] whereArgs = new String[]{String.valueOf(res_id)};
		Cursor cursor = Contact.query(getApplicationContext(), Contact.CONTENT_URI, projection, where, whereArgs, null);
		if(CursorUtils.hasValue(cursor)){
			Contact citem=Contact.fromCursor(cursor);
			rawContactID = citem.getRaw_contact_id();
			Intent intent = new Intent(Intent.ACTION_EDIT);
        	Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, rawContactID);
        	intent.setData(contactUri);
        	// Asks the platform contacts editor to close itself after saving, so the user comes
        	// back to this screen.
        	intent.putExtra("finishActivityOnSaveCompleted", true);
			startActivityForResult(intent, EDIT_INTENT_REQUEST_CODE);
		}
		// The cursor is closed whether or not a row was found.
		CursorUtils.close(cursor);
	}

	/**
	 * Opens the tag editor dialog. Existing tags are shown as removable chips, new ones can be
	 * typed with autocomplete, SAVE writes the changes and redraws the chips, and DISCARD restores
	 * the names that were there before the edit.
	 */
	private void tag_task() {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View tag_popup_view = inflater.inflate(
				R.layout.general_tag_popup, null);
		final TagChipAutoComplete mac_tag_tv = (TagChipAutoComplete) tag_popup_view
				.findViewById(R.id.mac_tv_tag);

		List<Tags> tag_List = Tags.getAllTags(getApplicationContext());

		Tags[] customTagArray = tag_List.toArray(new Tags[tag_List.size()]);

		for (Tags item : customTagArray) {
			TagChipData chip = new TagChipData(item.getName());
			tagchips.add(chip);
		}

		// Current names are preloaded as tokens. From then on, the token listener keeps tagNames
		// in step as chips are added or removed.
		for (String str : tagNames) {
			TagChipData existing_tag = new TagChipData(str);
			mac_tag_tv.addObject(existing_tag);
		}

		mac_tag_tv.setAdapter(new ArrayAdapter<TagChipData>(
				getApplicationContext(), R.layout.general_tag_chip_adapter_ui,
				tagchips));
		// The comma tokenizer splits typed text at commas, so every comma-separated entry becomes
		// its own chip.
		mac_tag_tv.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		// Snapshot taken before any edit, so DISCARD can undo the listener's changes to tagNames.
		final Set<String> tagNamesBeforeEdit = new TreeSet<String>(tagNames);
		mac_tag_tv.setTokenListener(new TokenCompleteTextView.TokenListener() {

			@Override
			public void onTokenRemoved(Object token) {
				TagChipData chip = (TagChipData) token;
				tagNames.remove(chip.toString());

			}

			@Override
			public void onTokenAdded(Object token) {
				TagChipData chip = (TagChipData) token;
				tagNames.add(chip.toString());

			}
		});

		// With the Delete click style, tapping a chip in the field removes it.
		mac_tag_tv
				.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());
		alertDialogBuilder.setTitle("Tags Manager");
		alertDialogBuilder
				.setView(tag_popup_view)
				.setCancelable(true)
				.setPositiveButton("SAVE",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// Picks up a last entry that was typed but never turned into a
								// chip. Example: for the text "friends, gym ", the split gives
								// ["friends", " gym "], and the trimmed last piece "gym" is added.
								// Because tagNames is a set, a name that is already there is not
								// added twice.
								if (TextUtils.isEmpty(mac_tag_tv.getText()) == false) {
									String st = mac_tag_tv.getText().toString();
									String[] tagTokenItems = st.split(",");
									if (tagTokenItems != null
											&& tagTokenItems.length > 0) {
										String tagTokenItem = tagTokenItems[tagTokenItems.length - 1];
										tagTokenItem = tagTokenItem.trim();

										if (TextUtils
												.isEmpty(tagTokenItem) == false) {
											TagChipData chipSingle = new TagChipData(
													tagTokenItem);
											tagNames.add(chipSingle.toString());
										}
									}
								}

								// Cleared first so that the ids are rebuilt from scratch from the
								// names that are present now.
								newTagIDs.clear();
								// With no names left, the prompt comes back and every chip view is
								// removed. newTagIDs stays empty, so each old link is deleted
								// below.
								if (tagNames.size() == 0) {
									tv_tag.setVisibility(View.VISIBLE);
									tv_tag.setText("No tags here, tap to add");

									store_tagDetails.removeAllViews();
									mac_tag_tv.getText();
								} else {
									store_tagDetails.setVisibility(View.VISIBLE);
									tv_tag.setVisibility(View.GONE);

									// Both branches clear the chip grid before it is rebuilt from
									// tagNames.
									if (oldTagIDs.size() > 0) {
										store_tagDetails.removeAllViews();
										store_tagDetails.invalidate();
									} else
										store_tagDetails.removeAllViews();

									for (String st : tagNames) {
										View item = inflatorDetails.inflate(
												R.layout.general_tag_chips2,
												null);
										RelativeLayout lay_tag;
										TextView bt;
										Button button;
										lay_tag = (RelativeLayout) item
												.findViewById(R.id.view_tag);
										bt = (TextView) item
												.findViewById(R.id.b_text);
										button = (Button) item
												.findViewById(R.id.b_cross);

										Animation animation = AnimationUtils
												.loadAnimation(
														getApplicationContext(),
														R.anim.tag_bottom_to_top);
										lay_tag.setAnimation(animation);

										bt.setText(st);

										// The id that Tags.insertTag returns for the name is
										// recorded as that tag's id. This is how a newly typed
										// name gets an id before it is linked.
										long tagid = Tags.insertTag(
												getApplicationContext(), st);
										newTagIDs.add(tagid);

										store_tagDetails.addView(item);
									}

								}

								// Example: oldTagIDs {3, 5} and newTagIDs {5, 8} give oldMinusNew
								// {3} and newMinusOld {8}. Link 3 is deleted, link 8 is inserted,
								// and link 5 is left alone.
								Set<Long> oldMinusNewTags = setDifference(
										oldTagIDs, newTagIDs);
								Set<Long> newMinusOldTags = setDifference(
										newTagIDs, oldTagIDs);
								for (long i : oldMinusNewTags) {

									long tagid = i;
									long deleteTagFlag = TagResource
											.deleteTagResource(
													getApplicationContext(),
													tagid, CONTACT_ID);
									if (deleteTagFlag > -1) {

									} else {
									}
								}

								for (long i : newMinusOldTags) {
									long tagid = i;
									long insertTagFlag = TagResource
											.insertTagResource(
													getApplicationContext(),
													tagid, CONTACT_ID);
									if (insertTagFlag > -1) {

									} else {

									}
								}

								// The baseline becomes the set that was just written, so a second
								// save from the same view only applies what changed after the
								// first one.
								oldTagIDs.clear();
								oldTagIDs.addAll(newTagIDs);

								if (newMinusOldTags != null
										&& newMinusOldTags.size() > 0) {
								}

								dialog.dismiss();

							}
						})
				.setNegativeButton("DISCARD",
						new DialogInterface.OnClickListener() {
							// Only the name set is restored. The chip views were not changed by
							// the edit, so they still match the snapshot.
							public void onClick(DialogInterface dialog, int id) {
								tagNames.clear();
								tagNames.addAll(tagNamesBeforeEdit);
								dialog.cancel();
							}

						});
		AlertDialog alertDialog = alertDialogBuilder.create();

		// The tag tutorial is requested once. If the tutorial setting is on,
		// OverlayDataTag.showAgain is called and the request is made a second time.
		OverlayActivityAction.displayTagTutorial(getActivity(),
				getApplicationContext());
		if (DrawerSettingsData.getTutorialState(getApplicationContext())) {
			OverlayDataTag.showAgain(getApplicationContext());
			OverlayActivityAction.displayTagTutorial(getActivity(),
					getApplicationContext());
		}

		alertDialog.show();
	}

	/**
	 * Returns a new sorted set holding the elements of first that are not in second, leaving both
	 * inputs unchanged. Example: {1, 2, 3} minus {2} gives {1, 3}.
	 */
	private Set<Long> setDifference(Set<Long> first, Set<Long> second) {
		Set<Long> temp = new TreeSet<Long>();
		temp.addAll(first);
		temp.removeAll(second);

		return temp;
	}

	/**
	 * Gets the tag's id through Tags.insertTag, then deletes the link between that tag and
	 * resource id. Any negative result at either step is returned as -1.
	 */
	private long deleteTagFromDatabase(long id, String tag) {

		long isDelete;
		long tagID = Tags.insertTag(getApplicationContext(), tag);

		if (tagID < 0) {
			isDelete = -1;
		} else {
			isDelete = TagResource.deleteTagResource(getApplicationContext(),
					tagID, id);
			if (isDelete < 0)
				isDelete = -1;
		}
		return isDelete;

	}

	/**
	 * Gets the tag's id through Tags.insertTag, then inserts a link between that tag and resource
	 * id. Any negative result at either step is returned as -1.
	 */
	private long insertTagToDatabase(long id, String tag) {

		long isInsert;
		long tagID = Tags.insertTag(getApplicationContext(), tag);

		if (tagID < 0) {
			isInsert = -1;
		} else {
			isInsert = TagResource.insertTagResource(getApplicationContext(),
					tagID, id);

			if (isInsert < 0)
				isInsert = -1;
		}
		return isInsert;

	}

	/**
	 * Opens the list manager dialog, which offers a free-text field for a list name and a hidden
	 * list of all stored lists that the user can select from. SAVE passes the typed and selected
	 * names to AsyncMultipleCustomList and then restarts the details screen.
	 */
	protected void list_task() {

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View list_popup_view = inflater.inflate(
				R.layout.general_popup_multiplelist, null);
		final EditText custom_list_et = (EditText) list_popup_view
				.findViewById(R.id.editText1);

		String customlistString = custom_list_et.getText().toString().trim();

		List<CustomList> customlist_List = CustomList
				.getAllLists(getApplicationContext());
		final CustomList[] customListArray = customlist_List
				.toArray(new CustomList[customlist_List.size()]);

		final TextView tv_show = (TextView) list_popup_view
				.findViewById(R.id.tv_showlist);
		// The underline makes the "show lists" text look like a link; tapping it reveals the full
		// list.
		tv_show.setPaintFlags(tv_show.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);

		final CustomListAdpaterLongtap adapterForListPopup = new CustomListAdpaterLongtap(
				getActivity(), R.layout.general_popup_multiplelist_listui,
				customListArray);
		final ListView contact_list_longtap = (ListView) list_popup_view
				.findViewById(R.id.contactListView);
		contact_list_longtap.setAdapter(adapterForListPopup);

		// The list stays hidden until this tap. Its height is then set from its rows so that all
		// of them show at once.
		tv_show.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contact_list_longtap.setVisibility(View.VISIBLE);

				LineOfListView.setListViewHeightBasedOnChildren(contact_list_longtap);

				tv_show.setVisibility(View.GONE);

			}
		});

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());
		alertDialogBuilder.setTitle("Lists Manager");

		alertDialogBuilder
				.setView(list_popup_view)
				.setCancelable(true)
				.setPositiveButton("SAVE",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// Saves only if a name was typed or at least one list was selected
								// in the adapter; otherwise SAVE just closes the dialog without
								// writing anything.
								if (!custom_list_et.getText().toString()
										.equalsIgnoreCase("")

								|| adapterForListPopup.getFoundListNamesPopup()
												.size() > 0) {

									if (!custom_list_et.getText().toString()
											.equalsIgnoreCase(""))

										foundListNames.add(custom_list_et
												.getText().toString().trim());

									if (adapterForListPopup
											.getFoundListNamesPopup().size() > 0)
										foundListNames
												.addAll(adapterForListPopup
														.getFoundListNamesPopup());

									// The task gets its own copy, because foundListNames and the
									// adapter's selection are cleared right after and must not
									// empty the set the task is still working through.
									Set<String> clonedListNames = new TreeSet<String>();

									Iterator<String> iterator = foundListNames
											.iterator();
									while (iterator.hasNext()) {
										clonedListNames.add(iterator.next());
									}

									foundListNames.clear();
									adapterForListPopup.clearFoundListNamesPopUp();

									// The task is started before the activity finishes, and
									// listSaveTask keeps a reference so onDestroy can close its
									// progress dialog.
									AsyncMultipleCustomList asyncMultiList = new AsyncMultipleCustomList(
											res_id, clonedListNames);
									asyncMultiList.execute();
									listSaveTask = asyncMultiList;

									custom_list_et.setText("");

									dialog.dismiss();

									// Restarts the details activity for the same uid with all
									// three share flags false and no transition animation, then
									// finishes the current one so the new screen loads the lists
									// again.
									Intent intent = new Intent(getActivity(),
											ContactDetailsFragmentActivity.class);
									intent.putExtra("uid", res_id);
									intent.putExtra("CONTACT_WHEN_USER",
											false);
									intent.putExtra(
											"CONTACT_WHEN_INCOMING_SHARED",
											false);
									intent.putExtra(
											"CONTACT_WHEN_OUTGOING_SHARED",
											false);
									getActivity().overridePendingTransition(0, 0);
									intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									getActivity().overridePendingTransition(0, 0);
									
									startActivity(intent);
									getActivity().finish();
								}

							}
						})
				.setNegativeButton("DISCARD",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.cancel();
							}

						});

		AlertDialog alertDialog = alertDialogBuilder.create();

		OverlayActivityAction.displayListTutorial(getActivity(),
				getApplicationContext());
		if (DrawerSettingsData.getTutorialState(getApplicationContext())) {
			OverlayDataList.showAgain(getApplicationContext());
			OverlayActivityAction.displayListTutorial(getActivity(),
					getApplicationContext());
		}

		alertDialog.show();
	}

	/**
	 * Writes list names in the background. onPreExecute shows a progress dialog, doInBackground
	 * creates or looks up each list and links it to conId, and onPostExecute dismisses the dialog.
	 */
	private class AsyncMultipleCustomList extends
			AsyncTask<Void, Void, String> {

		/**
		 * Both fields are set when the task is constructed on the UI thread while the fragment is
		 * attached; only the application context is used from the background thread.
		 */
		private final ProgressDialog dialog = new ProgressDialog(getActivity());
		private final Context appContext = getApplicationContext();
		Set<String> listStrings;
		long conId;

		public AsyncMultipleCustomList(long cid, Set<String> listStr) {

			conId = cid;
			listStrings = listStr;
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			Log.i("onPostExecute", "Database task done ");

			dialog.dismiss();
			if (listStrings != null && listStrings.size() > 0) {
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog.setMessage("Adding Lists ...");
			dialog.show();

		}

		@Override
		protected String doInBackground(Void... params) {
			Iterator<String> it = listStrings.iterator();
			while (it.hasNext()) {

				String listName = it.next();
				long listid = CustomList.insertList(appContext,
						listName);

				// A negative id from CustomList.insertList skips the link for that name; the other
				// names are still processed.
				if (listid > -1) {
					CustomListResource.insertListResource(
							appContext, listid, conId, false);
				}
			}
			
			// A push sync of list links is triggered once after all names are written, not once
			// per name.
			SyncUtils.triggerCustomListResourceSync(appContext, "syncDirectionPush");
			return "result";
		}

	}

	/**
	 * Gives the list a fixed height equal to the sum of its measured rows plus the dividers
	 * between them, so every row shows at once. Example: three rows of 48 px with a 1 px divider
	 * give 3*48 + 2*1 = 146 px.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;

		Integer width = listView.getWidth();
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(width,
				View.MeasureSpec.UNSPECIFIED);

		View view = null;
		// The phone and email loaders always pass at least one element, so for them the count here
		// is at least 1 and the divider count (count - 1) is never negative.
		for (int i = 0; i < listAdapter.getCount(); i++) {

			view = listAdapter.getView(i, view, listView);

			// Only the first row is given explicit layout params before it is measured.
			if (i == 0) {
				view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += view.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();

		int input = (listAdapter.getCount() - 1);

		params.height = totalHeight + (listView.getDividerHeight() * (input));

		listView.setLayoutParams(params);

		listView.requestLayout();
	}
	
	/**
	 * A list save finishes the activity right after starting its task, so the progress dialog may
	 * still be open when the fragment is destroyed. It is dismissed here.
	 */
	@Override
	public void onDestroy() {
		if (listSaveTask != null) {
			listSaveTask.dialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Valid only while attached; getActivity() returns null after the fragment detaches, and every
	 * database helper goes through this call.
	 */
	public Context getApplicationContext() {
		return getActivity().getApplicationContext();
	}

	public Intent getIntent() {
		return getActivity().getIntent();
	}
	
	/**
	 * Reads "uid" and "local_lookup_key" from the host intent, then fills in the missing one. A
	 * lookup key overrides the uid with the app id found for that key (0 if none), and a positive
	 * uid alone fetches its key ("" if none). If the intent has no extras, both reads throw inside
	 * their try blocks, leaving -1 and "".
	 */
	public void setKeyFromIntent(){
		Bundle extras = getIntent().getExtras();
		try {
			CONTACT_ID = extras.getLong("uid");
		} catch (Exception e) {

		}
		try {
			lookUpKey = extras.getString("local_lookup_key");
		} catch (Exception e) {

		}
		if (lookUpKey != null && lookUpKey.length() > 0) {
			CONTACT_ID = getResIdFromLookUpKey(getApplicationContext(),
					lookUpKey);
		} else if (CONTACT_ID > 0) {
			lookUpKey = getLookUpKeyFromResId(getApplicationContext(),
					CONTACT_ID);
		}
	}
	
	/**
	 * Returns the app id of the first Contact row whose local_lookup_key matches, or 0 when there
	 * is no match.
	 */
	public long getResIdFromLookUpKey(Context context, String lookUpKey) {
		long resId;

		Cursor contactCursor = context.getContentResolver().query(Contact.CONTENT_URI, null, "local_lookup_key =?", new String[] { lookUpKey }, null);

		if (CursorUtils.hasValue(contactCursor)) {
			Contact contact = Contact.fromCursor(contactCursor);
			CursorUtils.close(contactCursor);
			resId = contact.getId();
		} else {
			CursorUtils.close(contactCursor);
			resId = 0;
		}
		return resId;
	}

	/**
	 * Returns the stored lookup key of the Contact row with this uid, or "" when there is none,
	 * which makes onCreateView take the app-database path.
	 */
	public String getLookUpKeyFromResId(Context context, long resId) {

		String local_lookup_key;
		Cursor contactCursor = context.getContentResolver().query(Contact.CONTENT_URI, null, "uid =?",
				new String[] { String.valueOf(resId) }, null);

		if (CursorUtils.hasValue(contactCursor)) {

			Contact contact = Contact.fromCursor(contactCursor);
			Log.d("", "lookupkey:" + lookUpKey + " RawcontactID:"
					+ contact.getId());

			CursorUtils.close(contactCursor);
			local_lookup_key = contact.getLocal_lookup_key();

		} else {
			Log.d("", "lookupkey: not found in app database");
			CursorUtils.close(contactCursor);
			local_lookup_key = "";
		}

		return local_lookup_key;
	}

	/**
	 * Reads the contact's non-deleted phone rows from the app table and keeps each number only
	 * once. "0" is seeded into the seen-set, so a value of "0" is never shown. Example: 555, 555,
	 * 0, 777 becomes [555, 777]. With no numbers, a single "" placeholder is stored and the phone
	 * sections are hidden.
	 */
	public void phoneFromApp(View view) {
		RelativeLayout r2 = (RelativeLayout) view
				.findViewById(R.id.r2);
		LinearLayout r3 = (LinearLayout) view
				.findViewById(R.id.r3);
		LinearLayout l2 = (LinearLayout) view.findViewById(R.id.lr2);
		
		Cursor c ;

		
		String phoneSelID = Telephone.RESOURCE_ID + "=? AND "+Telephone.DELETED+"!=?";

		String[] phoneprojection = null;

		String[] phoneselectionArgs = new String[] { String.valueOf(CONTACT_ID),String.valueOf(1) };
		
		final ArrayList<String> phoneList = new ArrayList<String>();
		final ArrayList<String> phoneTypeList = new ArrayList<String>();

		c = Telephone.query(getApplicationContext(), Telephone.CONTENT_URI, phoneprojection, phoneSelID, phoneselectionArgs, null);
		
		int emailRows = c.getCount();
		c.moveToFirst();
		HashSet<String> uniqCheck = new HashSet<String>();
		uniqCheck.add("0");
		// An empty cursor is already past its last row after moveToFirst, so the loop body never
		// runs.
		while (!c.isAfterLast()) {
			Telephone pData=Telephone.fromCursor(c);
			if(!(uniqCheck.contains(pData.getValue()))){
				phoneList.add(pData.getValue());
				phoneTypeList.add(pData.getType());
				uniqCheck.add(pData.getValue());
			}
			c.moveToNext();
		}
		CursorUtils.close(c);
		
		Gson gson = new Gson();
		final String phoneListJson = gson.toJson(phoneList);
		if (phoneList.size() > 0) {
			isPhoneAvailable = true;
			// data Entry
			stPhn = new String[phoneList.size()];
			phoneList.toArray(stPhn);
			if(phoneTypeList.size()>0){
				stPhnType = new String[phoneTypeList.size()];
				phoneTypeList.toArray(stPhnType);
			}
		

		} else {
			stPhn = new String[1];
			stPhn[0] = "";
			isPhoneAvailable = false;
			r3.setVisibility(View.GONE);
			r2.setVisibility(View.GONE);
			l2.setVisibility(View.GONE);
		}

		final ListView phoneListView = (ListView) view
				.findViewById(R.id.listViewPhone);

		phoneListView.setAdapter(new MyAdapterPhone(getActivity(),
				android.R.layout.simple_list_item_1, R.id.textViewData, stPhn));

		setListViewHeightBasedOnChildren(phoneListView);

	}

	/**
	 * Reads non-deleted email rows from the app table, dropping duplicate addresses and "0" the
	 * same way phoneFromApp does. Type strings are copied only when addresses exist; otherwise
	 * both arrays get a one-element placeholder.
	 */
	public void emailFromApp(View view) {
		LinearLayout r5 = (LinearLayout) view
				.findViewById(R.id.r5);
		LinearLayout l4 = (LinearLayout) view.findViewById(R.id.lr4);
		
		Cursor c ;

		String emailSelID = Email.RESOURCE_ID + "=? AND "+Email.DELETED+"!=?";

		String[] emailprojection = null;

		String[] selectionArgs = new String[] { String.valueOf(CONTACT_ID),String.valueOf(1) };

		final ArrayList<String> emailList = new ArrayList<String>();
		final ArrayList<String> emailTypeList = new ArrayList<String>();

		c = Email.query(getApplicationContext(), Email.CONTENT_URI, emailprojection, emailSelID, selectionArgs, null);
		
		int emailRows = c.getCount();
		c.moveToFirst();
		
		HashSet<String> uniqCheck = new HashSet<String>();
		uniqCheck.add("0");
		if (c != null) {

			if (c.getCount() > 0) {
				while (!c.isAfterLast()) {
					
					Email eData=Email.fromCursor(c);
					if(!uniqCheck.contains(eData.getData())){
						
						emailList.add(eData.getData());
						emailTypeList.add(eData.getType());
						uniqCheck.add(eData.getData());
					}
					c.moveToNext();
				}

			}
			CursorUtils.close(c);
		}

		if (emailList.size() > 0) {
			// data entry
			stEmail = new String[emailList.size()];
			emailList.toArray(stEmail);

		} else {
			stEmail = new String[1];
			stEmail[0] = "No data here";

		}
		
		if (emailList.size() > 0) {
			// data entry
			stEmailType = new String[emailTypeList.size()];
			emailTypeList.toArray(stEmailType);

		} else {
			stEmailType = new String[1];
			stEmailType[0] = "";

		}

		// The "No data here" placeholder is the signal used to hide the email sections. An adapter
		// is still attached, holding one placeholder row.
		if (stEmail[0].equalsIgnoreCase("No data here")) {
			r5.setVisibility(View.GONE);
			l4.setVisibility(View.GONE);
		}

		final ListView emailListView = (ListView) view
				.findViewById(R.id.listViewEmail);

		emailListView.setAdapter(new MyAdapterEmail(getApplicationContext(),
				android.R.layout.simple_list_item_1, R.id.textViewData, stEmail));
		setListViewHeightBasedOnChildren(emailListView);
	}

	/**
	 * Shows the extended address of the first non-deleted address row only. When there are no
	 * rows, or when any step throws, the address sections are hidden.
	 */
	public void addressFromApp(View view) {
		RelativeLayout r6 =(RelativeLayout) view
				.findViewById(R.id.r6);
		LinearLayout r7 = (LinearLayout) view
				.findViewById(R.id.r7);
		LinearLayout l6 = (LinearLayout) view.findViewById(R.id.lr6);
		Cursor c ;

		final String[] addressprojection = null;

		String addressSelID = Address.RESOURCE_ID + "=? AND "+Address.DELETED+"!=?";

		String[] addressselectionArgs = new String[] { String.valueOf(CONTACT_ID),String.valueOf(1) };

		final TextView tvAddress = (TextView) view
				.findViewById(R.id.textViewAddress);

		try {

			c = Address.query(getApplicationContext(), Address.CONTENT_URI, addressprojection, addressSelID, addressselectionArgs, null);

			final int addressRows = c.getCount();

			c.moveToFirst();
			if (addressRows > 0) {

				Address addressData=Address.fromCursor(c);
				String address_st = addressData.getExtended_address();

				tvAddress.setText(address_st);
				CursorUtils.close(c);
			} else {
				r6.setVisibility(View.GONE);
				r7.setVisibility(View.GONE);
				l6.setVisibility(View.GONE);
			}

		} catch (Exception e) {

			e.printStackTrace();

			r6.setVisibility(View.GONE);
			r7.setVisibility(View.GONE);
			l6.setVisibility(View.GONE);


		}
	}
	
	/**
	 * Reads the first postal-address row for the lookup key from the platform data table and shows
	 * its formatted address. When there is no row, or when any step throws, the address sections
	 * are hidden.
	 */
	public void addressFromNative(View view){
		RelativeLayout r6 =(RelativeLayout) view
				.findViewById(R.id.r6);
		LinearLayout r7 = (LinearLayout) view
				.findViewById(R.id.r7);
		LinearLayout l6 = (LinearLayout) view.findViewById(R.id.lr6);
		Cursor c ;
		String addressSelID = "lookup=? AND mimetype =?";

		String[] addressselectionArgs = new String[] { String.valueOf(lookUpKey),
				"vnd.android.cursor.item/postal-address_v2" };
		final TextView tvAddress = (TextView) view
				.findViewById(R.id.textViewAddress);

		try {

			c = getApplicationContext()
					.getContentResolver()
					.query(ContactsContract.Data.CONTENT_URI, null,
							addressSelID, addressselectionArgs, null);
			if(CursorUtils.hasValue(c)){
				c.moveToFirst();
				String address_st = c
						.getString(c
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
				tvAddress.setText(address_st);
			}else{
				r6.setVisibility(View.GONE);
				r7.setVisibility(View.GONE);
				l6.setVisibility(View.GONE);
			}
			CursorUtils.close(c);
		} catch (Exception e) {

			e.printStackTrace();

			r6.setVisibility(View.GONE);
			r7.setVisibility(View.GONE);
			l6.setVisibility(View.GONE);


		}
		
	}

	/**
	 * Reads email rows for the lookup key from the platform data table. Column 0 is the address
	 * because of the projection order, and the numeric type is turned into a label by
	 * getEmailType. Unlike emailFromApp, this path keeps duplicate addresses.
	 */
	public void emailFromNative(View view) {
		LinearLayout r5 = (LinearLayout) view.findViewById(R.id.r5);
		LinearLayout l4 = (LinearLayout) view.findViewById(R.id.lr4);
		Cursor c;
		String emailSelID = "lookup=? AND mimetype =?";
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Email.ADDRESS,
				ContactsContract.CommonDataKinds.Email.TYPE };
		String[] selectionArgs = new String[] { String.valueOf(lookUpKey),
				"vnd.android.cursor.item/email_v2" };

		final ArrayList<String> emailList = new ArrayList<String>();
		final ArrayList<String> emailTypeList = new ArrayList<String>();

		c = getApplicationContext()
				.getContentResolver()
				.query(ContactsContract.Data.CONTENT_URI, projection,
						emailSelID, selectionArgs, null);
		if(CursorUtils.hasValue(c)){
			c.moveToFirst();
			while (!c.isAfterLast()) {
				emailList.add(c.getString(0));
				emailTypeList.add(getEmailType(c
						.getInt(c
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE))));
				c.moveToNext();
			}
		}
		CursorUtils.close(c);
		if (emailList.size() > 0) {
			stEmail = new String[emailList.size()];
			emailList.toArray(stEmail);

		} else {
			stEmail = new String[1];
			stEmail[0] = "No data here";
		}
		if (emailList.size() > 0) {
			stEmailType = new String[emailTypeList.size()];
			emailTypeList.toArray(stEmailType);

		} else {
			stEmailType = new String[1];
			stEmailType[0] = "";

		}

		// Same sentinel check as in emailFromApp: the placeholder hides both email sections.
		if (stEmail[0].equalsIgnoreCase("No data here")) {
			r5.setVisibility(View.GONE);
			l4.setVisibility(View.GONE);
		}

		final ListView emailListView = (ListView) view
				.findViewById(R.id.listViewEmail);

		emailListView.setAdapter(new MyAdapterEmail(getApplicationContext(),
				android.R.layout.simple_list_item_1, R.id.textViewData,
				stEmail));
		setListViewHeightBasedOnChildren(emailListView);
	}

	/**
	 * Reads phone rows for the lookup key from the platform data table. Column 0 is the number
	 * because of the projection order, and the numeric type is turned into a label by
	 * getPhoneType. Empty handling matches phoneFromApp.
	 */
	public void phoneFromNative(View view) {
		RelativeLayout r2 = (RelativeLayout) view.findViewById(R.id.r2);
		LinearLayout r3 = (LinearLayout) view.findViewById(R.id.r3);
		LinearLayout l2 = (LinearLayout) view.findViewById(R.id.lr2);
		Cursor c;
		String phoneSelID = "lookup=? AND mimetype =?";
		
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.TYPE };
		String[] selectionArgs = new String[] { String.valueOf(lookUpKey),
				"vnd.android.cursor.item/phone_v2" };

		final ArrayList<String> phoneList = new ArrayList<String>();
		final ArrayList<String> phoneTypeList = new ArrayList<String>();

		c = getApplicationContext()
				.getContentResolver()
				.query(ContactsContract.Data.CONTENT_URI, projection,
						phoneSelID, selectionArgs, null);
		if(CursorUtils.hasValue(c)){
			c.moveToFirst();
			while (!c.isAfterLast()) {
				phoneList.add(c.getString(0));
				phoneTypeList.add(getPhoneType(c
						.getInt(c
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))));
				c.moveToNext();
			}
		}
		CursorUtils.close(c);
		
		Gson gson = new Gson();
		final String phoneListJson = gson.toJson(phoneList);
		if (phoneList.size() > 0) {
			isPhoneAvailable = true;
			// data Entry
			stPhn = new String[phoneList.size()];
			phoneList.toArray(stPhn);
			if(phoneTypeList.size()>0){
				stPhnType = new String[phoneTypeList.size()];
				phoneTypeList.toArray(stPhnType);
			}
			
		

		} else {
			stPhn = new String[1];
			stPhn[0] = "";
			isPhoneAvailable = false;
			r3.setVisibility(View.GONE);
			r2.setVisibility(View.GONE);
			l2.setVisibility(View.GONE);
		}

		final ListView phoneListView = (ListView) view
				.findViewById(R.id.listViewPhone);

		phoneListView.setAdapter(new MyAdapterPhone(getActivity(),
				android.R.layout.simple_list_item_1, R.id.textViewData, stPhn));

		setListViewHeightBasedOnChildren(phoneListView);
	}

	/**
	 * Maps the platform work, home and mobile phone types to labels. Any other type gives "",
	 * which makes the phone adapter hide the type label.
	 */
	public String getPhoneType(int typeNumber) {
		return (typeNumber==ContactsContract.CommonDataKinds.Phone.TYPE_WORK)?"Work":(typeNumber==ContactsContract.CommonDataKinds.Phone.TYPE_HOME)?"Home":(typeNumber==ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)?"Mobile":"";
	}
	/**
	 * Same mapping for email types. Any other type gives "", which hides the label in the email
	 * adapter.
	 */
	public String getEmailType(int typeNumber) {
		return (typeNumber==ContactsContract.CommonDataKinds.Email.TYPE_WORK)?"Work":(typeNumber==ContactsContract.CommonDataKinds.Email.TYPE_HOME)?"Home":(typeNumber==ContactsContract.CommonDataKinds.Email.TYPE_MOBILE)?"Mobile":"";
	}

	/**
	 * Email row adapter. The row count comes from the array passed to the constructor, but the
	 * text and type are read from the stEmail and stEmailType fields, which hold the same data at
	 * the time the adapter is attached. A new row is inflated on every call, without reusing
	 * convertView.
	 */
	private class MyAdapterEmail extends ArrayAdapter<String> {

		public MyAdapterEmail(Context context, int resource,
				int textViewResourceId, String[] strings) {
			super(context, resource, textViewResourceId, strings);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row2 = convertView;
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row2 = inflater.inflate(
					R.layout.fragment_details_about_listui_email, parent,
					false);
			TextView tvEmail = (TextView) row2
					.findViewById(R.id.textViewData);
			tvEmail.setText(stEmail[position]);
			
			TextView tvEmailType = (TextView) row2
					.findViewById(R.id.textViewType);
			// Rows with an empty type, including the placeholder row, show no type label; other
			// rows show the type in parentheses, for example "(Work)".
			if(TextUtils.isEmpty(stEmailType[position])){
				tvEmailType.setVisibility(View.GONE);
			}
			else{
				tvEmailType.setVisibility(View.VISIBLE);
				tvEmailType.setText("("+stEmailType[position]+")");
			}
			final Button b_email = (Button) row2
					.findViewById(R.id.buttonAction1);
			b_email.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Builds a mailto URI to this row's address with a fixed subject. Any spaces are
					// encoded as %20 so the URI parses.
					StringBuffer buffer = new StringBuffer();
					buffer.append("mailto:");
					buffer.append(stEmail[position]);
					buffer.append("?subject=");
					buffer.append("Subject");

					buffer.append("&body=");

					String uriString = (buffer.toString()).replace(" ", "%20");

					startActivity(Intent.createChooser(new Intent(
							Intent.ACTION_SENDTO, Uri.parse(uriString)),
							"Mail via..."));
				}
			});
			
			return row2;
		}
	}

	/**
	 * Phone row adapter. For the "" placeholder row, only the type label is hidden and no actions
	 * are wired. Real rows show the number and type, and their taps start a call or a message.
	 */
	private class MyAdapterPhone extends ArrayAdapter<String> {

		public MyAdapterPhone(Context context, int resource,
				int textViewResourceId, String[] strings) {
			super(context, resource, textViewResourceId, strings);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row1 = convertView;
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row1 = inflater.inflate(
					R.layout.fragment_details_about_listui_phone, parent, false);
			final TextView tvPhone = (TextView) row1
					.findViewById(R.id.textViewData);
			final TextView tvPhoneType = (TextView) row1
					.findViewById(R.id.textViewType);
			if (!isPhoneAvailable) {
				tvPhoneType.setVisibility(View.GONE);
				tvPhoneType.setVisibility(View.GONE);
			}
			else{
				tvPhone.setText(stPhn[position]);
				
				 if(TextUtils.isEmpty(stPhnType[position])){
					 tvPhoneType.setVisibility(View.GONE);
				}
				else {
					tvPhoneType.setVisibility(View.VISIBLE);
					tvPhoneType.setText("("+stPhnType[position]+")");
				}
				 
				final ImageView b_call = (ImageView) row1
						.findViewById(R.id.buttonAction1);
				
				// The position is captured so each click handler uses the number of its own row.
				final int pos=position;
				
				tvPhone.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// ACTION_CALL places the call directly, with no dialer confirmation, and
						// needs the CALL_PHONE permission at runtime.
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent
								.setData(Uri
										.parse("tel:"
												+ stPhn[pos]));
						startActivity(callIntent);
					}
				});

				b_call.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent
								.setData(Uri
										.parse("tel:"
												+ stPhn[pos]));
						startActivity(callIntent);
					}
				});

				final ImageView b_msg = (ImageView) row1
						.findViewById(R.id.buttonAction2);

				b_msg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						final String subject = "From Yello";
						final String message = "";

						// Opens a plain-text share chooser with a fixed subject, addressed to this
						// row's number.
						Intent email = new Intent(Intent.ACTION_SEND);
						// The row's number is passed under the app's share-contract address key,
						// next to the standard subject and text extras.
						email.putExtra(MessageShareContract.KEY_ADDRESS, stPhn[pos]);
						email.putExtra(Intent.EXTRA_SUBJECT, subject);
						email.putExtra(Intent.EXTRA_TEXT, message);

						email.setType("text/plain");

						startActivity(Intent
								.createChooser(email, "Send Message"));

					}
				});

			}

			return row1;
		}

	}
}
