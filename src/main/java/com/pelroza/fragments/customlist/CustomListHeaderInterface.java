/*
 * Declares one changeTitle callback, taking no arguments and returning nothing.
 */
package com.pelroza.fragments.customlist;

public interface CustomListHeaderInterface {
    public void changeTitle();
}
