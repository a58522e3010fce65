/*
 * Collects a table and where clauses in one instance, and query, update and delete run them
 * without resetting anything. Reusing an instance therefore keeps its earlier clauses and
 * arguments. Arguments stay in the order where() received them, which must match the order of the
 * ? placeholders.
 */
package com.pelroza.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Builds the table and where clause of a provider call step by step. Each where() is wrapped in
 * parentheses and joined to the others with AND, its arguments are kept in order, and an empty
 * selection adds nothing. The result is run by query, update or delete.
 */
public class SelectionBuilder {

    /**
     * Stays null until table() is called.
     */
    private String table = null;
    private final StringBuilder selection = new StringBuilder();
    private final ArrayList<String> selectionArgs = new ArrayList<String>();

    public SelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    public SelectionBuilder where(String selection, String... selectionArgs) {
        // Returns before touching the arguments, so arguments passed with an empty selection are
        // dropped.
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        // The parentheses keep an OR inside one clause: where("a=? OR b=?", x, y).where("c=?", z)
        // gives "(a=? OR b=?) AND (c=?)" with arguments [x, y, z].
        this.selection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            Collections.addAll(this.selectionArgs, selectionArgs);
        }
        return this;
    }

    private String getSelection() {
        // Null rather than an empty string, so the statement has no WHERE and matches every row;
        // update and delete then touch the whole table.
        return selection.length() > 0 ? selection.toString() : null;
    }

    private String[] getSelectionArgs() {
        // Null when no arguments were collected.
        return selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return db.query(table, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, getSelection(), getSelectionArgs());
    }
}
