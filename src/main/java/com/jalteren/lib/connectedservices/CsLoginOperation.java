/*
 * Logs a device in to the connected-services server in two chained HTTP steps: a register request
 * carrying a hashed device id, the app version and a token derived from them, then an authorize
 * request whose device id and token come from the register response. processInputStream parses
 * each XML response with the inner SAX handler, which stores the returned auth token, its expiry
 * and the server paths in CsDataStore and captures the assigned device id. Step results and server
 * status ids collect in one LoginOpEvent per instance, which onComplete fills with the transport
 * status and hands to a CsLoginOpHandler. Both requests are static, so every instance reads and
 * modifies the same two request objects.
 */
package com.jalteren.lib.connectedservices;

import android.content.Context;

import com.jalteren.lib.core.TrafficDebug;
import com.jalteren.lib.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CsLoginOperation extends CsChainedOperation<Boolean> {
    private static final String TAG = "CsLoginOperation";
    /**
     * Shared by all instances; the Context constructor rewrites its parameters and the CsRequest
     * constructor replaces it outright, which affects later login() calls on every instance.
     */
    protected static CsRequest mRegisterRequest = new CsRequest(CsRequest.Type.DeviceRegister);
    /**
     * Its deviceid and token parameters are set from the register response or by authorize(String,
     * String), and they stay on this shared object for later calls.
     */
    protected static CsRequest mAuthorizeRequest = new CsRequest(CsRequest.Type.DeviceAuth);

    protected LoginOpEvent mLoginOpEvent = new LoginOpEvent();

    /**
     * Hardware id sent in the register request; processInputStream combines it with the returned
     * device id to derive the authorize token, so it must match the register request actually
     * executed.
     */
    private String mRegisterHardwareId;

    static {
        mAuthorizeRequest.setServerPath(ServerInfo.getServerUrl());
        mRegisterRequest.setServerPath(ServerInfo.getServerUrl());
    }

    /**
     * Builds the register request from this device: the MD5-hashed device id serves as the
     * hardware id, and the register token is derived from that id and the app version.
     */
    public CsLoginOperation(Context cxt, CsLoginOpHandler handler) {
        super(handler);
        String deviceId = CsRequest.getDeviceIdAsMd5Hash(cxt);
        mRegisterHardwareId = deviceId;
        mLoginOpEvent.setRegisterParamHardwareId(deviceId);
        String sAppVersion = CsRequest.getApplicationVersion(cxt);
        mRegisterRequest.setParameter("hardwareid", deviceId)
                .setParameter("token", CsRequest.getTokenForDeviceRegister(deviceId, sAppVersion))
                .setParameter("appversion", sAppVersion);
        TrafficDebug.LogD(mRegisterRequest.getUri().toString());
    }

    public CsLoginOperation(CsLoginOpHandler handler) {
        super(handler);
    }

    public CsLoginOperation(CsRequest request, CsLoginOpHandler handler) {
        super(handler);
        // Assigns the static field, so the given request becomes the register request for every
        // instance, not just this one.
        mRegisterRequest = request;

        TrafficDebug.LogD(mRegisterRequest.getUri().toString());
    }

    public void login() {
        // Runs the register request as step 0 and the authorize request as step 1; the order
        // matters because processInputStream treats index 0 as registration and fills the
        // authorize request's parameters from its response.
        setCollectPhsEnabled(false).execute(mRegisterRequest, mAuthorizeRequest);
    }

    public void login(CsRequest request) {
        // Keeps the hardware id in step with the supplied request, since the authorize token is
        // derived from it once registration succeeds.
        mRegisterHardwareId = request.getParameter("hardwareid");
        setCollectPhsEnabled(false).execute(request, mAuthorizeRequest);
    }

    public void authorize() {
        setCollectPhsEnabled(false).execute(mAuthorizeRequest);
    }

    public void authorize(String token, String deviceId) {
        // Sets the credentials directly on the shared request, skipping registration; they remain
        // on it for later calls.
        mAuthorizeRequest.setParameter("token", token);
        mAuthorizeRequest.setParameter("deviceid", deviceId);
        setCollectPhsEnabled(false).execute(mAuthorizeRequest);
    }

    private void setRegisterTokenForAuth(String token) {
        mAuthorizeRequest.setParameter("token", token);

        // Also recorded in the event so the handler can read it through getLoginData, slot 0.
        mLoginOpEvent.setAuthParamToken(token);
    }

    private void setRegisterDeviceId(String id) {
        mAuthorizeRequest.setParameter("deviceid", id);

        // Also recorded in the event, slot 1 of getLoginData.
        mLoginOpEvent.setAuthParamDeviceId(id);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * On check auth token.
     *
     * @return true, if successful
     */
    @Override
    protected boolean onCheckAuthToken() {
        //special op always return false;
        return false;
    }

    @Override
    protected Boolean processInputStream(InputStream streamContent, String currentUrl, int i) throws IOException {

        TrafficDebug.logVomit("processInputStream", i);

        // Stays FALSE when parsing throws; those exceptions are only logged and the event's
        // success flags are left as they were.
        Boolean result = Boolean.FALSE;
        // xml parsing
        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            // external entities are not needed in the server response
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // feature not supported by this parser
        }
        SAXParser sp = null;

        // A fresh handler for each response, so the status, element and device id from step 0
        // never carry over into step 1.
        LoginXmlHandler handler = new LoginXmlHandler();
        try {

            sp = spf.newSAXParser();
            sp.parse(streamContent, handler);
            TrafficDebug.logVomit("status Id", handler.mStatusId, "elemId", handler.mElemId);

            // mStatusId starts at -1, so a response without a jalteren element also counts as a
            // failure, recorded with status id -1; e.g. statusId="3" on the register step gives
            // RegisterSuccess false and RegisterStatusId 3.
            if (handler.mStatusId != 0) {
                // the server reported a failure status
                setFailureStatus(i, handler.mStatusId);
                result = Boolean.FALSE;
            } else {
                result = Boolean.TRUE;
                //success
                if (i < 1) {
                    // register device operation
                    mLoginOpEvent.RegisterSuccess = true;

                    // set up the credentials for authorize operation
                    String deviceId = handler.getDeviceId();
                    // Derived from the device id the server just assigned and the hardware id sent
                    // in the register request, then stored on the authorize request and in the
                    // event.
                    String authToken = CsRequest.getTokenForDeviceAuth(deviceId, mRegisterHardwareId);
                    setRegisterDeviceId(deviceId);
                    setRegisterTokenForAuth(authToken);

                } else {
                    // authorize device operation
                    mLoginOpEvent.AuthSuccess = true;

                }
            }

        } catch (SAXException e) {
            TrafficDebug.logError(e, "SAXException", handler.mStatusId, handler.mElemId, handler.mStatusText, handler.mDeviceId);
        } catch (IOException e) {
            TrafficDebug.logError(e, "IOException", handler.mStatusId, handler.mElemId, handler.mStatusText, handler.mDeviceId);
        } catch (ParserConfigurationException e) {
            TrafficDebug.logError(e, "ParserConfigurationException", handler.mStatusId, handler.mElemId, handler.mStatusText, handler.mDeviceId);
        }
        return result;
    }

    /**
     * Index 0 is the register step and any later index the authorize step, matching the branch in
     * processInputStream.
     */
    private void setFailureStatus(int i, int id) {
        if (i < 1) {
            mLoginOpEvent.RegisterSuccess = false;
            mLoginOpEvent.RegisterStatusId = id;
        } else {
            mLoginOpEvent.AuthSuccess = false;
            mLoginOpEvent.AuthStatusId = id;
        }
    }

    /**
     * SAX callbacks run in document order: startElement picks in mElemId which value the following
     * text belongs to, characters stores it, and endElement clears the target. Values go to
     * CsDataStore as they are read, except the device id, which is kept here for
     * processInputStream.
     */
    class LoginXmlHandler extends DefaultHandler {
        final String ELEM_JALTEREN = "jalteren";
        final String ELEM_DEVICE_ID = "deviceid";
        final String ELEM_AUTH_TOKEN = "authtoken";
        final String ELEM_SERVER_PATH = "serverpath";

        final String ATTR_STATUS_ID = "statusId";
        final String ATTR_STATUS_TEXT = "statusText";
        final String ATTR_TYPE = "type";
        final String ATTR_REGION = "region";
        final String ATTR_EXPIRY = "expiry";

        final String VALUE_TTS = "TTS";
        final String VALUE_MOBILE = "Mobile";
        final String VALUE_NA = "NA";
        final String VALUE_EU = "EU";

        final int JALTEREN = 1;
        static final int DEVICE_ID = 2;
        final int AUTH_TOKEN = 3;
        final int SERVER_PATH_TTS_NA = 4;
        final int SERVER_PATH_TTS_EU = 5;
        final int SERVER_PATH_MOBILE_NA = 6;
        final int SERVER_PATH_MOBILE_EU = 7;

        /**
         * Stays -1 until a jalteren element is seen; 0 means success.
         */
        int mStatusId = -1;
        String mStatusText;
        /**
         * Values 1 to 7 name the element whose text is being read; -1 means text is ignored.
         */
        int mElemId;
        String mDeviceId;
        /**
         * Collects the text of the current element across several characters callbacks; cleared at
         * each startElement.
         */
        final StringBuilder mText = new StringBuilder();

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {
            mText.setLength(0);
            if (localName.equalsIgnoreCase(ELEM_JALTEREN)) {
                mElemId = JALTEREN;

                // StatusId
                mStatusText = attrs.getValue(ATTR_STATUS_TEXT);
                // A missing or non-numeric statusId makes parseInt throw NumberFormatException,
                // which is not among the exceptions processInputStream catches.
                mStatusId = Integer.parseInt(attrs.getValue(ATTR_STATUS_ID));
            } else if (localName.equalsIgnoreCase(ELEM_DEVICE_ID)) {
                mElemId = DEVICE_ID;

            } else if (localName.equalsIgnoreCase(ELEM_AUTH_TOKEN)) {
                mElemId = AUTH_TOKEN;
                // The expiry attribute is handed over at element start, before the token text
                // arrives.
                CsDataStore.getInstance().setAuthTokenExpireTimeFromCsDateString(attrs.getValue(ATTR_EXPIRY));
            } else if (localName.equalsIgnoreCase(ELEM_SERVER_PATH)) {
                // A serverpath element needs both type and region, matched case-insensitively;
                // e.g. type="mobile" region="eu" gives SERVER_PATH_MOBILE_EU (7), and any other
                // combination is ignored with -1.
                if (attrs.getLength() < 2) {
                    mElemId = -1;
                } else {
                    String type = attrs.getValue(ATTR_TYPE);
                    String region = attrs.getValue(ATTR_REGION);
                    if (type != null && region != null && type.length() >= 1 && region.length() >= 1) {
                        if (type.equalsIgnoreCase(VALUE_TTS)) {
                            if (region.equalsIgnoreCase(VALUE_NA)) {
                                mElemId = SERVER_PATH_TTS_NA;
                            } else if (region.equalsIgnoreCase(VALUE_EU)) {
                                mElemId = SERVER_PATH_TTS_EU;
                            } else {
                                mElemId = -1;
                            }
                        } else if (type.equalsIgnoreCase(VALUE_MOBILE)) {
                            if (region.equalsIgnoreCase(VALUE_NA)) {
                                mElemId = SERVER_PATH_MOBILE_NA;
                            } else if (region.equalsIgnoreCase(VALUE_EU)) {
                                mElemId = SERVER_PATH_MOBILE_EU;
                            } else {
                                mElemId = -1;
                            }
                        } else {
                            mElemId = -1;
                        }

                    } else {
                        mElemId = -1;
                    }
                }

            } else {
                mElemId = -1;
            }


        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            // Resets the target so whitespace or text after a closing tag is not stored as the
            // last element's value.
            mElemId = -1;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // JALTEREN (1) passes this check but has no case below, so its text is only logged.
            if (mElemId < 1) // nothing to do here
                return;

            // A parser may split one text node across several calls; each call stores the whole
            // text collected so far, so the last call leaves the full value, e.g. chunks "ab" and
            // "cd" store "ab" and then "abcd".
            String value = mText.append(ch, start, length).toString();
            TrafficDebug.logVomit("elem id:", mElemId, " value:", value);

            switch (mElemId) {
                case DEVICE_ID:
                    mDeviceId = value;
                    break;
                case AUTH_TOKEN:
                    // store the value
                    CsDataStore.getInstance().setAuthToken(value);
                    break;
                case SERVER_PATH_TTS_NA:
                    CsDataStore.getInstance().setTileServerNA(value);
                    break;

                case SERVER_PATH_TTS_EU:
                    CsDataStore.getInstance().setTileServerEU(value);
                    break;
                case SERVER_PATH_MOBILE_NA:
                    CsDataStore.getInstance().setApiServerNA(value);
                    break;
                case SERVER_PATH_MOBILE_EU:
                    CsDataStore.getInstance().setApiServerEU(value);
                    break;
                default:

                    break;

            }


        }

        public String getDeviceId() {
            return mDeviceId;
        }


    }


    /**
     * Copies the transport-level status, error code, HTTP code and payload from the base event
     * onto the per-step results already gathered and returns that LoginOpEvent, the type
     * CsLoginOpHandler casts to.
     */
    @Override
    protected CsEvent onComplete(ArrayList<Boolean> result, CsEvent csevent) {

        mLoginOpEvent.EventStatus = csevent.EventStatus;
        mLoginOpEvent.CsErrorCode = csevent.CsErrorCode;
        mLoginOpEvent.HttpResponseCode = csevent.HttpResponseCode;

        mLoginOpEvent.obj = csevent.obj;
        TrafficDebug.logVomit(TAG, "onComplete", "csEvent", csevent, "mLoginOpEvent", mLoginOpEvent);
        return mLoginOpEvent;
    }

    public static abstract class CsLoginOpHandler extends CsEvent.EventHandler {

        @Override
        public final void onCsEvent(CsEvent event) {

            LoginOpEvent loginEvent = (LoginOpEvent) event;
            // Login counts as successful only when the transport status is Success and neither
            // step recorded a failure; e.g. register succeeds but authorize returns statusId 5,
            // giving false with AuthStatusId 5.
            onLoginComplete(
                    loginEvent.EventStatus == CsEvent.Status.Success
                            && loginEvent.AuthSuccess
                            && loginEvent.RegisterSuccess
                    , loginEvent);
        }

        /**
         * Called on login operation complete.
         *
         * @param success true if login operation successfully completed, false otherwise
         * @param event   the event
         */
        public abstract void onLoginComplete(boolean success, LoginOpEvent event);

    }
    /**
     * Handler that ignores the login result.
     */
    static class DefaultLoginHandler extends CsLoginOpHandler {

        @Override
        public void onLoginComplete(boolean success, LoginOpEvent event) {

        }

    }

    public static class LoginOpEvent extends CsEvent {

        public LoginOpEvent(Status status) {
            super(status);
        }

        public LoginOpEvent() {
            super();
        }

        /**
         * Both start true and only setFailureStatus clears them, so a step whose server status was
         * never checked stays true.
         */
        public boolean RegisterSuccess = true;
        public boolean AuthSuccess = true;
        /**
         * Data for login. (auth token, device id, register/hardware id)
         */
        private String[] mLoginData = new String[3];

        /**
         * Authorization Status Id. Inspect it on failure(i.e. if Auth operation failed
         * during login or authorization was not successful) to know the reason of the
         * failure.
         */
        public int AuthStatusId = 0;
        /**
         * Registration Status Id. Inspect it on failure(i.e. Register operation failed)
         * to know the reason of the failure.
         */
        public int RegisterStatusId = 0; // 0 is the success status

        /**
         * Copies the token, device id and hardware id (slots 0, 1, 2) into the caller's array,
         * skipping slots never validly set so the caller's own values there survive; the array
         * must not be longer than three.
         */
        public void getLoginData(String[] loginData) {
            for (int i = 0; i < loginData.length; i++) {
                if (StringUtils.isStringValid(mLoginData[i]))
                    loginData[i] = mLoginData[i];
            }
        }

        /**
         * Strings that StringUtils.isStringValid rejects are ignored, keeping any earlier value;
         * the same holds for the two setters below.
         */
        void setAuthParamToken(String token) {
            if (StringUtils.isStringValid(token))
                mLoginData[0] = token;
        }

        void setAuthParamDeviceId(String deviceId) {
            if (StringUtils.isStringValid(deviceId))
                mLoginData[1] = deviceId;
        }

        void setRegisterParamHardwareId(String hardwareId) {
            if (StringUtils.isStringValid(hardwareId))
                mLoginData[2] = hardwareId;
        }


        /**
         * Returns the string representation of the login operation event.
         *
         * @return The string representation of the login operation event
         */
        @Override
        public String toString() {
            // Produces, e.g., the base text followed by " -- LoginOpEvent: Registered: true
            // Authorized: false Status Ids: 0,5".
            StringBuilder builder = new StringBuilder();

            builder.append(super.toString());

            builder.append(" -- LoginOpEvent: ")
                    .append("Registered: ").append(RegisterSuccess).append(' ')
                    .append("Authorized: ").append(AuthSuccess).append(' ')
                    .append("Status Ids: ").append(RegisterStatusId).append(',').append(AuthStatusId);

            return builder.toString();
        }

    }
}
