/*
 * Shows one custom list's details: its capitalised name, initial letter, member count and a
 * two-page pager with people and activity tabs. onCreate inflates the layout and wires the views
 * through setDesign. Each onResume calls initiationWork, which syncs the tab styling with the
 * pager, starts changeTitle and re-binds the pager and share listeners. changeTitle loads the name
 * and count on a background thread; get_list_name also sets sourceId there. The main-thread step
 * then uses sourceId to show the share button and, on the first load per activity instance only,
 * to request a pull sync of that list.
 */
package com.pelroza.activities.customlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelroza.activities.general.AnySelectionActivity;
import com.pelroza.activities.general.ListDetailsTabActivity;
import com.pelroza.fragments.customlist.CustomListHeaderInterface;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.settings.navigation.FlowSettings;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.utils.sync.SyncUtils;
import com.pelroza.yello.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomListDetails extends FragmentActivity implements View.OnClickListener,
        CustomListHeaderInterface{
    Context context;
    /**
     * Starts true in onCreate and is set false once a sync is requested, so later resumes of the
     * same instance do not request another sync.
     */
    boolean doRefreshTheList;
    ImageView ivEdit;
    private ImageView iv_home;
    private TextView tv_len;
    private TextView tv_name;

    private ViewPager viewPager;
    private ListDetailsTabActivity mAdapter;
    private String[] tabs = {"PEOPLE", "ACTIVITY"};
    /**
     * 0 is the people page and 1 the activity page; changetab styles only these two values.
     */
    private int custom_tab_position = 0;
    LinearLayout tab_list, tab_log;
    ImageView shareCustomListFabButton = null;

    TextView tv_list_select, tv_log_select;
    String name = "";
    /**
     * Stays 0 until get_list_name finds a row. Zero or below hides the share button and prevents a
     * sync request.
     */
    long sourceId = 0;
    TextView listinitials;

    @Override
    protected void onResume() {
        // setDesign must have run first, since this reads the pager that setDesign creates.
        initiationWork();
        super.onResume();

    }

    public void setDesign() {
        listinitials = (TextView) findViewById(R.id.listinitials);
        tv_name = (TextView) findViewById(R.id.tv_list_name);
        tv_len = (TextView) findViewById(R.id.tv_list_length);


        iv_home = (ImageView) findViewById(R.id.iv_home);
        iv_home.setOnClickListener(this);
        ivEdit = (ImageView) findViewById(R.id.iv_edit);
        ivEdit.setOnClickListener(this);


        tv_list_select = (TextView) findViewById(R.id.tv_tab_list_select);
        tv_log_select = (TextView) findViewById(R.id.tv_tab_log_select);
        tab_list = (LinearLayout) findViewById(R.id.tab_list);
        tab_log = (LinearLayout) findViewById(R.id.tab_log);
        tab_list.setOnClickListener(this);
        tab_log.setOnClickListener(this);


        viewPager = (ViewPager) findViewById(R.id.pager_share);
        mAdapter = new ListDetailsTabActivity(getSupportFragmentManager());
        viewPager.setAdapter(mAdapter);

    }

    public void initiationWork() {


        // Re-reads the pager's page so the tab highlight matches a page the user swiped to before
        // leaving.
        custom_tab_position = viewPager.getCurrentItem();

        changetab();
        changeTitle();
        viewPager
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int position) {
                        custom_tab_position = position;
                        changetab();
                    }

                    @Override
                    public void onPageScrolled(int pos, float posOff,
                                               int posOffPxl) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int pos) {

                    }
                });

        // A missing "listId" extra gives 0, and the name lookup then usually finds no row.
        final Long id = getIntent().getLongExtra("listId", 0);

        // Copied into a final local so the anonymous click listener can capture it.
        final long finalCustomListId = id;
        shareCustomListFabButton = (ImageView) findViewById(R.id.fab_share_custom_list);

        shareCustomListFabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share_intent = new Intent(context, AnySelectionActivity.class);
                ArrayList<Long> longtapidList = new ArrayList<Long>();
                longtapidList.add(finalCustomListId);

                share_intent.putExtra("share_resource_type", CustomList.TABLE_NAME);
                share_intent.putExtra("share_longtapids", longtapidList);
                // The id list always holds exactly one entry here, so this count is always 1.
                share_intent.putExtra("share_number_of_contacts", longtapidList.size());

                share_intent = IntentUtils.getNavigationIntentWithFlags(share_intent);
                context.startActivity(share_intent);
            }
        });


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_list_details);
        context = getApplicationContext();
        doRefreshTheList = true;


        setDesign();

    }

    public void triggerSyncByListId(long listSourceId) {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // "track_update" is a JSON object stored as a string and keyed by list source id. A
            // missing preference parses as {}, so for source id 12 it becomes {"12":"0"}.
            JSONObject trackLastUpdated = new JSONObject(mPref.getString("track_update", new JSONObject().toString()));
            SharedPreferences.Editor edit = mPref.edit();
            trackLastUpdated.put(String.valueOf(listSourceId), "0");
            edit.putString("track_update", trackLastUpdated.toString());
            edit.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("resource_id", String.valueOf(listSourceId));
        bundle.putString("syncOperation", "customlistSync");
        bundle.putString("syncDirection", "syncDirectionPull");
        // Requests a pull of just this list, identified by its source id rather than the local row
        // id.
        SyncUtils.TriggerRefresh(context, bundle);
        doRefreshTheList = false;
    }

    public String get_list_name(Long id) {
        String name = "";
        // Looks up the list by its local row id, the same value passed in the "listId" extra.
        Cursor customLListCursor = CustomList.query(context, CustomList.CONTENT_URI, null, CustomList.ID + "= ?", new String[]{String.valueOf(id)}, null);
        if (CursorUtils.hasValue(customLListCursor)) {
            CustomList customListItem = CustomList.fromCursor(customLListCursor);
            name = customListItem.getName();
            sourceId = customListItem.getSource_id();
            // The field keeps a lowercased copy, but the method returns the name in its stored
            // case. An empty string is returned, and sourceId is left unchanged, when no row
            // matches.
            this.name = name.toLowerCase();
            customListItem.setName(name.toLowerCase());
        }
        CursorUtils.close(customLListCursor);
        return name;
    }

    public int get_list_length(Long id) {
        Cursor listres;
        int len = 0;
        // The result is the number of member rows whose list_id matches; a null or empty cursor
        // gives 0.
        listres = CustomListResource.query(context, CustomListResource.CONTENT_URI, null, "list_id = ?", new String[]{String.valueOf(id)}, null);
        if (CursorUtils.hasValue(listres)) {
            len = listres.getCount();
        }
        CursorUtils.close(listres);

        return len;
    }


    public void changetab() {
        // Position 0 highlights the people label and its underline in blue and greys out the
        // activity tab; position 1 does the reverse.
        if (custom_tab_position == 0) {
            ((TextView) findViewById(R.id.custom_list_people_tab)).setTextColor(Color.parseColor("#0d6fff"));
            ((TextView) findViewById(R.id.custom_list_activity)).setTextColor(Color.parseColor("#9ba2ac"));
            tv_list_select.setBackgroundColor(Color.parseColor("#0d6fff"));
            tv_log_select.setBackgroundColor(Color.parseColor("#ffffff"));
        } else if (custom_tab_position == 1) {
            ((TextView) findViewById(R.id.custom_list_people_tab)).setTextColor(Color.parseColor("#9ba2ac"));
            ((TextView) findViewById(R.id.custom_list_activity)).setTextColor(Color.parseColor("#0d6fff"));
            tv_list_select.setBackgroundColor(Color.parseColor("#ffffff"));
            tv_log_select.setBackgroundColor(Color.parseColor("#0d6fff"));
        }

    }

    public Activity getActivity() {
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The home icon only closes this screen.
            case R.id.iv_home:
                finish();
                break;

            case R.id.iv_edit:
                Intent intent = new Intent(context, CustomListEdit.class);
                intent = IntentUtils.getNavigationIntentWithFlags(intent);
                // Passes on the same listId this screen received, so the edit screen opens the
                // same list.
                intent.putExtra("listId", getIntent().getLongExtra("listId", 0));
                intent.putExtra("ENTITY","CustomList");
                // Sets a flow value held by FlowSettings before the edit screen starts.
                FlowSettings.setFLOW("CustomList");
                intent.putExtra("flag", "customlist");
                startActivity(intent);
                break;

            case R.id.tab_list:
                // Acts only when switching pages; tapping the tab that is already active does
                // nothing.
                if (custom_tab_position == 1) {
                    custom_tab_position = 0;
                    viewPager.setCurrentItem(custom_tab_position);
                    changetab();
                }
                break;

            case R.id.tab_log:
                if (custom_tab_position == 0) {
                    custom_tab_position = 1;
                    viewPager.setCurrentItem(custom_tab_position);
                    changetab();
                }
                break;
        }


    }

    @Override
    public void changeTitle() {
        new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... params) {
                // Runs off the main thread; get_list_name also writes sourceId here, and
                // onPostExecute reads it afterwards.
                Long id = getIntent().getLongExtra("listId", 0);
                String name = get_list_name(id);
                if (name.length() > 0) {
                    // Only the first character is upper-cased and the rest keep their stored case,
                    // so "my list" becomes "My list". An empty name is passed through unchanged.
                    String first_latter = String.valueOf(name.charAt(0));
                    first_latter = first_latter.toUpperCase();
                    name = name.substring(1, name.length());
                    name = first_latter + name;
                }
                // The count comes from CustomListResource.getCountofListByID, not from
                // get_list_length.
                long count = CustomListResource.getCountofListByID(context, id);
                Bundle bundle = new Bundle();
                bundle.putString("name", name);
                bundle.putLong("count", count);
                return bundle;
            }

            @Override
            protected void onPostExecute(Bundle bundle) {
                super.onPostExecute(bundle);
                tv_name.setText(bundle.getString("name"));
                // Math.min keeps the subsequence within bounds: a one-character initial for a
                // named list, and an empty initial for an empty name.
                listinitials.setText(tv_name.getText().subSequence(0, Math.min(1, tv_name.getText().length())));
                tv_len.setText(" (" + String.valueOf(bundle.getLong("count")) + ")");
                if (sourceId > 0) {
                    shareCustomListFabButton.setVisibility(View.VISIBLE);
                } else {
                    shareCustomListFabButton.setVisibility(View.GONE);
                }

                // Both conditions are needed: a list without a positive source id cannot be synced
                // by id, and doRefreshTheList limits the request to the first load.
                if (doRefreshTheList && sourceId > 0) {
                    triggerSyncByListId(sourceId);
                }
            }

        }.execute();

    }


}
