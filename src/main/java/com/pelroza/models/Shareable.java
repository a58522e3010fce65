/*
 * Contract for a shared flag, with its column key.
 */
package com.pelroza.models;

public interface Shareable {
	
	public static final String IS_SHARED 					= 	"is_shared";
	
	public abstract boolean isShared();
	public abstract void setShared(boolean isShared);

}
