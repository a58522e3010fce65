/*
 * Names the FTSTelephone table and its value and resourceid columns as constants only.
 */
package com.pelroza.models.contact;

public class FtsTelephone {

    public static final String FTS_VIRTUAL_TABLE     = "FTSTelephone";
    public static final String TABLE_NAME            = "FTSTelephone";
    public static final String VALUE                 = "value";
    public static final String RESOURCEID            = "resourceid";
}
