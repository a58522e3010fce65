/*
 * Hosts the main contacts screen: a four-page pager for contacts, lists, groups and call logs with
 * a hand-built tab bar, a navigation drawer, and toolbar actions that open the add screens for
 * contacts, tags, lists and groups. onCreate first prepares preferences, the database and the
 * group_contents table. It shows the screen only when an account of the app's type is registered;
 * otherwise it asks AccountManager to add one and finishes. Tab taps and pager swipes both end in
 * setSelected, which keeps the icon row, the selectedposition field and the pager page in step. On
 * the groups page setSelected also starts duplicate-group cleanup and, once per activity instance,
 * a full group push. Background work runs in AsyncTasks: the contact import started by
 * checkImport, a GroupPushTask on every resume, and the inner duplicate-group remover.
 */
package com.pelroza.activities.base;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.pelroza.activities.analytics.GoogleAnalyticsActivity;
import com.pelroza.activities.authentication.AuthHome;
import com.pelroza.activities.contact.AddContact;
import com.pelroza.activities.customlist.CustomList_Add_New;
import com.pelroza.activities.drawer.ListTagTabsActivity;
import com.pelroza.activities.drawer.user_group.UserGroupFromDrawerActivity;
import com.pelroza.activities.drawer_settings.DrawerSettingsActivity;
import com.pelroza.activities.drawer_settings.DrawerSettingsData;
import com.pelroza.activities.group.GroupPushTask;
import com.pelroza.activities.group.Group_Add_New;
import com.pelroza.activities.merge.MergeActivity;
import com.pelroza.activities.shareio.ShareIOTabActivity;
import com.pelroza.activities.sync.SyncTestActivity;
import com.pelroza.activities.tagging.Tag_Add_New;
import com.pelroza.activities.tutorial.pref.OverlayDataList;
import com.pelroza.activities.tutorial.pref.OverlayDataTag;
import com.pelroza.activities.tutorial.store.OverlayActivityAction;
import com.pelroza.adapters.base.CoreViewPagerAdapter;
import com.pelroza.adapters.customlist.CustomListAdpaterLongtap;
import com.pelroza.asynctasks.contact.AsyncContentFetcher;
import com.pelroza.contracts.navigation.NavigationContract;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.fragments.base.CoreFragmentDrawer;
import com.pelroza.fragments.contact.ContactCoreFragment;
import com.pelroza.fragments.customlist.CustomListFragment;
import com.pelroza.fragments.customtab.CustomTab;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.group.Group;
import com.pelroza.models.group.GroupResource;
import com.pelroza.models.tagging.Tags;
import com.pelroza.services.authentication.ContactFetchingService;
import com.pelroza.services.localresync.LocalResyncService;
import com.pelroza.settings.analytics.ReportingSettings;
import com.pelroza.settings.authentication.AccountGeneralSettings;
import com.pelroza.utils.authentication.AuthenticationUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.utils.sync.SyncUtils;
import com.pelroza.utils.ui.LineOfListView;
import com.pelroza.utils.ui.TagChipAutoComplete;
import com.pelroza.utils.ui.TagChipData;
import com.pelroza.yello.R;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Activity that is its own drawer listener and the click listener for every tab view, so drawer
 * rows and tab taps are routed to onDrawerItemSelected and clickWork.
 */
