/*
 * Shows two switchable contact lists: one fed from ContactsQuery URIs and one from the app's
 * Contact table, each filled by a LoaderManager cursor loader and a cursor adapter. The search
 * box, the mine/received switch and the all/users labels all end in restartLoader with loader id
 * 2300 or APP_CONTACT_LOADER_ID. ContactListLoaderCallback then reads the shared fields
 * mSearchTerm, issharedContactsOnly and isUsersOnly to build the query, swaps the result into the
 * matching adapter and updates the search hint. Multi-select state lives in both adapters'
 * selectedIds, and the share button gathers it into one intent. The set* clause builders write
 * selectionStr and selectionArgs, which onCreateLoader reads right after calling one.
 */
package com.pelroza.fragments.contact;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pelroza.activities.drawer_settings.DrawerSettingsData;
import com.pelroza.activities.general.AnySelectionActivity;
import com.pelroza.activities.interfaces.ContactsQuery;
import com.pelroza.activities.tutorial.pref.OverlayDataContact;
import com.pelroza.activities.tutorial.store.OverlayActivityAction;
import com.pelroza.adapters.contact.ContactCursorAdapter;
import com.pelroza.adapters.contact.ContactCursorAdapterApp;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.models.contact.Contact;
import com.pelroza.settings.navigation.FlowSettings;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/**
 * Besides being the fragment, it is the click listener for the five header views registered in
 * onCreateView; onClick dispatches on the view id.
 */
public class ContactCoreFragment extends GoogleAnalyticsFragment implements View.OnClickListener {

    private static final String LIST_STATE = "listState";
    /**
     * mainListView shows loader 2300 results through adapter, and appListView shows
     * APP_CONTACT_LOADER_ID results through adapterApp; setSharedConttactOnly makes exactly one of
     * them visible.
     */
    public ListView mainListView, appListView;

    private LruCache<String, Bitmap> mMemoryCache;

    private ContactCursorAdapter adapter;
    private ContactCursorAdapterApp adapterApp;

    private int currentPosition;


    SQLiteDatabase db;

    Context context;
    EditText searchEditText;
    LinearLayout llay_hide;
    ImageView searchCloseBtn, filter_local_search;
    ImageView share_global;
    FloatingActionButton floatbt_dialpad;
    ArrayList<Long> longtapidList;
    String[] listValuesFromDB;
    AsyncQueryHandler invisible_contact_handler;

    public int invisible_contact_insert_token = 0;

    View rootView;

    public Activity mActivity;

    /**
     * Current filter text, written by the text watcher and by onResume and read by onCreateLoader,
     * which trims it and turns an empty string into null, so null means no filter.
     */
    String mSearchTerm = null;

    public String rootEntity = "Contact";
    public long rootEntitItemId = 0;
    public String rootEntityRepre = "Contacts";

    public final int CODE_ADD_CONTACT = 1;

    /**
     * Set by checkLongtapAfterEffects and the deselect methods, and read through
     * isSelectionModeActive().
     */
    public boolean isSelectionModeActive = false;


    Set<String> foundTagNames = new TreeSet<String>();
    public Set<String> foundListNames = new TreeSet<String>();


    SharedPreferences sharedPref;
    int defaultLocalImport = 0;
    int isLocalImport;
    StringBuilder share_offline_text = new StringBuilder();

    public String getSearch_query_tmp() {
        return search_query_tmp;
    }

    public void setSearch_query_tmp(String search_query_tmp) {
        this.search_query_tmp = search_query_tmp;
    }

    /**
     * Holds the last "search_query" extra seen by getIntentSearchText, so a later call without
     * extras can still return it.
     */
    public String search_query_tmp;
    ImageView ivMyneVsReceived;
    TextView tvAllContacts, tvYelloUsers;

    private Parcelable mListState = null;


    int QUERY_WORKING = 0;

    /**
     * Output of the set* clause builders: each call overwrites both fields, and onCreateLoader
     * hands them to the CursorLoader right after calling one, so that call must come first.
     */
    String selectionStr = null;
    String[] selectionArgs = null;

