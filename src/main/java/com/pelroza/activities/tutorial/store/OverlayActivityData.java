/*
 * Holds five fixed name strings for the tutorial overlays and five static boolean flags, all
 * starting true, each exposed through a static getter.
 */
package com.pelroza.activities.tutorial.store;

/**
 * 
 * 
 * @class 	OverlayActivityData class in charge of store the NAME of the activity as data
 *
 */
public class OverlayActivityData {

	/**
	 * Constant strings returned unchanged by the matching getDemoActivity getters.
	 */
	public static final String DEMO_ACTIVITY_CONTACT = "contact_store";
	public static final String DEMO_ACTIVITY_TAG = "tag_store";
	public static final String DEMO_ACTIVITY_LIST = "list_store";
	public static final String DEMO_ACTIVITY_SHAREPROMT = "sharepromt_store";
	public static final String DEMO_ACTIVITY_SHAREDONE = "sharedone_stroe";
	
	/**
	 * flags telling whether each demo should be shown, initially set to true
	 */
	public static boolean showDemoList = true;
	/**
	 * These flags are plain static fields that any class can assign; they live only in memory for
	 * the life of the process and return to true after a restart, separately from the
	 * SharedPreferences flags used by OverlayActivityAction.
	 */
	public static boolean showDemoTag = true;
	public static boolean showDemoContact = true;
	public static boolean showDemoSharePromt = true;
	public static boolean showDemoShareDone = true;
	
	
	
	public static String getDemoActivityContact() {
		return DEMO_ACTIVITY_CONTACT;
	}
	
	public static String getDemoActivityTag() {
		return DEMO_ACTIVITY_TAG;
	}
	

	public static String getDemoActivityList() {
		return DEMO_ACTIVITY_LIST;
	}
	
	public static String getDemoActivitySharepromt(){
		return DEMO_ACTIVITY_SHAREPROMT;
	}
	
	public static String getDemoActivitySharedone(){
		return DEMO_ACTIVITY_SHAREDONE;
	}
	
	public static boolean isShowDemoList() {
		return showDemoList;
	}


	public static boolean isShowDemoTag() {
		return showDemoTag;
	}


	public static boolean isShowDemoContact() {
		return showDemoContact;
	}


	public static boolean isShowDemoSharePromt() {
		return showDemoSharePromt;
	}


	public static boolean isShowDemoShareDone() {
		return showDemoShareDone;
	}
	
}
