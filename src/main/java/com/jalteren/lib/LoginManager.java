/*
 * Builds a ConnectedServices login request of one of two types, stamps it with device hash, token
 * and app version read from Globals, runs it through CsLoginOperation and reports the outcome via
 * LoginRequestCallback. State is shared through Globals static fields: the constructor fills them
 * from the context and saved preferences, and a successful login stores the register token and
 * auth device id there when none were saved. Callers construct, optionally call
 * setLoginCredentials, then login; submitReAuth instead reuses the saved Globals data without a
 * context.
 */
package com.jalteren.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalteren.lib.connectedservices.CsLoginOperation;
import com.jalteren.lib.connectedservices.CsRequest;
import com.jalteren.lib.connectedservices.ServerInfo;
import com.jalteren.lib.core.Globals;
import com.jalteren.lib.core.TrafficDebug;

public class LoginManager {

    public static final String TAG = "LoginManager";

    public final static int LOGIN_TYPE_REGISTER = 1;
    public final static int LOGIN_TYPE_USER_LOGIN = 2;

    /** Registration token and device id for automatic login with saved credentials **/
    @Deprecated
    public static final String LOGIN_PREFERENCES = "login_preferences";
    @Deprecated
    public static final String PREF_AUTH_PARAM_TOKEN = "pref_auth_param_token";
    @Deprecated
    public static final String PREF_AUTH_PARAM_DEVICE_ID = "pref_auth_param_device_id";

    final LoginRequestCallback mLoginRequestCallback;
    private CsRequest mLoginRequest;

    /**
     * Only LOGIN_TYPE_REGISTER (1) and LOGIN_TYPE_USER_LOGIN (2) are accepted; any other value
     * throws before Globals is touched. With a null context the Globals hash and version must
     * already hold values, since setLoginRequest reads them.
     */
    public LoginManager(Context context, LoginRequestCallback callback, int loginType) {

        if(loginType == LOGIN_TYPE_REGISTER)
            mLoginRequest = new CsRequest(CsRequest.Type.DeviceRegister);
        else if(loginType == LOGIN_TYPE_USER_LOGIN)
            mLoginRequest = new CsRequest(CsRequest.Type.UserLogin);
        else
            throw new IllegalArgumentException("Bad login request type: " + loginType);

        // Save the type in the global
        Globals.sLastLoginType = loginType;

        if(context != null) {
            // The types of requests which have a context could possibly be auto-login
            // If a context was passed
            // ---get the device id and app version like normal
            // ---load login data from prefs
            Globals.sDeviceIdHash = CsRequest.getDeviceIdAsMd5Hash(context);
            Globals.sAppVersion = CsRequest.getApplicationVersion(context);

            // Replaces the Globals token and auth device id with the saved values, or with null
            // when none were saved.
            loadLoginData(context);
        }

        setLoginRequest();

        mLoginRequestCallback = callback;
    }

    /**
     * The token parameter is derived from the device hash and app version, so both must be set
     * before this runs.
     */
    private void setLoginRequest() {
        // Add the server path, device id, token and app version to the request
        mLoginRequest
                .setServerPath(ServerInfo.getServerUrl())
                .setParameter("hardwareid", Globals.sDeviceIdHash)
                .setParameter("token", CsRequest.getTokenForDeviceRegister(Globals.sDeviceIdHash, Globals.sAppVersion))
                .setParameter("appversion", Globals.sAppVersion);
    }

    /**
     * Returns false and leaves the request unchanged unless the user id has at least 1 character
     * and the password at least 6; e.g. "bob" with "12345" is rejected. Null arguments throw.
     */
    public boolean setLoginCredentials(String user, String pw) {
        boolean valid = false;
        if(isLoginInfoValid(user, pw)){
            valid = true;
            mLoginRequest
                    .setParameter("userid", user)
                    .setParameter("password", pw);
        }

        return valid;
    }

    private boolean isLoginInfoValid(String user, String pw) {
        return user.length() >= 1 && pw.length() >= 6;
    }

    public void login() {
        new CsLoginOperation(mLoginHandler).login(mLoginRequest);
    }

    public void loginWithSavedData() {
        TrafficDebug.logVomit("LoginManager", "Logging in with saved data");
        // Authorizes with the saved register token and auth device id instead of sending the built
        // request.
        new CsLoginOperation(mLoginHandler).authorize(Globals.sRegisterToken, Globals.sAuthDeviceId);
    }

