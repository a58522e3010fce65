/*
 * Exposes a CentralAuthenticator to bound clients: each onBind call creates a fresh authenticator
 * on this service and returns its binder.
 */
package com.pelroza.services.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelroza.authenticators.CentralAuthenticator;

public class CentralAuthenticatorService extends Service{
	@Override
	public IBinder onBind(Intent intent) {
		CentralAuthenticator authenticator = new CentralAuthenticator(this);
		return authenticator.getIBinder();
	}
}
