/*
 * Starts the server when the JUnit run begins, publishes its URL under the AuthenticationSettings
 * server property, and stops it when the run ends; the field carries the server between the two
 * callbacks.
 */
package com.pelroza;

import com.pelroza.settings.authentication.AuthenticationSettings;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import standin.server.StandInServer;

/**
 * Starts the stand-in server once, before any test, and points the app at it (surefire's
 * listener), so that the app's server addresses are right whenever its classes first load.
 */
public class StandInServerListener extends RunListener {

    private StandInServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        server = StandInServer.start(0);
        System.setProperty(AuthenticationSettings.SERVER_PROPERTY, server.getUrl());
    }

    @Override
    public void testRunFinished(org.junit.runner.Result result) {
        server.stop();
    }
}
