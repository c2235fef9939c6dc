package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgTimeManager;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

public class bfgAuthFlowReporting {
    private static final String TAG = bfgAuthFlowReporting.class.getSimpleName();

    private static final int MIN_EVENTS_TO_CHECK_PAYLOAD_SIZE = 20;
    private static final int MAX_EVENTS_TO_LOG = 12;
    private static final int MAX_MTS_PAYLOAD_SIZE = 3000;
    private static final int EVENT_TYPE_SHOWN = 0;
    private static final int EVENT_TYPE_CLICKED = 1;

    public static final String EVENT_NAME = "raveAuthFlow";

    public static final String SCENE_AUTH_HOME = "authStart";
    public static final String SCENE_FORGOT = "signInBFG forgot password";
    public static final String SCENE_FORGOT_PWD_SENT = "signInBFG forgot password email sent";
    public static final String SCENE_FORGOT_INV_EMAIL = "signInBFG forgot password invalid email";
    public static final String SCENE_LOGIN = "signInBFG Main";
    public static final String SCENE_LOGIN_INV_EMAIL = "signInBFG Main invalid email";
    public static final String SCENE_LOGIN_INV_PWD = "signInBFG Main invalid password";
    public static final String SCENE_SIGNUP = "joinBFG Main";
    public static final String SCENE_SIGNUP_INV_PWD = "joinBFG Main invalid password";
    public static final String SCENE_SIGNUP_INV_EMAIL = "joinBFG Main invalid email";
    public static final String SCENE_SIGNUP_DUP_EMAIL = "joinBFG Main email exists";
    public static final String SCENE_SIGNUP_UNDERAGE = "joinBFG underage";
    public static final String SCENE_PROFILE = "profile";
    public static final String SCENE_LOGOUT = "sign out";
    public static final String SCENE_WELCOME = "joinBFG welcome";
    public static final String SCENE_WELCOME_FB = "FB welcome";
    public static final String SCENE_WELCOME_GOOGLE = "Google welcome";
    public static final String SCENE_NWLTR = "newsletter signup";
    public static final String SCENE_NWLTR_SUBSCRIBED = "newsletter subscribed";
    public static final String SCENE_NWLTR_INV_EMAIL = "newsletter signup invalid email";
    public static final String SCENE_NWLTR_DUP_EMAIL = "newsletter signup email exists";
    public static final String SCENE_NWLTR_UNDERAGE = "newsletter underage";
    public static final String SCENE_NWLTR_CASL = "newsletter CASL";
    
    public static final String HOTSPOT_REGISTER = "register";
    public static final String HOTSPOT_BACK = "back";
    public static final String HOTSPOT_SIGNUP = "sign up";
    public static final String HOTSPOT_SIGNIN = "sign in";
    public static final String HOTSPOT_FORGOT = "forgot";
    public static final String HOTSPOT_DONE = "done";
    public static final String HOTSPOT_CANCEL_LOGOUT = "don't sign out";
    public static final String HOTSPOT_LOGOUT = "sign out";
    public static final String HOTSPOT_X_CLOSE = "X close";
    public static final String HOTSPOT_NEED_HELP = "need help";
    public static final String HOTSPOT_CONNECT_FB = "connect to FB";
    public static final String HOTSPOT_NOT_NOW = "not now";
    public static final String HOTSPOT_SAVE = "save";
    public static final String HOTSPOT_CLOSE = "close";
    public static final String HOTSPOT_LOGIN_EMAIL = "log in with email";
    public static final String HOTSPOT_SIGNIN_FB = "sign in FB";
    public static final String HOTSPOT_REGISTER_EMAIL = "register with email";
    public static final String HOTSPOT_SIGNIN_GOOGLE = "sign in with Google";
    public static final String HOTSPOT_SEND_EMAIL = "send email";
    public static final String HOTSPOT_TOS = "tos";
    public static final String HOTSPOT_PRIVACY = "privacy policy";

    private String mVersion = "1.0";
    private Stack<String> mSceneNameStack = new Stack<String>();
    private String mCurrentSceneName;

    private ArrayList<bfgAuthFlowEventData> mEvents = new ArrayList<bfgAuthFlowEventData>();
    private String mOrigin = null;

