/*
 * Callback for components that must learn when a contact fetching action has finished.
 */
package com.pelroza.services.authentication;

public interface ContactFetchingService {
	public void onContactFetchingActionComplete(); 
}
