/*
 * Wraps an SQLite database opened through DataBaseHelperLogin and looks up rows of the
 * authentication_user table by email. open must be called before either lookup, since db stays
 * null until then, and close releases it.
 */
package com.pelroza.adapters.authentication;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class LoginDataBaseAdapter 
{

	  static final String DATABASE_NAME = "phonebook.db";
	  static final int DATABASE_VERSION = 1;
	  public static final int NAME_COLUMN = 1;
	  public SQLiteDatabase db;

	  private final Context context;

	  private DataBaseHelperLogin dbHelper;
	  public  LoginDataBaseAdapter(Context _context) 
	  {
	    context = _context;
	    dbHelper = new DataBaseHelperLogin(context, DATABASE_NAME, 
	                                    null, DATABASE_VERSION);
	  }
	  
	  public  LoginDataBaseAdapter open() throws SQLException 
	  {
	    db = dbHelper.getWritableDatabase();
	    return this;
	  }

	  public void close() 
	  {
	    db.close();
	  }

	  public  SQLiteDatabase getDatabaseInstance() 
	  {
	    return db;
	  }


	  /**
	   * Returns the password column of the last row whose email matches, or the string "NOT EXIST"
	   * when none match; with two matching rows the loop ends on the second and returns its
	   * password.
	   */
	  public String getSingleEntry(String email)
	  {
	    Cursor cursor = db.query("authentication_user", null, " email=?", new String[]{email}, null, null, null);
	    String password = null;
	    if(cursor.getCount() <1)
	    {
	    	cursor.close();
	    	password = "NOT EXIST";
	    }
	    else
	    {
	    	int rowCount = cursor.getCount();
	    	cursor.moveToFirst();
	    	for(int i=0; i< rowCount; i++)
	    	{
	    		password = cursor.getString(cursor.getColumnIndex("password"));
	    		cursor.moveToNext();
	    	}
	    	cursor.close();
	    }
	    return password;
	  }
	  
	  /**
	   * Same query as getSingleEntry but returns the email column, so a match gives back the
	   * stored email and no match gives "NOT EXIST".
	   */
	  public String checkSingleEntry(String email)
	  {
		String getEmail = null;
	    Cursor cursor = db.query("authentication_user", null, " email=?", new String[]{email}, null, null, null);
	    if(cursor.getCount() <1)
	    {
	    	cursor.close();
	    	getEmail = "NOT EXIST";
	    }
	    else
	    {
	    	cursor.moveToFirst();
	    	for(int i=0; i < cursor.getCount(); i++)
	    	{
	    		getEmail = cursor.getString(cursor.getColumnIndex("email"));
	    		cursor.moveToNext();
	    	}
	    	cursor.close();
	    }
	    return getEmail;

	  }	

}