    public void init() {
        // begin logging auth reporting events
        mEvents.clear();
    }

    public void logSceneShown(String sceneName) {
        mCurrentSceneName = sceneName;
        mSceneNameStack.push(mCurrentSceneName);
        logEvent(sceneName, EVENT_TYPE_SHOWN, null);
    }

    public void logSubsceneShown(String sceneName) {
        mCurrentSceneName = sceneName;
        mSceneNameStack.push(mCurrentSceneName);
        logEvent(sceneName, EVENT_TYPE_SHOWN, null);
    }

    public void logUserTap(String sceneName, String hotSpot) {
        logEvent(sceneName, EVENT_TYPE_CLICKED, hotSpot);
    }

    public void selectPriorScene() {
        if (mSceneNameStack.size() > 1) {
            // pop the current scene.
            mSceneNameStack.pop();
            mCurrentSceneName = mSceneNameStack.peek();
        }
    }

    public void logUserTap(String hotSpot) {
        logUserTap(null, hotSpot);
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    protected String getVersion() {
        return mVersion;
    }

    public String getCurrentSceneName() {
        return mCurrentSceneName;
    }

    protected String getEventName() {
        return EVENT_NAME;
    }

    public void setOrigin(String origin) {
        mOrigin = origin;
    }

    protected void sendCustomEvent() {
        // treat auth events specially so we won't overflow MTS payload size limit.
        if (mEvents.size() > 0) {
            Hashtable<String, Object> customEventData = new Hashtable<String, Object>();
            customEventData.put("version", mVersion);
            customEventData.put("flow", mEvents);

            discardEventsIfMessageTooLarge(customEventData);

            // Send the custom event
            bfgReporting.sharedInstance().logBfgCustomEvent(EVENT_NAME, customEventData);
            mEvents = new ArrayList<bfgAuthFlowEventData>();
        }
    }

    private void discardEventsIfMessageTooLarge(Hashtable<String, Object> customEventData) {
        bfgReporting reporting = bfgReporting.sharedInstance();

        if (mEvents.size() > MAX_EVENTS_TO_LOG) {
            // Queue is at the limit, go ahead and start removing entries, leave the first event in place.
            // This is an optimization to start removing trailing events before doing full size calculation of the json data.
            do {
                removeOldestEvent();
            } while (mEvents.size() > MAX_EVENTS_TO_LOG);
        }

        // Don't bother checking payload size if we're currently small enough.
        // But do check once we get over the minimum.
        if (mEvents.size() >= MIN_EVENTS_TO_CHECK_PAYLOAD_SIZE) {
            // Because bfgAuthFlowEventData will be serialized as a JSON array of entries, it has a volatile
            // size, so the only way to know for sure if we're going to overrun the max mts payload
            // size is to do the full JSON size calculation (when its populated as an array) and check the size.
            // We'll continue doing this as we start trimming off events.
            while (reporting.getCustomEventSize(EVENT_NAME, customEventData) > MAX_MTS_PAYLOAD_SIZE) {
                removeOldestEvent();
            }
        }
    }

    private void removeOldestEvent() {
        if (mEvents.size() > 1) {
            // remove oldest event after the first event, so the first event is always kept.
            mEvents.remove(1);
        }
    }

    private void logEvent(String sceneName, int eventType, String hotSpot) {
        bfgAuthFlowEventData data = new bfgAuthFlowEventData();
        data.timeStampMs = bfgTimeManager.adjustedNowMs() / 1000;
        data.uiName = (sceneName == null) ? getCurrentSceneName() : sceneName;

        switch (eventType) {
            case EVENT_TYPE_CLICKED:
                data.clicked = 1;
                break;
            case EVENT_TYPE_SHOWN:
                data.shown = 1;
                break;
            default:
                throw new InvalidParameterException("Unsupported event type found: " + eventType);
        }

        data.hotSpot = hotSpot;
        if (eventType == EVENT_TYPE_SHOWN && mOrigin != null) {
            data.origin = mOrigin;
            mOrigin = null;
        }

        // add to list of events.
        mEvents.add(data);
    }
}
