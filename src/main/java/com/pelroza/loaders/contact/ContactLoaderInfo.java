/*
 * Declares an empty class with no fields or methods.
 */
package com.pelroza.loaders.contact;

public class ContactLoaderInfo {
	
}