    /**
     * Reads "search_query" from the hosting activity's intent extras and caches it. When extras
     * exist but lack the key, null is cached and returned; when there are no extras at all, the
     * value cached by an earlier call is returned.
     */
    private String getIntentSearchText() {
        Intent sourceIntent = getActivity().getIntent();
        if (sourceIntent != null) {
            Bundle bundle = sourceIntent.getExtras();
            if (bundle != null) {
                setSearch_query_tmp(bundle.getString("search_query"));
                return bundle.getString("search_query");
            }
        }
        return getSearch_query_tmp();
    }

    public MenuInflater getMenuInflater() {
        return menuInflater;
    }

    public void setMenuInflater(MenuInflater menuInflater) {
        this.menuInflater = menuInflater;
    }

    public MenuInflater menuInflater;

    Toolbar toolbar;

    /**
     * Clears the native adapter's selection (its selectedIds plus the static deSelectAll), leaves
     * selection mode and hides the share button, then does the same for the app adapter. Each half
     * acts only when its adapter has at least one selected id.
     */
    public void deselectSelectedItem() {

        if (adapter.selectedIds.size() > 0) {
            adapter.selectedIds.clear();
            ContactCursorAdapter.deSelectAll();
            setIsSelectionModeActive(false);
            share_global.setVisibility(View.GONE);
        }
        deselectSelectedItemApp();
    }

    public void deselectSelectedItemApp() {

        if (adapterApp.selectedIds.size() > 0) {
            adapterApp.selectedIds.clear();
            ContactCursorAdapterApp.deSelectAll();
            setIsSelectionModeActive(false);
            share_global.setVisibility(View.GONE);
        }
    }


