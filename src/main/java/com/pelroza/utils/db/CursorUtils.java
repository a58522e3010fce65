/*
 * Null-tolerant cursor helpers built around hasValue, which reports whether a cursor has rows and,
 * as a side effect, moves a cursor still before its first row onto row 0. getPosition,
 * restorePosition and getCount all call hasValue first, so they share that repositioning.
 */
package com.pelroza.utils.db;

import android.database.Cursor;

public class CursorUtils {
  public static boolean hasValue(Cursor cursor) {
    boolean returnValue = false;
    int position = 0;

    if (cursor != null) {
      try {
        position = cursor.getPosition();
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (cursor.getCount() > 0) {
        returnValue = true;
      }
      if (returnValue) {
        // A fresh query cursor sits at -1 and is moved to row 0; a cursor already at row 3 is left
        // at row 3.
        if (position >=0) {
          if (cursor.getPosition() != position) {
            cursor.moveToPosition(position);
          }
        } else {
          cursor.moveToFirst();
        }
      }
    }

    return returnValue;
  }

  public static void close(Cursor cursor) {
    // Exceptions are swallowed, so a null cursor or a failing close does not reach the caller.
    try {
      if (cursor.isClosed() == false) {
        cursor.close();
      }
    } catch (Exception e) {
    }
  }

  public static int getPosition(Cursor cursor) {
    int position = 0;
    if (hasValue(cursor)) {
      position = cursor.getPosition();
    }
    return position;
  }

  public static void restorePosition(Cursor cursor, int position) {
    if (hasValue(cursor)) {
      cursor.moveToPosition(position);
    }
  }

  public static int getCount(Cursor cursor) {
    int count = 0;
    if (hasValue(cursor)) {
      int currentPosition = getPosition(cursor);
      count = cursor.getCount();
      restorePosition(cursor, currentPosition);
    }
    return count;
  }
}