    /**
     * Does nothing, and never calls the callback, when no saved login data exists; otherwise
     * repeats the last login type with a null context, so the Globals values set earlier are
     * reused.
     */
    public static void submitReAuth(LoginRequestCallback callback) {
        if(hasSavedLoginData()) {
            LoginManager lm = new LoginManager(null, callback, Globals.sLastLoginType);
            lm.setLoginRequest();
            lm.loginWithSavedData();
        }
    }

    private final CsLoginOperation.CsLoginOpHandler mLoginHandler = new CsLoginOperation.CsLoginOpHandler() {
        // Reused buffer filled by getLoginData: index 0 is the register token and index 1 the auth
        // device id, following setAutoLoginData's argument order.
        String[] mLoginData = new String[2];
        @Override
        public void onLoginComplete(boolean success, CsLoginOperation.LoginOpEvent loginOpEvent) {
            TrafficDebug.logVomit(success, loginOpEvent);
            if (success) {
                // Saved data is written only once; later successes keep the existing token and
                // device id.
                if(!hasSavedLoginData()) {
                    loginOpEvent.getLoginData(mLoginData);
                    setAutoLoginData(mLoginData[0], mLoginData[1]);
                }

                if(mLoginRequestCallback != null)
                    mLoginRequestCallback.onLoginComplete(true, 0);
            } else {
                // Reports the register status when registration failed, otherwise the auth status
                // when authorization failed, and -1 when both flags claim success.
                int failedStatusId = -1;
                if(!loginOpEvent.RegisterSuccess)
                    failedStatusId = loginOpEvent.RegisterStatusId;
                else if(!loginOpEvent.AuthSuccess)
                    failedStatusId = loginOpEvent.AuthStatusId;
                if(mLoginRequestCallback != null)
                    mLoginRequestCallback.onLoginComplete(false, failedStatusId);
            }
        }
    };

    public interface LoginRequestCallback {
        public void onLoginComplete(boolean success, int statusID);
    }

    public void removeLoginData() {
    	
    }

    /**
     * True only when all four strings are non-null and sLastLoginType is nonzero; the constructor
     * only ever stores 1 or 2 there.
     */
    public static boolean hasSavedLoginData() {
        return Globals.sAuthDeviceId != null && Globals.sRegisterToken != null && Globals.sDeviceIdHash != null && Globals.sAppVersion != null && Globals.sLastLoginType != 0;
    }

    public static boolean isUserLoggedIn() {
        return Globals.sIsUserLoggedIn;
    }

    /**
     * Persists the Globals token and auth device id into the private login preferences file, which
     * the constructor later reads back via loadLoginData.
     */
    public static void saveLoginData(Context context) {
        SharedPreferences settings = context.getSharedPreferences(LOGIN_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(PREF_AUTH_PARAM_TOKEN, Globals.sRegisterToken);
        editor.putString(PREF_AUTH_PARAM_DEVICE_ID, Globals.sAuthDeviceId);
        editor.commit();
    }

    @Deprecated
    public static void clearLoginData(Context context) {
        // Removes both saved keys from the file, then nulls the same two Globals fields so
        // hasSavedLoginData turns false.
        SharedPreferences settings = context.getSharedPreferences(LOGIN_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.remove(PREF_AUTH_PARAM_TOKEN);
        editor.remove(PREF_AUTH_PARAM_DEVICE_ID);
        editor.commit();

        clearLoginData();
    }

    @Deprecated
    private static void clearLoginData() {
        Globals.sAuthDeviceId = null;
        Globals.sRegisterToken = null;
    }

    @Deprecated
    private void loadLoginData(Context context) {
        SharedPreferences loginPrefs = context.getSharedPreferences(LoginManager.LOGIN_PREFERENCES, Context.MODE_PRIVATE);

        String registerToken = loginPrefs.getString(PREF_AUTH_PARAM_TOKEN, null);
        String authDeviceId = loginPrefs.getString(PREF_AUTH_PARAM_DEVICE_ID, null);

        setAutoLoginData(registerToken, authDeviceId);
    }

    private static void setAutoLoginData(String registerToken, String authDeviceId) {
        Globals.sRegisterToken = registerToken;
        Globals.sAuthDeviceId = authDeviceId;
    }

    public static void setUserLoggedIn(boolean isUserLoggedIn) {
        Globals.sIsUserLoggedIn = isUserLoggedIn;
    }
}
