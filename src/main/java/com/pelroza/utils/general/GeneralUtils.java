/*
 * Small helpers: reading the device's ANDROID_ID secure setting, copying map values or set
 * elements into new ArrayLists, and building a branding footer from string resources.
 */
package com.pelroza.utils.general;

import android.content.Context;
import android.provider.Settings;

import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class GeneralUtils {
  
  
  public static String getDeviceId(Context context){
    String deviceId=Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ANDROID_ID); 
    return  deviceId;
  }
  

  public static ArrayList<Long> hashMapToArrayList(
      HashMap<Long, Long> inputHashMap) {
    ArrayList<Long> resultArrayList = new ArrayList<Long>();
    // Collects the map's values, not its keys, in the map's iteration order rather than insertion
    // order.
    for (Long keyItem : inputHashMap.keySet()) {
      resultArrayList.add(inputHashMap.get(keyItem));
    }
    return resultArrayList;
  }

  public static ArrayList<Long> hashSetToArrayList(HashSet<Long> inputHashSet) {
    ArrayList<Long> resultArrayList = new ArrayList<Long>();
    for (Long keyItem : inputHashSet) {
      resultArrayList.add(keyItem);
    }
    return resultArrayList;
  }
  
  public static String getBrandMessage(Context context){
    StringBuilder stringBuilder=new StringBuilder();
    // Produces text of the form "--Via <app name> ( <short link> )".
    stringBuilder.append(
        "--Via "+context.getString(R.string.app_name)+" ( "+context.getString(R.string.app_short_link)+" )");
    return stringBuilder.toString();
  }
  
  
}
