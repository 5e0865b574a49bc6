package com.jalteren.lib;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belsanex.racc.Host;
import com.jalteren.lib.connectedservices.CsDataStore;

import org.robolectric.RuntimeEnvironment;

/** The library's start for tests: preferences forgotten, a fix, and the device signed in as the splash does. */
public class LibHost {

    public static void signIn() throws Exception {
        Host.reset();
        Host.fix(41.3874, 2.1686);
        Application app = RuntimeEnvironment.getApplication();
        BasePreferences.load(app);
        final boolean[] done = new boolean[1];
        new LoginManager(app, (ok, status) -> done[0] = ok, LoginManager.LOGIN_TYPE_REGISTER).login();
        // up to a minute for the sign-in to come back
        for (int i = 0; i < 1300 && !done[0]; i++) Host.run(50);
        assertTrue(done[0] && CsDataStore.getInstance().hasAuthToken());
    }
}
