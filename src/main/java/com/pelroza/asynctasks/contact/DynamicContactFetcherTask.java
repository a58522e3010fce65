/*
 * Declares an empty public class with no fields or methods.
 */
package com.pelroza.asynctasks.contact;

public class DynamicContactFetcherTask {
}
