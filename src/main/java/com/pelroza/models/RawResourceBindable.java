/*
 * Contract for models that carry a raw reference id and version, with the column keys for both.
 */
package com.pelroza.models;

public interface RawResourceBindable {
	
	public static final String RAW_REFERENCE_ID 					= 	"raw_reference_id";	
	public static final String RAW_REFERENCE_VERSION 					= 	"raw_reference_version";	
	
	abstract long getRawReferenceId();
	abstract void setRawReferenceId(long id);
	
	abstract long getRawReferenceVersion();
	abstract void setRawReferenceVersion(long v);
	

}
