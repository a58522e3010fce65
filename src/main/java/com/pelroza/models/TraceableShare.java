/*
 * Contract for the id of whoever added an item, with its column key.
 */
package com.pelroza.models;

public interface TraceableShare {

	public static final String ADDED_BY 					= 	"added_by";
			
	public abstract long getAddedBy();
	public abstract void setAddedBy(long id);
}