@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class CoreContactListActivity extends GoogleAnalyticsActivity  implements ContactFetchingService, CoreFragmentDrawer.FragmentDrawerListener,View.OnClickListener {

	/**
	 * Indices here are pager page indices, read by onPageSelected and onCreate for the title. The
	 * fifth entry, Tags, has no page, because the adapter is built with Titles.length-1 = 4 pages.
	 */
	CharSequence Titles[] = {"Contacts"," Lists ","Groups","Call logs","Tags"};
	//Change all the occurrences of tabcount
	public int [] tabIcons = {R.drawable.deselect_contact_icon, R.drawable.deselect_list_icon,R.drawable.deselect_group_icon,  R.drawable.deselect_call_log_icon,R.drawable.cx_tag};
	/**
	 * Both arrays must stay four long and in tab order. setItems sizes the bitmap arrays from
	 * selectedTabIcons.length and reads deSelectedTabIcons at the same index.
	 */
	public int [] selectedTabIcons = {R.drawable.select_contact_icon, R.drawable.select_list_icon,R.drawable.select_group_icon,R.drawable.select_call_log_icon};
	public int [] deSelectedTabIcons = {R.drawable.deselect_contact_icon, R.drawable.deselect_list_icon,R.drawable.deselect_group_icon,  R.drawable.deselect_call_log_icon};

	private static boolean isUserDataMigrationRunning = false;
	public static Object userDataMigrationLock  = new Object();
	
	/**
	 * Found in the layout in onCreate and wired to the drawer layout and toolbar there; row taps
	 * come back through onDrawerItemSelected.
	 */
	private CoreFragmentDrawer drawerFragment;
	
	SharedPreferences mPref;
	
	/**
	 * Preference key. When it is true, onCreate marks the background import as not needed and
	 * sign-in as complete.
	 */
	final String welcomeScreenShownPref =  "welcomeScreenShown";
	
	/***
	 * Tag Autocompetion textview definition
	 */
	ArrayList<TagChipData> tagchips_longtap=new ArrayList<TagChipData>();
	/**
	 * Suggestion chips for the tag field, filled from the stored tags in tag_popup.
	 */
	ArrayList<TagChipData> tagchips=new ArrayList<TagChipData>();
	/**
	 * Names of the chips now in the tag field, kept by the token listener. The TreeSet keeps them
	 * sorted and without duplicates, and it is emptied after every SAVE.
	 */
	Set<String> foundTagNames = new TreeSet<String>();
	/**
	 * Shared by the SAVE handlers of list_popup and group_popup, which fill it, copy it into the
	 * launch intent and clear it.
	 */
	public Set<String> foundListNames = new TreeSet<String>();
	public final int CODE_ADD_CONTACT = 1;
	
	private Toolbar mToolbar;
	SQLiteDatabase db;
	ViewPager pager;
	CoreViewPagerAdapter tab_adapter;
	GoogleApiClient mGoogleApiClient;
	Location mLastLocation;
	/**
	 * Tab index from 0 to 3 that is drawn as selected. clickWork compares against it so that
	 * tapping the current tab does nothing.
	 */
	int selectedposition = 0;
	/**
	 * Decoded once in setItems and indexed by tab, so switching tabs only swaps bitmaps.
	 */
	Bitmap []deSelectedBitmap;
	Bitmap []selectedBitmap;
	/**
	 * Four entries each, one per tab, filled in tabByCustom from the tab1..tab4 views.
	 */
	ImageView[] ivTab = new ImageView[4];
	TextView[] tvTab = new TextView[4];
	TextView[] tvTabText =new TextView[4];
	/**
	 * Both colours are resolved in tabByCustom before setSelected first reads them.
	 */
	int deSelectTextColor;
	int indicatorColor;
	/**
	 * Application context, set only on the signed-in path of onCreate. GroupPushTask and
	 * deleteUnWantedGroup use it.
	 */
	Context context;
	CustomTab customtab;
	/**
	 * Stays true until the groups page is first selected; syncGroup clears it so the full group
	 * push runs once per activity instance.
	 */
	boolean updateAllGroupsData = true;
	ArrayList<Long> longtapidList;
	
	// LruCache
	private LruCache<String, Bitmap> mMemoryCache;			
	
	/**
	 * Returns true when the background import flag is set, which is also its default when absent.
	 * In that case it starts AsyncContentFetcher unless the fetcher reports it is already running.
	 * Otherwise it returns false and pulls shared data through checkRefresh instead.
	 */
	@SuppressWarnings({ "static-access" })
	public boolean checkImport(){
		boolean toimport = true;
		if(mPref.getBoolean(AuthenticationUtils.BACKGROUND_IMPORT_NEED,true)) {
			Log.d("Starting import","-----------------Calling AsynContetFeatcher----------------");
			// The fetcher receives mMemoryCache and the db handle, so onCreate must assign both
			// before calling this method.
			AsyncContentFetcher acf = new AsyncContentFetcher(this,getApplicationContext(),db,mMemoryCache);
			if(!acf.isRunning){
				// THREAD_POOL_EXECUTOR runs the import in parallel instead of on AsyncTask's
				// serial queue, so it does not wait behind tasks started with execute(), such as
				// deleteUnWantedGroup.
				acf.executeOnExecutor(acf.THREAD_POOL_EXECUTOR,null);
			}
		}else {
			toimport = false;

			checkRefresh();
		}
		
		return toimport;
		
	}
	
	/**
	 * Opens the authentication home screen; isNew is passed on as the IS_ADDING_ACCOUNT extra.
	 */
	public void openSignUpHome(boolean isNew){
		Intent intent =new Intent(getApplicationContext(),AuthHome.class);
		intent.putExtra("IS_ADDING_ACCOUNT", isNew);
		startActivity(intent);
		
	}
	
	/**
	 * Asks AccountManager to add an account of the app's type with the full-access token type.
	 */
	public void setNewAccount(AccountManager mAccountManager) {
		Bundle bundle = new Bundle();

		bundle.putBoolean("IS_ADDING_ACCOUNT", false);
		// Passing the activity lets AccountManager start the authenticator's screen itself. The
		// account type string must match the one getAccounts queries, or hasAccountRegistered will
		// keep returning false.
		mAccountManager.addAccount(
			"com.lantas.phonebookbeta.accounts", // account type 
			AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, // authToken
			null, // allowed feature
			bundle, // bundle
			this, // activity
			new AccountManagerCallback<Bundle>() {
				@Override
				public void run(AccountManagerFuture<Bundle> future) {
					try {
						// getResult throws when the user cancels or the authenticator fails; the
						// catch shows the exception message as a toast.
						Bundle bnd = future.getResult();
						final String authToken =
							bnd.getString(AccountManager.KEY_AUTHTOKEN);
					}
					catch (Exception e) {
					e.printStackTrace();
					showMessage(e.getMessage());
					}
				}
			},
			null //handler		
		);
	}
	
	/**
	 * Does nothing for a null or empty message. Otherwise it posts the toast to the UI thread, so
	 * it can be called from any thread.
	 */
	private void showMessage(final String msg) {
		if (TextUtils.isEmpty(msg)) return;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
				}
			});
	}

	/**
	 * All accounts registered under the app's account type.
	 */
	public Account[] getAccounts(AccountManager mAccountManager) {
		Account[] accounts = mAccountManager.getAccountsByType("com.lantas.phonebookbeta.accounts");
		return accounts;
	}
	
	/**
	 * True only when the account array is non-null and has at least one entry.
	 */
	public boolean hasAccountRegistered(AccountManager mAccountManager) {
		boolean ret = false;
		Account[] accounts = getAccounts(mAccountManager);
		if ((accounts != null) && (accounts.length > 0)) ret = true;
		return ret;
	}

	/**
	 * Asks SyncUtils for a pull of shared data, described by the three keys in the bundle, then
	 * clears need_to_refresh.
	 */
	public void checkRefresh(){
		Bundle b = new Bundle();
		b.putString("syncOperation", "shareSync");
		b.putString("syncDirection", "syncDirectionPull");
		b.putString("operation", "pull");
		SyncUtils.TriggerRefresh(getApplicationContext() , b);
		
		SharedPreferences.Editor edit = mPref.edit();
		edit.putBoolean("need_to_refresh",false);
		// commit writes synchronously, so the flag is stored before the method returns.
		edit.commit();
	}
	
	/**
	 * Creates the group_contents table once, guarded by the group_content_database_exists
	 * preference.
	 */
	public void newGroupContents(){
		
		if(!mPref.getBoolean("group_content_database_exists", false)){
			// Uses its own writable handle; the db field opened in onCreate is read-only.
			SQLiteDatabase db = BigBangFactory.getInstance(getApplicationContext()).getNativeDatabaseHelper().getWritableDatabase();
			
			try{
				
				
				String dirtyCreate = 
				"CREATE TABLE 'group_contents' (" +
				"'id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
				"'source_id' INTEGER," +
				" 'local_id' INTEGER," +
				"'group_id' INTEGER," +
				" 'last_updated' DATETIME," +
				" 'dirty' BOOL DEFAULT 1," +
				"'version' INTEGER DEFAULT 1," +
				" 'added_by' INTEGER DEFAULT 0," +
				"'item_type' TEXT," +
				" 'sync_status' TEXT," +
				" 'deleted' BOOL default 0" +
				")";
				
				// The flag is set only after execSQL returns. If table creation throws, for
				// example because the table already exists, the error is only logged, the flag
				// stays false and the attempt repeats on the next launch.
				db.execSQL(dirtyCreate);

				SharedPreferences.Editor edit = mPref.edit();
				edit.putBoolean("group_content_database_exists",true);
				edit.commit();
				
				
			}catch(Exception e){
				Log.d(getClass().getSimpleName(), "Create table error: "+e.toString());
			}
			
		}
	}
	
	 /**
	  * Order matters here: preferences and the database must exist before newGroupContents and the
	  * account checks, and the UI must be built before checkImport and page selection.
	  */
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 
		 ReportingSettings.startReporting(this);

		 mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		 
		 // This read-only handle is the one handed to the import task in checkImport.
		 db = BigBangFactory.getInstance(getApplicationContext()).getNativeDatabaseHelper().getReadableDatabase();


		 newGroupContents();
		 
		 AccountManager accountManager = AccountManager.get(getApplicationContext());
		 
		 // Once the welcome screen has been shown, the import is treated as done and sign-in as
		 // complete.
		 if(mPref.getBoolean(welcomeScreenShownPref, false)){
			 SharedPreferences.Editor edit = mPref.edit();
			 edit.putBoolean(AuthenticationUtils.BACKGROUND_IMPORT_NEED, false);
			 edit.putBoolean(AuthenticationUtils.SIGNED_IN_COMPLETE, true);
			 edit.commit();
		 }
		 // check for account registration
		 if(hasAccountRegistered(accountManager)){
			// A registered account alone is enough to mark sign-in complete; the migration flag
			// value is stored as it is.
			SharedPreferences.Editor edit = mPref.edit();
			edit.putBoolean(AuthenticationUtils.SIGNED_IN_COMPLETE, true);
			edit.putString("migration_flag", "78");
			edit.commit();
		 }

		 // The block above sets SIGNED_IN_COMPLETE whenever an account exists, so this test holds
		 // exactly when an account of the app's type is registered.
		 if (mPref.getBoolean(AuthenticationUtils.SIGNED_IN_COMPLETE, false) && hasAccountRegistered(accountManager)) {
			
			 Log.d("Account found","Starting contact list");
			 setContentView(R.layout.base_drawer_contact_list_activity);
			 Log.d(getClass().getSimpleName(),"Contact list layout showing");

			 
			 mToolbar = (Toolbar) findViewById(R.id.toolbar);
			 setSupportActionBar(mToolbar);

			 pager = (ViewPager) findViewById(R.id.pager);
			 
			 context =getApplicationContext();
			 // The page count is Titles.length-1, which is 4, so Tags gets no page.
			 tab_adapter = new CoreViewPagerAdapter(getApplicationContext(),getSupportFragmentManager(),Titles,tabIcons,Titles.length-1);

			 pager.setAdapter(tab_adapter);
			 // A limit of 3 keeps the three other pages alive next to the current one, so all four
			 // fragments are kept while switching tabs.
			 pager.setOffscreenPageLimit(3);

			 // Must run after the pager has its adapter, because it ends in setSelected, which
			 // calls pager.setCurrentItem.
			 tabByCustom();

			 getSupportActionBar().setDisplayShowHomeEnabled(true);

			 getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0d6fff")));
			 
			 drawerFragment = (CoreFragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
			 // Binds the drawer fragment to the drawer layout and toolbar so the toolbar toggle
			 // opens it.
			 drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
			 drawerFragment.setDrawerListener(this);
			 
			 // Assigned before checkImport because the import task receives this cache.
			 mMemoryCache = BigBangFactory.getInstance(getApplicationContext()).getLru();
			 
			 checkImport();
			 
			 /**
			 *  Setting ViewPager for each Tab
			 */
			 pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				 @Override
				 public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				 }

				 @Override
				 public void onPageSelected(int position) {
					 // Swipe path. setSelected then calls setCurrentItem on the page that is
					 // already current, which raises no second onPageSelected.
					 setTitle(Titles[position]);
					 setSelected(position);
				 }

				 @Override
				 public void onPageScrollStateChanged(int state) {

				 }
			 });

			 // The navigation extra picks the opening page. Moving to a page other than the
			 // current one fires onPageSelected, which also updates the tab bar.
			 if(getNavigation().equals("Lists")){
				 pager.setCurrentItem(1);
				 setTitle(Titles[1]);
				 
				 
			 }
			 else if(getNavigation().equals("Groups")){
				 pager.setCurrentItem(2);
				 setTitle(Titles[2]);
				 
			 }else if(getNavigation().equals("Tags")){
                 // The pager has no Tags page, so the screen opens on Contacts and the Tags
                 // screen that the drawer opens is shown over it.
                 pager.setCurrentItem(0);
                 setTitle(Titles[0]);
                 // Only on a fresh create, so a recreation such as a rotation does not open the
                 // Tags screen again.
                 if (savedInstanceState == null) {
                     startActivity(new Intent(this, ListTagTabsActivity.class).putExtra(NavigationContract.KEY_NAVIGATION, "Tags"));
                 }
             }
			 else{
				 pager.setCurrentItem(0);
				 setTitle(Titles[0]);
			 }
			 
			

			 
		}else{
			
			// Without an account it starts the add-account flow and closes this screen; the next
			// launch runs the checks again.
			setNewAccount(accountManager);
			finish();
		}

			 
	 }

	public void tabByTabStrip(){
		
	}

	@SuppressWarnings("deprecation")
	public String getNavigation(){
		
		if(getIntent() != null 
				&& !TextUtils.isEmpty(getIntent().getStringExtra(NavigationContract.KEY_NAVIGATION) )){
			
			return getIntent().getStringExtra(NavigationContract.KEY_NAVIGATION);
			
		}else{
			
			return new String();
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // See which child activity is calling us back.
	    super.onActivityResult(requestCode, resultCode, data);
	    if (resultCode == CODE_ADD_CONTACT) {
	        
	    	Bundle b = data.getExtras();
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * Handled items return true; any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean bResult = true;
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		if (id == R.id.action_add_contact) {
			Intent intent = new Intent(getApplicationContext(),AddContact.class);
			intent.putExtra("add_contact",true);
			startActivity(intent);

			bResult = true;
		}else if (id == R.id.action_add_tag) {	
			// Opens the tag add screen straight away with an empty name list; tag_popup is not
			// used here.
			add_tag();	
		}else if (id == R.id.action_add_list) {
			list_popup();
		}else if (id == R.id.action_add_group) {
			group_popup();
		}else{
			bResult = super.onOptionsItemSelected(item);
		}

		return bResult;
	}

	@Override
	public void onDrawerItemSelected(View view, int position) {
		// Drawer rows map by position: 0 users, 1 tags, 2 share history, 3 settings, 4 sync test, 5 merge.
		switch (position) {
			case 0:
			{

				Intent intent_user = new Intent(getApplicationContext(),UserGroupFromDrawerActivity.class);
				intent_user.putExtra(NavigationContract.KEY_NAVIGATION,"Users");
				IntentUtils.getNavigationIntentWithFlags(intent_user);
				startActivity(intent_user);
				break;
			}
			case 1:
			{

				Intent intent_tag_list = new Intent(getApplicationContext(),ListTagTabsActivity.class);
				intent_tag_list.putExtra(NavigationContract.KEY_NAVIGATION,"Tags");
				intent_tag_list = IntentUtils.getNavigationIntentWithFlags(intent_tag_list);
				startActivity(intent_tag_list);
				break;
			}
			case 2:
			{
				Intent intent_share_history = new Intent(getApplicationContext(),ShareIOTabActivity.class);
				intent_share_history = IntentUtils.getNavigationIntentWithFlags(intent_share_history);
				startActivity(intent_share_history);

				break;
			}
			case 3:
			{
				Intent intent_settings = new Intent(getApplicationContext(),DrawerSettingsActivity.class);
				intent_settings = IntentUtils.getNavigationIntentWithFlags(intent_settings);
				startActivity(intent_settings);
				
				break;
			}
			case 4:
			{
				
				Intent intent = new Intent(getApplicationContext(),SyncTestActivity.class);
				IntentUtils.getNavigationIntentWithFlags(intent);
				startActivity(intent);
				
				break;
			}
			case 5:
				startActivity(IntentUtils.getNavigationIntentWithFlags(new Intent(getApplicationContext(), MergeActivity.class)));
				break;
			default:break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		if (!isMyServiceRunning(LocalResyncService.class))  {
			Intent intent = new Intent(this, LocalResyncService.class);
			startService(intent);
		}
	}
	
	/**
	 * Scans the running services and matches on the fully qualified class name.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		boolean bRet = false;
		
		// Integer.MAX_VALUE as the limit makes the call list every running service.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				bRet = true;
				break;
			}
		}
		
		return bRet;
	}
	
	@Override
		protected void onResume() {
		// Each resume queues a GroupPushTask with create set, on the thread pool so it runs in
		// parallel with other tasks.
		super.onResume();
		
		GroupPushTask groupPushAask = new GroupPushTask(context);
		groupPushAask.setCreate(true);
		groupPushAask.executeOnExecutor(groupPushAask.THREAD_POOL_EXECUTOR,null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("CoreContactListActivity", "Destroying BigbangFactory");
	}

	/**
	 * Back first clears selection state, then returns to the contacts page, and only on the
	 * contacts page with nothing selected leaves the activity.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
        Log.d("onBackPressed", "Back Pressed "+pager.getCurrentItem());

        // From pages 1 to 3, back goes to the contacts page instead of leaving.
        if(pager.getCurrentItem()>0){

            if(pager.getCurrentItem()==1){

                try{

                    FragmentStatePagerAdapter currentPagerAdapter = (FragmentStatePagerAdapter) pager.getAdapter();
                    // The casts to FragmentStatePagerAdapter and CustomListFragment throw if the
                    // types differ; the catch then falls back to default back handling.
                    Fragment currentPagerFragment = (Fragment) currentPagerAdapter.getItem(pager.getCurrentItem());

                    CustomListFragment currentFragment= (CustomListFragment) currentPagerFragment;
                    // While the lists page is in action mode, back ends that mode and clears its
                    // selection instead of changing page.
                    if(currentFragment.getAdapter().isActionMode){
                        currentFragment.getAdapter().clearSelection();
                        currentFragment.getAdapter().setActionMode(false);
                        currentFragment.getAdapter().notifyDataSetChanged();
                    }else{
                        pager.setCurrentItem(0);
                    }

                }catch (Exception ex){
                    ex.printStackTrace();
                    super.onBackPressed();
                }


            }else{
                pager.setCurrentItem(0);
            }


        }else{


            try{

                FragmentStatePagerAdapter currentPagerAdapter = (FragmentStatePagerAdapter) pager.getAdapter();
                Fragment currentPagerFragment = (Fragment) currentPagerAdapter.getItem(pager.getCurrentItem());

                ContactCoreFragment currentContactFragment = (ContactCoreFragment) currentPagerFragment;
                // On the contacts page, back first drops an active selection; a second back leaves
                // the activity.
                if(currentContactFragment.isSelectionModeActive()){
                    currentContactFragment.deselectSelectedItem();
                }else{
                    super.onBackPressed();
                }

            }catch (Exception ex){
                ex.printStackTrace();
                super.onBackPressed();
            }



        }
    }
	
	/**
	 * Tags datastructure and Autocompletion implementation
	 */
	protected void tag_popup(){
		
		// Builds a dialog with a chip field for entering several tag names, then sends the chosen
		// names to Tag_Add_New on SAVE.
		LayoutInflater inflater2 = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View tag_popup_view = inflater2.inflate(R.layout.general_tag_popup, null);
		
		final TagChipAutoComplete mac_tag_tv = (TagChipAutoComplete) tag_popup_view.findViewById(R.id.mac_tv_tag);
		
		
		//Get all tags from DB
		List<Tags> tag_List = Tags.getAllTags(this);
		
		
		Tags [] customTagArray = tag_List.toArray(new Tags[tag_List.size()]);
		
		
		// Each stored tag's name becomes a suggestion chip. The tagchips field is appended to and
		// is not cleared here.
		for (Tags item : customTagArray) {	
			TagChipData chip = new TagChipData(item.getName()); 
			tagchips.add(chip);
		}
		
		mac_tag_tv.setAdapter(new ArrayAdapter<TagChipData>(this, R.layout.general_tag_chip_adapter_ui, tagchips));
		mac_tag_tv.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		// The listener keeps foundTagNames equal to the set of chips in the field.
		mac_tag_tv.setTokenListener(new TokenCompleteTextView.TokenListener() {
			
			@Override
			public void onTokenRemoved(Object removedToken) {
				TagChipData chip =(TagChipData) removedToken;
				foundTagNames.remove(chip.toString());
				
			}
			
			@Override
			public void onTokenAdded(Object addedToken) {
				TagChipData chip =(TagChipData) addedToken;
				foundTagNames.add(chip.toString());
				
				
			}
		});
		 
		// With the Delete style, tapping a chip removes it, which fires onTokenRemoved.
		mac_tag_tv.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
		
		//Start AlertDialog creation
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Tags Manager");
		
		//set the view on dialog box
		alertDialogBuilder
		.setView(tag_popup_view)
		.setCancelable(true)
		.setPositiveButton("SAVE", 
			new 	DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					
					// Picks up the text after the last comma that has not become a chip yet. For
					// "work, home, gy" the piece "gy" is trimmed and added.
					if(!TextUtils.isEmpty(mac_tag_tv.getText())){
						String  [] tagTokenItems = mac_tag_tv.getText().toString().split(",");
						if(tagTokenItems != null && tagTokenItems.length > 0){
							String tagTokenItem = tagTokenItems[tagTokenItems.length-1];
							tagTokenItem = tagTokenItem.trim();
							
							if(!TextUtils.isEmpty(tagTokenItem)){
								TagChipData chipSingle = new TagChipData(tagTokenItem);
								foundTagNames.add(chipSingle.toString());
							}
						}
					}
					
					//Cloning foundTagNames for next usage
					ArrayList <String>clonedTagNames = new ArrayList<String>();
					// Copies the names into a list so the set can be cleared before the next
					// dialog while the intent keeps its own copy.
					for(String item : foundTagNames){
						clonedTagNames.add(item);
					}
					
					foundTagNames.clear();
					
					dialog.dismiss();
					
					// Tag_Add_New is opened only when at least one name was collected.
					if(clonedTagNames.size() > 0){
					
						Intent go_to_add = new Intent(CoreContactListActivity.this,Tag_Add_New.class);
						go_to_add = IntentUtils.getNavigationIntentWithFlags(go_to_add);
						go_to_add.putExtra("tag_data", clonedTagNames);
						startActivity(go_to_add);
					
					}
				}
			})
			  
			.setNegativeButton("DISCARD",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
			});
		 
			AlertDialog alertDialog = alertDialogBuilder.create();
			
			// Shows the tag tutorial. When the tutorial setting is on, the overlay is marked to
			// show again and displayed once more.
			OverlayActivityAction.displayTagTutorial(CoreContactListActivity.this,getApplicationContext() );
			
			if(DrawerSettingsData.getTutorialState(getApplicationContext())){
				OverlayDataTag.showAgain(getApplicationContext());
				OverlayActivityAction.displayTagTutorial(CoreContactListActivity.this,getApplicationContext() );
			}
			
			alertDialog.show();
		 
	}
	
	/**
	 * Opens the tag add screen with an empty name list under the tag_data key that tag_popup also
	 * uses.
	 */
	public void add_tag(){
		
		Intent go_to_add = new Intent(CoreContactListActivity.this,Tag_Add_New.class);
		go_to_add = IntentUtils.getNavigationIntentWithFlags(go_to_add);
		
		ArrayList <String>clonedTagNames = new ArrayList<String>();
		
		go_to_add.putExtra("tag_data", clonedTagNames);
		startActivity(go_to_add);	
		
	}
	
	/**
	 * Lists datastructure and Autocompletion implementation
	 */
	protected void list_popup(){
		// Prepares a dialog in which a list name can be typed or existing lists chosen, then opens
		// CustomList_Add_New directly with one empty name.
		LayoutInflater inflater2 = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View list_popup_view = inflater2.inflate(R.layout.general_popup_multiplelist, null);

		final EditText custom_list_et = (EditText) list_popup_view.findViewById(R.id.editText1);
		
		final String listName = custom_list_et.getText().toString().trim();
		
		/***
		 *  Get the custom list fromn database from DB
		 */
		List<CustomList> customlist_List = CustomList.getAllLists(this);
		
		final  CustomList [] customListArray = customlist_List.toArray(new CustomList[customlist_List.size()]);
		

		final TextView tv_show = (TextView) list_popup_view.findViewById(R.id.tv_showlist);
		tv_show.setPaintFlags(tv_show.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG);
		
		// Adapter over all stored lists. The names chosen in it come back from
		// getFoundListNamesPopup.
		final  CustomListAdpaterLongtap  adapterForListPopup = new CustomListAdpaterLongtap (this, R.layout.general_popup_multiplelist_listui, customListArray);
		final  ListView contact_list_longtap = (ListView) list_popup_view.findViewById(R.id.contactListView);
		contact_list_longtap.setAdapter(adapterForListPopup);
		
		// The link reveals the list and sizes the ListView to fit all its rows, then hides itself.
		tv_show.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				contact_list_longtap.setVisibility(View.VISIBLE);

				LineOfListView.setListViewHeightBasedOnChildren(contact_list_longtap);
				
				tv_show.setVisibility(View.GONE);
				
			}
		});
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Lists Manager");
		
		alertDialogBuilder
		  .setView(list_popup_view)
		  .setCancelable(true)
		  .setPositiveButton("SAVE",
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
			// SAVE does nothing when no name is typed and no list is chosen.
			if(TextUtils.isEmpty(custom_list_et.getText().toString()) && adapterForListPopup.getFoundListNamesPopup().size() <= 0 ){
				
			}else{
				String customListValue = custom_list_et.getText().toString().trim();
				
				if(!TextUtils.isEmpty(customListValue)){
					foundListNames.add(customListValue);
				}
				
				if(adapterForListPopup.getFoundListNamesPopup().size() > 0){
					foundListNames.addAll(adapterForListPopup.getFoundListNamesPopup());
				}
				
				//Cloning foundListNames for next usage
				ArrayList <String>clonedListNames = new ArrayList<String>();
				for(String item : foundListNames){
					clonedListNames.add(item);
				}
				
				// Clears the shared set, the adapter's choices and the text field so the next
				// dialog starts empty.
				foundListNames.clear();
				adapterForListPopup.clearFoundListNamesPopUp();
				custom_list_et.setText("");
				
				
				
				dialog.cancel();

				if(clonedListNames.size() > 0){
					
					Intent go_to_add = new Intent(CoreContactListActivity.this,CustomList_Add_New.class);
					go_to_add = IntentUtils.getNavigationIntentWithFlags(go_to_add);
					go_to_add.putExtra("custom_list_data", clonedListNames);
					startActivity(go_to_add);	
				
				}
				
				}
			}
		  })
		.setNegativeButton("DISCARD",
		  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		  });
		
		AlertDialog alertDialog2 = alertDialogBuilder.create();
		
		// Same tutorial handling as in tag_popup, using the list overlay.
		OverlayActivityAction.displayListTutorial(CoreContactListActivity.this,getApplicationContext() );
		
		if(DrawerSettingsData.getTutorialState(getApplicationContext())){
			OverlayDataList.showAgain(getApplicationContext());
			OverlayActivityAction.displayListTutorial(CoreContactListActivity.this,getApplicationContext() );
		}
		
		// Jump directly to added list screen
		//////////////////////////////////////////
		
		ArrayList <String>clonedListNames = new ArrayList<String>();
		// A one-element list holding an empty name, passed under custom_list_data.
		clonedListNames.add("");
		Intent go_to_add = new Intent(CoreContactListActivity.this,CustomList_Add_New.class);
		go_to_add = IntentUtils.getNavigationIntentWithFlags(go_to_add);
		go_to_add.putExtra("custom_list_data", clonedListNames);
		startActivity(go_to_add);	
		
		
		
		//////////////////////////////////////////
		
		
	}

	/**
	 * Same flow as list_popup, but for groups. The target is Group_Add_New, and the field hint is
	 * "Add Group".
	 */
	protected void group_popup(){
		
		LayoutInflater inflater2 = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View list_popup_view = inflater2.inflate(R.layout.general_popup_multiplelist, null);

		final EditText custom_list_et = (EditText) list_popup_view.findViewById(R.id.editText1);
		
		final String listName = custom_list_et.getText().toString().trim();
		
		/***
		 *  Get the custom list fromn database from DB
		 */
		List<CustomList> customlist_List = CustomList.getAllLists(this);
		
		final  CustomList [] customListArray = customlist_List.toArray(new CustomList[customlist_List.size()]);
		

		final TextView tv_show = (TextView) list_popup_view.findViewById(R.id.tv_showlist);
		tv_show.setPaintFlags(tv_show.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG);
		// The link to show existing lists is hidden in this version of the dialog.
		tv_show.setVisibility(View.GONE);
		final  CustomListAdpaterLongtap  adapterForListPopup = new CustomListAdpaterLongtap (this, R.layout.general_popup_multiplelist_listui, customListArray);
		final  ListView contact_list_longtap = (ListView) list_popup_view.findViewById(R.id.contactListView);
		contact_list_longtap.setAdapter(adapterForListPopup);
		
		tv_show.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				contact_list_longtap.setVisibility(View.VISIBLE);

				LineOfListView.setListViewHeightBasedOnChildren(contact_list_longtap);
				tv_show.setVisibility(View.GONE);
				
			}
		});
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Groups Manager");
		custom_list_et.setHint("Add Group");
		
		alertDialogBuilder
		  .setView(list_popup_view)
		  .setCancelable(true)
		  .setPositiveButton("SAVE",
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
			// Same rule as for lists: with nothing typed and nothing chosen, SAVE does nothing.
			if(TextUtils.isEmpty(custom_list_et.getText().toString()) && adapterForListPopup.getFoundListNamesPopup().size() <= 0 ){
				
			}else{
				String customListValue = custom_list_et.getText().toString().trim();
				
				if(!TextUtils.isEmpty(customListValue)){
					foundListNames.add(customListValue);
				}
				
				if(adapterForListPopup.getFoundListNamesPopup().size() > 0){
					foundListNames.addAll(adapterForListPopup.getFoundListNamesPopup());
				}
				
				//Cloning foundListNames for next usage
				ArrayList <String>clonedListNames = new ArrayList<String>();
				for(String item : foundListNames){
					clonedListNames.add(item);
				}
				
				foundListNames.clear();
				adapterForListPopup.clearFoundListNamesPopUp();
				custom_list_et.setText("");
				
				
				dialog.cancel();

				if(clonedListNames.size() > 0){
					
					// Groups are passed under the same custom_list_data key that lists use.
					Intent go_to_add = new Intent(CoreContactListActivity.this,Group_Add_New.class);
					go_to_add = IntentUtils.getNavigationIntentWithFlags(go_to_add);
					go_to_add.putExtra("custom_list_data", clonedListNames);
					startActivity(go_to_add);	
				
				}
				
				}
			}
		  })
		.setNegativeButton("DISCARD",
		  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		  });
		
		OverlayActivityAction.displayListTutorial(CoreContactListActivity.this,getApplicationContext() );
		
		if(DrawerSettingsData.getTutorialState(getApplicationContext())){
			OverlayDataList.showAgain(getApplicationContext());
			OverlayActivityAction.displayListTutorial(CoreContactListActivity.this,getApplicationContext() );
		}
		
		// Jump directly to next screen
		ArrayList <String>clonedListNames = new ArrayList<String>();
		// As in list_popup, Group_Add_New is opened directly with a single empty name.
		clonedListNames.add("");
		Intent go_to_add = new Intent(CoreContactListActivity.this,Group_Add_New.class);
		go_to_add = IntentUtils.getNavigationIntentWithFlags(go_to_add);
		go_to_add.putExtra("custom_list_data", clonedListNames);
		startActivity(go_to_add);	
		
		
	}
	
	/**
	 * Binds the icon, indicator and label views of the four tabs and registers this activity as
	 * the click listener of each, then draws the initial state.
	 */
	public void tabByCustom(){
		indicatorColor = getApplicationContext().getResources().getColor(R.color.color_white);
		deSelectTextColor = getApplicationContext().getResources().getColor(R.color.deselect_text_color);
		ivTab[0] = (ImageView)findViewById(R.id.tab1);
		ivTab[0].setOnClickListener(this);
		ivTab[1] = (ImageView)findViewById(R.id.tab2);
		ivTab[1].setOnClickListener(this);
		ivTab[2] = (ImageView)findViewById(R.id.tab3);
		ivTab[2].setOnClickListener(this);
		ivTab[3] = (ImageView)findViewById(R.id.tab4);
		ivTab[3].setOnClickListener(this);

		tvTab[0]= (TextView)findViewById(R.id.tab1_select);
		tvTab[0].setOnClickListener(this);
		tvTab[1]= (TextView)findViewById(R.id.tab2_select);
		tvTab[1].setOnClickListener(this);
		tvTab[2]= (TextView)findViewById(R.id.tab3_select);
		tvTab[2].setOnClickListener(this);
		tvTab[3]= (TextView)findViewById(R.id.tab4_select);
		tvTab[3].setOnClickListener(this);

		tvTabText[0]= (TextView)findViewById(R.id.tab1_text);
		tvTabText[0].setOnClickListener(this);
		tvTabText[1]= (TextView)findViewById(R.id.tab2_text);
		tvTabText[1].setOnClickListener(this);
		tvTabText[2]= (TextView)findViewById(R.id.tab3_text);
		tvTabText[2].setOnClickListener(this);
		tvTabText[3]= (TextView)findViewById(R.id.tab4_text);
		tvTabText[3].setOnClickListener(this);
		// setItems decodes the bitmaps and selects selectedposition, which is 0 on first creation.
		setItems();
	}
	
	/**
	 * Decodes the selected and deselected bitmaps for each of the four tabs, then draws the
	 * current selection.
	 */
	public void setItems(){

		deSelectedBitmap = new Bitmap[selectedTabIcons.length];
		selectedBitmap = new Bitmap[selectedTabIcons.length];

		for(int i=0;i<selectedTabIcons.length;i++){
			deSelectedBitmap[i] = BitmapFactory.decodeResource(getResources(), deSelectedTabIcons[i]);
			selectedBitmap[i] = BitmapFactory.decodeResource(getResources(),selectedTabIcons[i]);
		}

		setSelected(selectedposition);
	}
	
	/**
	 * position must be 0 to 3, because the tab view arrays have four entries; Tags at index 4 is
	 * never passed here.
	 */
	public void setSelected(int position){
		selectedposition = position;
		// Every tab is reset to its deselected look before the chosen one is highlighted, so
		// exactly one tab looks selected.
		for(int i=0;i<4;i++){
			ivTab[i].setImageBitmap(deSelectedBitmap[i]);
			tvTab[i].setBackgroundColor(Color.TRANSPARENT);
			tvTabText[i].setTextColor(deSelectTextColor);

		}

		ivTab[(int)position].setImageBitmap(selectedBitmap[(int)position]);
		tvTab[(int)position].setBackgroundColor(indicatorColor);
		tvTabText[(int)position].setTextColor(Color.WHITE);
		// When called from onPageSelected this is already the current page, so no further callback
		// follows.
		pager.setCurrentItem(position);
		
		// on the group screen remove duplicate groups
		if(position == 2){
			
			// Every selection of the groups page starts a new cleanup. execute() puts it on
			// AsyncTask's serial executor.
			deleteUnWantedGroup deleteUnWantedGroup = new deleteUnWantedGroup();
			deleteUnWantedGroup.execute();
			
		}
		
		// on click Group screen check for group update stats
		if(position == 2 && updateAllGroupsData){			
			// The full group push runs only on the first groups visit, because syncGroup clears
			// updateAllGroupsData.
			syncGroup(); 
		}
	}
	
	/**
	 * Clears updateAllGroupsData before starting, then runs a GroupPushTask with create set and
	 * the all-groups flag, on the thread pool.
	 */
	public void syncGroup(){
		
		updateAllGroupsData = false; // sure that it will not repeat again and again when returning back to screen
		
		GroupPushTask groupPushAask = new GroupPushTask(context);
		groupPushAask.setCreate(true);
		
		groupPushAask.setGetAllgroupsData();
		groupPushAask.executeOnExecutor(groupPushAask.THREAD_POOL_EXECUTOR,null);
		
		
		
	}
	
	/**
	 * Maps icon and label ids to tab indices and ignores taps on the tab already selected. The
	 * tabN_select indicator views are also registered as listeners, but their ids reach default
	 * and do nothing.
	 */
	public void clickWork(View view) {
		switch (view.getId()) {
		case R.id.tab1:
			if(selectedposition != 0){
				setSelected(0);
				
				
			}
			break;
		case R.id.tab1_text:
			if(selectedposition != 0){
				setSelected(0);
				
			}
			break;
		case R.id.tab2:
			if(selectedposition != 1){
				setSelected(1);
				
			}
			break;
		case R.id.tab2_text:
			if(selectedposition != 1){
				setSelected(1);
				
			}
			break;
		case R.id.tab3:
			if(selectedposition != 2){
				setSelected(2);
			}
			break;
		case R.id.tab3_text:
			if(selectedposition != 2){
				setSelected(2);
				
			}
			break;
		case R.id.tab4:
			if(selectedposition != 3){
				setSelected(3);
				
			}
			break;
		case R.id.tab4_text:
			if(selectedposition != 3){
				setSelected(3);
				
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Every tab view registered in tabByCustom lands here.
		clickWork(v);

	}



	@Override
	public void onContactFetchingActionComplete() {
		
		try{
			Log.d("Import complete","Import complete");
			
		}catch(Exception ex){
			
		}
		
	}
	
	/**
	 * Removes groups that share a source id, keeping in each pair the group with more non-deleted
	 * resources. All exceptions are swallowed and the task returns null.
	 */
	public class deleteUnWantedGroup extends AsyncTask<String, Integer, Void> {

					@Override
					protected Void doInBackground(String... params) {
						
						try{
							
							Cursor cursor = context.getContentResolver().query(Group.CONTENT_URI, null, null, null, null);		
							
							if(CursorUtils.hasValue(cursor)){
								
								// Used as a map from source id, as a string, to the id of the
								// group kept so far.
								JSONObject sourceIds = new JSONObject();
								
								cursor.moveToFirst();
								Log.d(getClass().getSimpleName(), "Start removing unwanted groups");
								while(!cursor.isAfterLast()){
									
									
									// The first row with a given source id is only recorded; any
									// later row with the same source id is compared against the
									// group recorded for it.
									if(sourceIds.has(String.valueOf(cursor.getLong(cursor.getColumnIndex(Group.SOURCE_ID))))){
										
										// duplicate source id: keep the group that has more resources
										
										Log.d(getClass().getSimpleName(), "Found groups: "+cursor.getLong(cursor.getColumnIndex(Group.ID)));
										
										long id1 = cursor.getLong(cursor.getColumnIndex(Group.ID));
										long id2 = sourceIds.getLong(String.valueOf(cursor.getLong(cursor.getColumnIndex(Group.SOURCE_ID)) ));
										
										long count1 = 0;
										long count2 =0;
										
										// Counts the non-deleted group_resources rows of each of
										// the two groups.
										Cursor resCursor = context.getContentResolver().query(GroupResource.CONTENT_URI,
												 new String[] { "id"  },
												 "group_id =? AND "+GroupResource.DELETED+" =? ",
												 new String[] {String.valueOf(id1),0+""}, null);
										
										if(CursorUtils.hasValue(resCursor)){
											count1 = resCursor.getCount();
										}
										
										CursorUtils.close(resCursor);
										
										resCursor = context.getContentResolver().query(GroupResource.CONTENT_URI,
												 new String[] {  "id" },
												 "group_id =?  AND "+GroupResource.DELETED+" =? ",
												 new String[] { String.valueOf(id2),0+"" }, null);
										
										if(CursorUtils.hasValue(resCursor)){
											count2 = resCursor.getCount();
										}
										
										CursorUtils.close(resCursor);
										
										// Ties delete the current row and keep the recorded group.
										// For example, with id 5 holding 3 resources and a later
										// id 9 holding 1 for the same source id, count1 = 1 and
										// count2 = 3, so group 9 is deleted and 5 stays recorded.
										if(count1 > count2){
											
											deleteGroupAndResources(id2);
											sourceIds.put(String.valueOf(cursor.getLong(cursor.getColumnIndex(Group.SOURCE_ID))), id1);
											
										}else{
											
											deleteGroupAndResources(id1);
											sourceIds.put(String.valueOf(cursor.getLong(cursor.getColumnIndex(Group.SOURCE_ID))), id2);
										}
										
										
										
									}else{
										sourceIds.put(String.valueOf(cursor.getLong(cursor.getColumnIndex(Group.SOURCE_ID))), (cursor.getLong(cursor.getColumnIndex(Group.ID))));
									}
									
									
									cursor.moveToNext();
								}
							}
							
							// Closed after the loop, whether or not the cursor had rows.
							CursorUtils.close(cursor);
							
						}catch(Exception e){}
						
						
						return null;
					}
					
					/**
					 * Deletes every resource row of the group, whatever its deleted flag, and then
					 * the group row itself. Errors are ignored.
					 */
					public void deleteGroupAndResources(long groupId){
						
						try{
							context.getContentResolver().delete(GroupResource.CONTENT_URI,  "group_id =? ", new String[] {String.valueOf(groupId)});
							context.getContentResolver().delete(Group.CONTENT_URI,  Group._ID+" =? ", new String[] {String.valueOf(groupId)});
						}catch(Exception e){}
						
					}
					
					
					
				}
	
	
	
}