    /**
     * Builds the view and wires the listeners, then sets the starting state: native list visible,
     * "all" highlighted, loader 2300 started. Views are looked up before any listener or adapter
     * is attached to them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        super.onCreateView(inflater, container, savedInstanceState);
        mMemoryCache = BigBangFactory.getInstance(getActivity().getApplicationContext())
                .getLru();

        context = getActivity().getApplicationContext();

        rootView = inflater.inflate(R.layout.fragment_contactlist_core, container,
                false);

        db = BigBangFactory.getInstance(context).getNativeDatabaseHelper().getReadableDatabase();
        ivMyneVsReceived = (ImageView) rootView.findViewById(R.id.iv_mine_vs_received);
        ivMyneVsReceived.setOnClickListener(this);
        tvAllContacts = (TextView) rootView.findViewById(R.id.tv_all);
        tvAllContacts.setOnClickListener(this);
        tvYelloUsers = (TextView) rootView.findViewById(R.id.tv_users);
        tvYelloUsers.setOnClickListener(this);
        TextView tvReceived = (TextView) rootView.findViewById(R.id.tv_received_text);
        tvReceived.setOnClickListener(this);
        TextView tvMine = (TextView) rootView.findViewById(R.id.tv_mine_text);
        tvMine.setOnClickListener(this);

        floatbt_dialpad = (FloatingActionButton) rootView.findViewById(R.id.floatbt_dialpad);
        share_global = (ImageView) rootView.findViewById(R.id.share_bt_global);
        mainListView = (ListView) rootView.findViewById(R.id.mainListView);
        appListView = (ListView) rootView.findViewById(R.id.appListView);

        menuInflater = getActivity().getMenuInflater();

        // Both adapters start without a cursor so the lists can be attached before any data
        // exists; onLoadFinished swaps the loaded cursor in later.
        adapter = new ContactCursorAdapter(context, null,
                0);
        adapterApp = new ContactCursorAdapterApp(context, null, 0);

        llay_hide = (LinearLayout) rootView.findViewById(R.id.llay_hide);
        longtapidList = new ArrayList<Long>();
        // Takes a copy of the values in adapter.selectedIds as they stand at this moment.
        longtapidList.addAll(adapter.selectedIds.values());

        // Show the contact tutorial, and again if tutorials were switched back on
        OverlayActivityAction.displayContactTutorial(getActivity(), context);
        if (DrawerSettingsData.getTutorialState(context)) {
            OverlayDataContact.showAgain(context);
            OverlayActivityAction.displayContactTutorial(getActivity(), context);
        }


        searchEditText = (EditText) rootView.findViewById(R.id.search_view);


        // The same typeface is applied again in setSearchBoxHint each time the hint changes.
        Typeface font_roboto_regular = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "OpenSans-Light.ttf");
        searchEditText.setTypeface(font_roboto_regular);
        searchCloseBtn = (ImageView) rootView.findViewById(R.id.search_clear);
        filter_local_search = (ImageView) rootView.findViewById(R.id.filter_bt);

        searchCloseBtn.setVisibility(View.GONE);

        searchEditText.addTextChangedListener(new TextWatcher() {

                                                  @Override
                                                  public void onTextChanged(final CharSequence s, int start, int before, int count) {

                                                      // Trims the text and restarts a loader only when the
                                                      // trimmed text differs from mSearchTerm, so adding a
                                                      // trailing space (for example "ann" to "ann ")
                                                      // causes no requery. The shared-only flag decides
                                                      // which loader restarts.
                                                      String filterText = s.toString();
                                                      if (filterText != null) {
                                                          filterText = filterText.trim();
                                                      }
                                                      if (!filterText.equals(mSearchTerm)) {
                                                          mSearchTerm = filterText;
                                                          if (QUERY_WORKING == 0) {
                                                              Bundle args = new Bundle();
                                                              args.putString("search_text", mSearchTerm);
                                                              if (issharedContactsOnly) {
                                                                  getLoaderManager().restartLoader(APP_CONTACT_LOADER_ID, args, new ContactListLoaderCallback());
                                                              } else {
                                                                  getLoaderManager().restartLoader(2300, args, new ContactListLoaderCallback());
                                                              }

                                                              QUERY_WORKING = 0;
                                                          }
                                                      }
                                                  }

                                                  @Override
                                                  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                  }

                                                  @Override
                                                  public void afterTextChanged(Editable s) {


                                                  }
                                              }

        );


        // An absent key reads as defaultLocalImport (0), so the flag is written as 1 only while it
        // is still 0.
        sharedPref = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        isLocalImport = sharedPref.getInt(getString(R.string.preference_localimport), defaultLocalImport);
        Log.d("ResourceCheck", "ContactCoreFragment top");
        if (isLocalImport == 0) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(getString(R.string.preference_localimport), 1);
            editor.commit();
        }

        FlowSettings.setFLOW("Contacts");
        mainListView.setAdapter(adapter);
        mainListView.setFastScrollEnabled(true);
        mainListView.setClickable(false);
        mainListView.setLongClickable(false);

        appListView.setAdapter(adapterApp);
        appListView.setFastScrollEnabled(true);
        appListView.setClickable(false);
        appListView.setLongClickable(false);

        // ACTION_DIAL with no data opens the dialer with an empty number.
        floatbt_dialpad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                startActivity(intent);
            }
        });


        adapter.setMainFragment(this);
        adapterApp.setMainFragment(this);

        share_global.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Native ids come first, then app ids, in one list that is sent with its size and
                // the type "contact_contact". The ids are copied before deselectSelectedItem runs,
                // so clearing the selection does not empty what is sent. An exception during
                // deselection is swallowed, and the share activity still starts.
                ArrayList<Long> selectedContactsNative = new ArrayList<Long>();
                ArrayList<Long> selectedContactsApp = new ArrayList<Long>();
                selectedContactsNative.addAll(adapter.getSelectedIds().values());
                selectedContactsApp.addAll(adapterApp.getSelectedIds().values());
                selectedContactsNative.addAll(selectedContactsApp);

                Intent share_intent = new Intent(getActivity().getApplicationContext(), AnySelectionActivity.class);
                share_intent.putExtra("share_resource_type", "contact_contact");
                share_intent.putExtra("share_longtapids", selectedContactsNative);
                share_intent.putExtra("share_number_of_contacts", selectedContactsNative.size());
                share_intent = IntentUtils.getNavigationIntentWithFlags(share_intent);

                try {
                    deselectSelectedItem();


                } catch (Exception e) {
                }

                getActivity().getApplicationContext().startActivity(share_intent);
            }
        });

        // Both adapters get the hosting activity's intent.
        getAdapter().setIntent(getActivity().getIntent());
        adapterApp.setIntent(getActivity().getIntent());


        // Sets the same visible state that setSharedConttactOnly(false) and setUsersOnly(false)
        // would produce, without calling them, so no extra loader restart happens here.
        appListView.setVisibility(View.GONE);
        mainListView.setVisibility(View.VISIBLE);
        Log.d(getClass().getSimpleName(), "Showing native listview");
        ivMyneVsReceived.setImageResource(R.drawable.switch_on_my);
        adapter.setOnlyUser(false);
        tvAllContacts.setTextColor(getResources().getColor(R.color.text_color_blue_highlight));
        tvYelloUsers.setTextColor(getResources().getColor(R.color.text_color_gray_disable));

        // The bundle's text is not read by onCreateLoader, which uses mSearchTerm instead; that
        // field is still null here, so the first load is unfiltered.
        Bundle args = new Bundle();
        args.putString("search_text", "");
        getLoaderManager().restartLoader(2300, args, new ContactListLoaderCallback());


        return rootView;

    }

    /**
     * Builds the search hint from a row count. n = 42 gives "Search 42 contacts". Any n of 0 or
     * less gives "Search  all  contacts", with doubled spaces because each appended piece carries
     * its own spaces. The typeface is loaded from assets again on every call.
     */
    private void setSearchBoxHint(int n) {

        StringBuilder plHolderText = new StringBuilder();
        if(n>0) {
            plHolderText.append("Search ").append(String.valueOf(n)).append(" contacts");
            searchEditText.setHint(plHolderText.toString());
        }else {
            plHolderText.append("Search ").append(" all ").append(" contacts");
            searchEditText.setHint(plHolderText.toString());
        }
            Typeface font_roboto = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "OpenSans-Light.ttf");
            searchEditText.setTypeface(font_roboto);


    }

    /**
     * Recomputes selection mode from both adapters. Any selected id in either one turns it on and
     * slides in the share button; none in both turns it off and hides the button.
     */
    public void checkLongtapAfterEffects() {
        if (adapter.getSelectedIds().size() > 0 || adapterApp.getSelectedIds().size() > 0) {
            setIsSelectionModeActive(true);
            share_global.setVisibility(View.VISIBLE);
            share_global.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in));

        } else {
            setIsSelectionModeActive(false);
            share_global.setVisibility(View.GONE);
        }
    }


    /**
     * Loader id for queries on Contact.CONTENT_URI. The other loader uses the literal 2300
     * everywhere, so the two ids must stay distinct.
     */
    int APP_CONTACT_LOADER_ID = 1;
    /**
     * True shows appListView with app-table contacts; false shows mainListView.
     */
    boolean issharedContactsOnly = false;

    /**
     * Stores the flag, swaps the visible list and the switch image, then restarts the loader for
     * the visible list with the current mSearchTerm. The restart happens even when the flag did
     * not change.
     */
    public void setSharedConttactOnly(boolean isShared) {

        if (issharedContactsOnly == isShared) {
            // do nothing
        } else {
            issharedContactsOnly = isShared;
        }

        if (issharedContactsOnly) {
            appListView.setVisibility(View.VISIBLE);
            mainListView.setVisibility(View.GONE);
            Log.d(getClass().getSimpleName(), "Showing app listview");
            ivMyneVsReceived.setImageResource(R.drawable.switch_recieved);

            Bundle args = new Bundle();
            args.putString("search_text", mSearchTerm);
            getLoaderManager().restartLoader(APP_CONTACT_LOADER_ID, args, new ContactListLoaderCallback());


        } else {
            appListView.setVisibility(View.GONE);
            mainListView.setVisibility(View.VISIBLE);
            Log.d(getClass().getSimpleName(), "Showing native listview");
            ivMyneVsReceived.setImageResource(R.drawable.switch_on_my);

            Bundle args = new Bundle();
            args.putString("search_text", mSearchTerm);
            getLoaderManager().restartLoader(2300, args, new ContactListLoaderCallback());

        }


    }

    /**
     * When true, either list is narrowed to contacts whose user_source_id is positive: directly
     * for the app loader, and through the lookup-key IN clause for loader 2300.
     */
    boolean isUsersOnly = false;

    /**
     * Case-insensitive ascending order on fn. Only the app loader uses it; loader 2300 sorts by
     * sort_key.
     */
    String sortOrder = "fn COLLATE NOCASE ASC ";

    /**
     * Restarts the active loader only when the flag actually changes. The native adapter's
     * only-user flag and the two label colours are set on every call. adapterApp is not given the
     * flag.
     */
    public void setUsersOnly(boolean isUser) {


        if (isUsersOnly == isUser) {
            // do nothing
        } else {
            Log.d(getClass().getSimpleName(), "set user settings" + isUser);
            isUsersOnly = isUser;
            Bundle args = new Bundle();
            args.putString("search_text", mSearchTerm);
            if (issharedContactsOnly) {
                getLoaderManager().restartLoader(APP_CONTACT_LOADER_ID, args, new ContactListLoaderCallback());
            } else {
                getLoaderManager().restartLoader(2300, args, new ContactListLoaderCallback());
            }

        }
        if (isUser) {
            adapter.setOnlyUser(true);
            tvYelloUsers.setTextColor(getResources().getColor(R.color.text_color_blue_highlight));
            tvAllContacts.setTextColor(getResources().getColor(R.color.text_color_gray_disable));
        } else {
            adapter.setOnlyUser(false);
            tvAllContacts.setTextColor(getResources().getColor(R.color.text_color_blue_highlight));
            tvYelloUsers.setTextColor(getResources().getColor(R.color.text_color_gray_disable));
        }


    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * When the native adapter's NEED_TO_RELOAD flag is set, copies the search box text into
     * mSearchTerm and clears the flag. No loader restarts here, so the term takes effect on the
     * next restart. Any exception is swallowed.
     */
    @Override
    public void onResume() {

        super.onResume();
        if (adapter != null) {
            if (adapter.NEED_TO_RELOAD) {
                try {
                    mSearchTerm = searchEditText.getText().toString();
                    adapter.NEED_TO_RELOAD = false;
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Scrolls mainListView to the int stored as "post" in the "temp" preferences when it is 0 or
     * more; -1 stands for an absent value. A failing setSelection is only logged.
     */
    public void keepSameSateOnContactList() {

        SharedPreferences sharedPref = getActivity().getApplicationContext().getSharedPreferences(
                "temp", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains("post")) {
                int post = sharedPref.getInt("post", -1);
                if (post > -1) {
                    try {
                        mainListView.setSelection(post);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                sharedPref.getAll().clear();
            }
        }

    }

    /**
     * Joins the local_lookup_key of every Contact row with is_shared = 1 into one quoted REGEXP
     * alternation. For example, keys a1 and b2 give "lookup REGEXP 'a1|b2' ". The keys sit inline
     * in the string, so selectionArgs ends null. With no rows, a fixed literal closes the quote.
     * The result is both stored and returned.
     */
    public String setAllSharedContacts() {
        Cursor c = context.getContentResolver().query(Contact.CONTENT_URI, null, "is_shared =? AND local_lookup_key IS NOT NULL", new String[]{String.valueOf(1)}, null);

        selectionStr = "lookup REGEXP '";
        if (CursorUtils.hasValue(c)) {
            // The array is sized to the row count and filled in step with the clause for the
            // per-key log, then reset to null before returning.
            selectionArgs = new String[c.getCount()];
            c.moveToFirst();

            selectionStr += c.getString(c.getColumnIndex("local_lookup_key"));
            selectionArgs[0] = c.getString(c.getColumnIndex("local_lookup_key"));
            // Starts at 1 because row 0 was read after moveToFirst; each pass advances one row, so
            // getCount rows are read in total.
            for (int i = 1; i < selectionArgs.length; i++) {
                c.moveToNext();
                selectionStr += "|" + c.getString(c.getColumnIndex("local_lookup_key"));
                selectionArgs[i] = c.getString(c.getColumnIndex("local_lookup_key"));
                Log.d(this.getClass().getSimpleName(), "LookUpKey: " + selectionArgs[i]);
            }

            selectionStr += "' ";

            Log.d(this.getClass().getSimpleName(), "All shared contacts" + selectionStr);
            CursorUtils.close(c);

        } else {
            selectionStr = selectionStr + "----1'";
        }
        CursorUtils.close(c);

        selectionArgs = null;

        return selectionStr;
    }

    /**
     * Same build as setAllSharedContacts, restricted further to rows whose user_source_id is above
     * 0.
     */
    public String setUsersOfSharedContacts() {
        Cursor c = context.getContentResolver().query(Contact.CONTENT_URI, null, "is_shared =? AND user_source_id > ? AND local_lookup_key IS NOT NULL", new String[]{String.valueOf(1), String.valueOf(0)}, null);

        selectionStr = "lookup REGEXP '";
        if (CursorUtils.hasValue(c)) {
            selectionArgs = new String[c.getCount()];
            c.moveToFirst();

            selectionStr += c.getString(c.getColumnIndex("local_lookup_key"));
            selectionArgs[0] = c.getString(c.getColumnIndex("local_lookup_key"));
            for (int i = 1; i < selectionArgs.length; i++) {
                c.moveToNext();
                selectionStr += "|" + c.getString(c.getColumnIndex("local_lookup_key"));
                selectionArgs[i] = c.getString(c.getColumnIndex("local_lookup_key"));
                Log.d(this.getClass().getSimpleName(), "LookUpKey: " + selectionArgs[i]);
            }

            selectionStr += "' ";

            Log.d(this.getClass().getSimpleName(), "All shared contacts" + selectionStr);
            CursorUtils.close(c);

        } else {
            selectionStr = selectionStr + "----1'";
        }
        CursorUtils.close(c);

        selectionArgs = null;

        return selectionStr;
    }

    /**
     * Same REGEXP build over every row with a positive user_source_id, whether shared or not.
     */
    public String setUsersOfAllContacts() {
        Cursor c = context.getContentResolver().query(Contact.CONTENT_URI, null, "user_source_id > ? AND local_lookup_key IS NOT NULL", new String[]{String.valueOf(0)}, null);

        selectionStr = "lookup REGEXP '";
        if (CursorUtils.hasValue(c)) {
            selectionArgs = new String[c.getCount()];
            c.moveToFirst();

            selectionStr += c.getString(c.getColumnIndex("local_lookup_key"));
            selectionArgs[0] = c.getString(c.getColumnIndex("local_lookup_key"));
            for (int i = 1; i < selectionArgs.length; i++) {
                c.moveToNext();
                selectionStr += "|" + c.getString(c.getColumnIndex("local_lookup_key"));
                selectionArgs[i] = c.getString(c.getColumnIndex("local_lookup_key"));
                Log.d(this.getClass().getSimpleName(), "LookUpKey: " + selectionArgs[i]);
            }

            selectionStr += "' ";

            Log.d(this.getClass().getSimpleName(), "All shared contacts" + selectionStr);
            CursorUtils.close(c);

        } else {
            CursorUtils.close(c);
            selectionStr = selectionStr + "----1'";
        }
        selectionArgs = null;

        return selectionStr;
    }

    /**
     * Emits one "lookup LIKE ?" per key, joined by OR, and binds the keys through selectionArgs.
     * Three keys give "lookup LIKE ? OR lookup LIKE ? OR lookup LIKE ?" with three args. With no
     * rows, the single placeholder is bound to a fixed literal.
     */
    public String setUsersOfAllContactsByLIKE() {
        Cursor c = context.getContentResolver().query(Contact.CONTENT_URI, null, "user_source_id > ? AND local_lookup_key IS NOT NULL", new String[]{String.valueOf(0)}, null);

        selectionStr = "lookup LIKE ?";
        if (CursorUtils.hasValue(c)) {
            selectionArgs = new String[c.getCount()];
            c.moveToFirst();


            selectionArgs[0] = c.getString(c.getColumnIndex("local_lookup_key"));
            for (int i = 1; i < selectionArgs.length; i++) {
                c.moveToNext();
                selectionStr += " OR lookup LIKE ?";
                selectionArgs[i] = c.getString(c.getColumnIndex("local_lookup_key"));
                Log.d(this.getClass().getSimpleName(), "LookUpKey: " + selectionArgs[i]);
            }

            Log.d(this.getClass().getSimpleName(), "All shared contacts" + selectionStr);
            CursorUtils.close(c);

        } else {
            CursorUtils.close(c);
            selectionArgs = new String[]{"----1"};
        }

        return selectionStr;
    }

    /**
     * onCreateLoader uses this builder for loader 2300 in users-only mode. Three keys give "lookup
     * IN ( ? , ? , ? )" with three args. With no rows the clause is "lookup IN ( ? )" with one
     * fixed arg, so the placeholder count always equals the array length.
     */
    public String setUsersOfAllContactsByIN() {
        Cursor c = context.getContentResolver().query(Contact.CONTENT_URI, null, "user_source_id > ? AND local_lookup_key IS NOT NULL", new String[]{String.valueOf(0)}, null);

        selectionStr = "lookup IN ( ?";
        if (CursorUtils.hasValue(c)) {
            selectionArgs = new String[c.getCount()];
            c.moveToFirst();


            selectionArgs[0] = c.getString(c.getColumnIndex("local_lookup_key"));
            for (int i = 1; i < selectionArgs.length; i++) {
                c.moveToNext();
                selectionStr += " , ?";
                selectionArgs[i] = c.getString(c.getColumnIndex("local_lookup_key"));
                Log.d(this.getClass().getSimpleName(), "LookUpKey: " + selectionArgs[i]);
            }

            Log.d(this.getClass().getSimpleName(), "All shared contacts" + selectionStr);
            CursorUtils.close(c);

        } else {
            CursorUtils.close(c);
            selectionArgs = new String[]{"----1"};
        }

        // The closing parenthesis is appended on both paths, so the clause is balanced whether or
        // not rows were found.
        selectionStr+=" )";
        return selectionStr;
    }

    /**
     * A new instance is passed on each restartLoader. Queries are built from the fragment's fields
     * at creation time; the "search_text" bundle entry is never read.
     */
    public class ContactListLoaderCallback implements
            LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle inputArgs) {

            // Normalises mSearchTerm in place: trims it, and turns an empty result into null, so
            // later checks only need to test for null.
            Uri contentUri;
            if (mSearchTerm != null) {
                mSearchTerm = mSearchTerm.trim();
            }

            if (mSearchTerm != null && mSearchTerm.length() == 0) {
                mSearchTerm = null;
            }


            // With no term, loader 2300 queries ContactsQuery.CONTENT_URI. With a term, the term
            // is encoded and appended to FILTER_URI, so "ann lee" becomes the path segment
            // "ann%20lee".
            if (id == 2300) {
                Uri baseUri;

                if (mSearchTerm == null) {
                    baseUri = ContactsQuery.CONTENT_URI;

                } else {

                    baseUri = Uri.withAppendedPath(ContactsQuery.FILTER_URI,
                            Uri.encode(mSearchTerm));

                }

                // setUsersOfAllContactsByIN must run before the CursorLoader is built, because the
                // constructor arguments read selectionStr and selectionArgs. Otherwise the query
                // keeps rows with a non-empty display_name in a visible group.
                if(!issharedContactsOnly&&isUsersOnly){
                    setUsersOfAllContactsByIN();
                    contentUri = baseUri;
                    return new CursorLoader(
                            getActivity(),
                            contentUri,
                            ContactsQuery.PROJECTION,
                            selectionStr,
                            selectionArgs,
                            "sort_key");
                }else {
                    contentUri = baseUri;
                    return new CursorLoader(
                            getActivity(),
                            contentUri,
                            ContactsQuery.PROJECTION,
                            "display_name<>'' AND in_visible_group=1",
                            null,
                            "sort_key");
                }

            } else if(id == APP_CONTACT_LOADER_ID) {
                    // Both branches require is_shared = 1, and the users branch also requires
                    // user_source_id > 0. A term such as "ann" binds "%ann%", which matches it
                    // anywhere in fn. When shared-only mode is off, neither branch sets s, so
                    // control falls through to the error log and null.
                    String s = null;
                    String[] sArgs = null;
                    if (issharedContactsOnly&&isUsersOnly) {
                        if (mSearchTerm != null && mSearchTerm.length() > 0) {
                            s = "is_shared =? AND fn LIKE ? AND user_source_id >?";
                            sArgs = new String[]{"1", "%" + mSearchTerm + "%", "0"};
                        } else {
                            s = "is_shared =? AND user_source_id >? ";
                            sArgs = new String[]{"1", "0"};
                        }

                    }
                    else if (issharedContactsOnly&&!isUsersOnly) {
                        if (mSearchTerm != null && mSearchTerm.length() > 0) {
                            s = "is_shared =? AND fn LIKE ? ";
                            sArgs = new String[]{"1", "%" + mSearchTerm + "%"};
                        } else {
                            s = "is_shared =?";
                            sArgs = new String[]{"1"};
                        }

                    }

                    // Only the shared contacts view has a query for this loader
                    if (s != null) {
                        return new CursorLoader(
                                getActivity(),
                                Contact.CONTENT_URI,
                                null,
                                s, sArgs,
                                sortOrder
                        );
                    }

                }

            // Reached for an unknown id, and for the app loader id while shared-only mode is off.
            Log.e("Error in Query:", "onCreateLoader - incorrect ID provided (" + id + ")");
                return null;
            }


        /**
         * App results reach adapterApp only while shared-only mode is on; otherwise only loader
         * 2300 results are used, so an app load that finishes after switching back to native is
         * dropped. The hint follows the row count: 120 rows give "Search 120 contacts", and an
         * empty or null cursor gives the "all" wording. The cursor is swapped in even when empty
         * so the list clears.
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

            if(issharedContactsOnly&&loader.getId()==APP_CONTACT_LOADER_ID){
                if (CursorUtils.hasValue(data)) {
                    int n=data.getCount();

                    setSearchBoxHint(n);

                    data.moveToFirst();
                    adapterApp.swapCursor(data);
                    adapterApp.notifyDataSetChanged();
                } else {
                    setSearchBoxHint(0);
                    adapterApp.swapCursor(data);
                    adapterApp.notifyDataSetChanged();
                }

            } else {

            if (loader.getId() == 2300) {
                if (CursorUtils.hasValue(data)) {
                    int n=data.getCount();

                    setSearchBoxHint(n);

                    data.moveToFirst();
                    getAdapter().swapCursor(data);
                    getAdapter().notifyDataSetChanged();
                } else {
                    setSearchBoxHint(0);
                    getAdapter().swapCursor(data);
                    getAdapter().notifyDataSetChanged();
                }

            }
        }
        }

        /**
         * Drops the cursor from the matching adapter with swapCursor(null) and resets the hint,
         * using the same mode and id routing as onLoadFinished.
         */
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if(issharedContactsOnly&&loader.getId()==APP_CONTACT_LOADER_ID) {
                //Removing the reference
                adapterApp.swapCursor(null);
                adapterApp.notifyDataSetChanged();
                setSearchBoxHint(0);

            }else {
            if (loader.getId() == 2300) {
                //Removing the reference
                getAdapter().swapCursor(null);
                getAdapter().notifyDataSetChanged();
                setSearchBoxHint(0);
            }
        }
        }

    }


    public ContactCursorAdapter getAdapter() {
        return adapter;
    }


    public void setAdapter(ContactCursorAdapter adapter) {
        this.adapter = adapter;
    }


    /**
     * The received label switches to shared only when that mode is off, and the mine label
     * switches back only when it is on. The switch image always toggles. The all and users labels
     * call setUsersOnly only on a change. Because setSharedConttactOnly always restarts a loader,
     * these guards prevent reloads on repeated taps of the same label.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.tv_received_text:
                if (!issharedContactsOnly) {
                    setSharedConttactOnly(issharedContactsOnly ? false : true);
                }
                break;

            case R.id.tv_mine_text:
                if (issharedContactsOnly) {
                    setSharedConttactOnly(issharedContactsOnly ? false : true);
                }
                break;

            case R.id.iv_mine_vs_received:

                setSharedConttactOnly(issharedContactsOnly ? false : true);
                break;

            case R.id.tv_all:
                Log.d(this.getClass().getSimpleName(), "All clicked");
                if(isUsersOnly) {
                    setUsersOnly(false);
                }
                break;
            case R.id.tv_users:
                Log.d(this.getClass().getSimpleName(), "Users clicked");
                if(!isUsersOnly){
                    setUsersOnly(true);
                }
                break;


        }
    }

    public boolean isSelectionModeActive() {
        return isSelectionModeActive;
    }

    public void setIsSelectionModeActive(boolean isSelectionModeActive) {
        this.isSelectionModeActive = isSelectionModeActive;
    }


}
