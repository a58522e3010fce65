/*
 * Loads a typeface from the app's assets under the fonts folder, returning null rather than
 * throwing when the asset cannot be read, so callers must handle null.
 */
package com.pelroza.utils.general;

import android.content.Context;
import android.graphics.Typeface;

public class FontUtils {

  public static String FONT_CONTAINER = "fonts";
  public static String ROBOTO_REGULAR_FILE_NAME = "Roboto-Regular.ttf";
  public static String ROBOTO_MEDIUM_FILE_NAME = "Roboto-Medium.ttf";
  public static String ROBOTO_REGULAR = ROBOTO_REGULAR_FILE_NAME;
  public static String ROBOTO_MEDIUM = ROBOTO_MEDIUM_FILE_NAME;

  public static Typeface getTypeface(Context context, String fontFileName) {
    // For example, ROBOTO_MEDIUM resolves to "fonts/Roboto-Medium.ttf".
    String fontPath = FONT_CONTAINER + "/" + fontFileName;
    Typeface typeface = null;
    try {
      typeface=Typeface.createFromAsset(context.getAssets(), fontPath);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return typeface;
  }
}
