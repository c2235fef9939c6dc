/*
 * Posts reportable events to their endpoints through Volley and turns the outcome into
 * "reporting_event_succeeded" or "reporting_event_failed" notifications carrying the event.
 * reportEvent first adds the event to the MTS queue, then sends it. Any server response removes
 * the event from the queue and triggers sending of saved events. A network error keeps the event
 * queued unless the status is 400. A reachability change that leaves the internet reachable also
 * resends saved events.
 */
package com.telvator.bfglib.bfgreporting;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgnetworking.bfgPostRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;

import org.json.JSONObject;

public class bfgEventReporter {
    public static final String TAG = "bfgEventReporter";

    private static final int UPDATE_CACHE_MESSAGE = 1;

    /**************************************
     * Singleton setup methods.
     **************************************/

    private static class bfgEventReporter_SingletonWrapper {
        /**
         * The holder class is initialized only on first access to sharedInstance, so the
         * constructor and its observer registration run once.
         */
        static final bfgEventReporter INSTANCE = new bfgEventReporter();
    }

    private bfgEventReporter() {
        if (NSNotificationCenter.defaultCenter() != null) {
            // Skipped when there is no default notification center, in which case network changes
            // never trigger a resend.
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
        }
    }

    public static bfgEventReporter sharedInstance() {
        return bfgEventReporter_SingletonWrapper.INSTANCE;
    }

    // If not already created, initializes the singleton instance
    public static void initialize() {
        bfgEventReporter.sharedInstance();
    }

    public void notification_network_changed(com.telvator.bfglib.NSNotification notification) {
        // 0 means the internet is not reachable
        if (bfgReachability.reachabilityForInternetConnection() != bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
            bfgMTSEventQueueManager.sharedInstance().sendSavedEvents();
        }
    }

    public void sendEvent(final bfgReportableEvent event) {
        // Only the error path below clears this flag.
        event.setInFlight(true);
        // Request a string response from the provided URL.
        bfgPostRequest eventPostRequest = new bfgPostRequest(
                Request.Method.POST,
                event.getEndpoint(),
                event.toJsonString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Defaults to "", so a response that is not JSON, lacks "result" or holds a
                // non-string there falls through to the invalid-response branch.
                String result = "";
                JSONObject jsonObject;

                try {
                    jsonObject = new JSONObject(response);
                    result = (String) jsonObject.get("result");
                }
                catch (Exception e) {
                    bfgLog.e(TAG, "Exception getting JSON from response: " + e);
                }

                if (result.equalsIgnoreCase("ok")) {
                    NSNotification reportingNotification = NSNotification.notificationWithName("reporting_event_succeeded", event);
                    NSNotificationCenter.dispatchNotification(reportingNotification);

                    bfgLog.debug(TAG, "Event reported successfully without failures");
                }
                else if (result.equalsIgnoreCase("failed")) {
                    NSNotification reportingNotification = NSNotification.notificationWithName("reporting_event_failed", event);
                    NSNotificationCenter.dispatchNotification(reportingNotification);

                    bfgLog.debug(TAG, "Event reported successfully but response contains failure");
                }
                else {
                    // invalid server response, log something.
                    Hashtable<String, Object> errorData = new Hashtable<String, Object>();
                    // The raw response body is kept in the error report before the event is
                    // treated as a success.
                    errorData.put("mtsServerInvalidResult_responseData", response);
                    bfgReporting.sharedInstance().logGenericError("mtsRequest_invalidServerResponse", errorData);

                    // treat as success here.
                    NSNotification reportingNotification = NSNotification.notificationWithName("reporting_event_succeeded", event);
                    NSNotificationCenter.dispatchNotification(reportingNotification);
                }

                // Remove this event from the queue, it successfully sent.
                bfgMTSEventQueueManager.sharedInstance().removeEventFromQueue(event);

                // send new events that might have been queued.
                bfgMTSEventQueueManager.sharedInstance().sendSavedEvents();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only HTTP 400 drops the event; timeouts, other status codes or no response leave
                // it queued for a later sendSavedEvents.
                if (error.networkResponse != null && error.networkResponse.statusCode == 400) {
                    bfgLog.e(TAG, "onErrorResponse: bad request, remove event from queue");
                    try {
                        // For events whose params data is not purchase data the cast throws, and
                        // the catch skips the purchase error.
                        bfgPurchaseParams data = (bfgPurchaseParams) event.getParams().data;
                        if (data != null) {
                            bfgReporting.sharedInstance().logPurchaseError(9, -1, 6, data.productId, "");
                        }
                    } catch (Exception e) {
                        // Don't worry, just don't log anything
                    }
                    bfgMTSEventQueueManager.sharedInstance().removeEventFromQueue(event);
                }
                event.setInFlight(false);
                bfgLog.d(TAG, "onErrorResponse: failed to send session data: " + error.toString());
                // Sent for every network error, including the 400 case that removed the event.
                NSNotification reportingNotification = NSNotification.notificationWithName("reporting_event_failed", event);
                NSNotificationCenter.dispatchNotification(reportingNotification);
            }
        });

        // Only queues the request; the listeners above run later when Volley completes it.
        bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(eventPostRequest);
    }

    public void reportEvent(bfgReportableEvent pEvent) {
        // Queued before sending so the event stays saved for a resend if this attempt fails.
        bfgMTSEventQueueManager.sharedInstance().addEventToQueue(pEvent);
        sendEvent(pEvent);
    }
}
