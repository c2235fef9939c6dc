/*
 * Keeps a persistent list of reportable events, capped at 1000 for non-KPI events, and replays
 * them to bfgEventReporter. Each public call only submits a Runnable to one shared single-thread
 * executor, so loads, adds, removes and resends run one at a time in submission order. The
 * constructor's load task is the first to run. Each add or remove rewrites the whole list as JSON
 * into bfgSettings under the eventQueue key through QUEUE_GSON, and loading parses that same key
 * back, so saved events survive a restart.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.RuntimeTypeAdapterFactory;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class bfgMTSEventQueueManager {
    private static final String TAG = "bfgMTSEventQueueManager";
    private static bfgMTSEventQueueManager sInstance = null;
    private static final String EVENT_QUEUE = "eventQueue";

    /**
     * Static, yet created by the private constructor, so it exists only once sharedInstance has
     * built the singleton; having one thread means queued tasks never overlap one another.
     */
    private static ExecutorService sEventQueueExecutor = null;

    /**
     * Events in arrival order, oldest first, since AddEventTask appends at the end; loadEventList
     * replaces the whole list object.
     */
    private ArrayList<bfgReportableEvent> mEventList = new ArrayList<bfgReportableEvent>();

    private bfgMTSEventQueueManager() {

        sEventQueueExecutor = Executors.newSingleThreadExecutor();

        // The load is queued on the executor rather than run inline, so construction returns at
        // once while stored events are read and resent in the background.
        sEventQueueExecutor.submit(new LoadStoredEventsTask());
    }

    public static synchronized bfgMTSEventQueueManager sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgMTSEventQueueManager();
        }

        return sInstance;
    }

    public void loadSavedEvents() {
        sEventQueueExecutor.submit(new LoadStoredEventsTask());
    }

    /**
     * Resends only events not already in flight; nothing is reloaded from storage first.
     */
    public void sendSavedEvents() {
        sEventQueueExecutor.submit(new SendSavedEventsTask());
    }

    public void removeEventFromQueue(bfgReportableEvent pEvent) {
        sEventQueueExecutor.submit(new RemoveEventTask(pEvent));
    }

    public void addEventToQueue(bfgReportableEvent pEvent) {
        sEventQueueExecutor.submit(new AddEventTask(pEvent));
    }

    /**
     * Writes the full list each time, so storage mirrors the list after the last add or remove;
     * both callers already hold the list lock, and the nested synchronized is reentrant.
     */
    private void saveEventList() {

        if (mEventList != null) {
            synchronized (mEventList) {
                bfgLog.debug(TAG, "saving " + mEventList.size() + " events");
                String newEventList = QUEUE_GSON.toJson(mEventList);

                bfgSettings.set(EVENT_QUEUE, newEventList);
                bfgSettings.write();
            }
        }
    }

    // The queue is written and read with the same Gson, so each event's data keeps the type label it is read back by.
    private static final Gson QUEUE_GSON = new GsonBuilder()
            .registerTypeAdapterFactory(RuntimeTypeAdapterFactory
                    .of(bfgStandardParams.class)
                    .registerSubtype(bfgSessionEndParams.class)
                    .registerSubtype(bfgSessionStartParams.class)
                    .registerSubtype(bfgInstallParams.class)
                    .registerSubtype(bfgPurchaseParams.class)
                    .registerSubtype(bfgSDKReportingParams.class)
                    .registerSubtype(bfgCustomEventParams.class)
                    .registerSubtype(bfgPurchaseErrorParams.class)
                    .registerSubtype(bfgInterstitialTrackingParams.class)
                    .registerSubtype(bfgPushTrackingParams.class))
            .setExclusionStrategies(new bfgDeviceInfoExclusionStrat())
            .create();

    @SuppressWarnings("unchecked")
    private void loadEventList() {

        synchronized (mEventList) {
            String eventString = bfgSettings.getString(EVENT_QUEUE, null);
            final Type type = new TypeToken<ArrayList<bfgReportableEvent>>() {
            }.getType();
            // A missing key gives a null eventString, and Gson returns null for null input, which
            // the check below turns into an empty list; malformed JSON throws instead, so the
            // assignment is skipped and the old list stays in place.
            ArrayList<bfgReportableEvent> returnMap = QUEUE_GSON.fromJson(eventString, type);

            mEventList = returnMap;
            if (mEventList == null) {
                bfgLog.debug(TAG, "No stored events");
                mEventList = new ArrayList<bfgReportableEvent>();
            }

            bfgLog.debug(TAG, "Recovering " + mEventList.size() + " events from disk");
        }
    }

    // entry tasks
    private class LoadStoredEventsTask implements Runnable {

        LoadStoredEventsTask() {
        }

        @Override
        public void run() {
            try {
                // Every loaded event is handed to the reporter straight away and stays in the list
                // until a later removeEventFromQueue; any failure in loading or sending is only
                // logged.
                loadEventList();
                for (bfgReportableEvent event : mEventList) {
                    bfgEventReporter.sharedInstance().sendEvent(event);
                }
            } catch (Exception e) {
                bfgLog.e(TAG, "Failed to read: " + e);
            }
        }
    }

    private class AddEventTask implements Runnable {
        bfgReportableEvent mEvent;

        AddEventTask(bfgReportableEvent pEvent) {
            mEvent = pEvent;
        }

        @Override
        public void run() {
            synchronized (mEventList) {
                // At 1000 or more entries the scan runs from the front of the list, so the first
                // non-KPI event it meets is the oldest one.
                if (mEventList.size() >= 1000) {
                    bfgReportableEvent removable = null;

                    for (bfgReportableEvent event : mEventList) {
                        if (!event.isKPI()) {
                            removable = event;
                            break;
                        }
                    }

                    // With a removable event, the list keeps its size after the add. With none, a
                    // non-KPI newcomer is dropped and nothing is saved, while a KPI newcomer is
                    // still added, so an all-KPI list can pass the cap: 1000 KPI events plus one
                    // more KPI event gives 1001.
                    if (removable != null) {
                        bfgLog.debug(TAG, "Removing oldest non-KPI event");
                        mEventList.remove(removable);
                    } else if (!mEvent.isKPI()) {
                        bfgLog.debug(TAG, "Event queue is full, non-KPI event was not added to the queue");
                        return;
                    }
                }

                // Saving inside the same lock keeps the stored JSON in step with the list.
                mEventList.add(mEvent);
                saveEventList();
            }
        }
    }

    private class RemoveEventTask implements Runnable {
        bfgReportableEvent mEvent;

        RemoveEventTask(bfgReportableEvent pEvent) {
            mEvent = pEvent;
        }

        @Override
        public void run() {
            synchronized (mEventList) {
                try {
                    // Removal uses equals; an event not in the list leaves the list unchanged, yet
                    // the list is still saved.
                    mEventList.remove(mEvent);
                    saveEventList();
                } catch (Exception e) {
                    bfgLog.e(TAG, "Failed to read: " + e);
                }
            }
        }
    }

    private class SendSavedEventsTask implements Runnable {

        @Override
        public void run() {
            if (mEventList.size() > 0) {

                for (bfgReportableEvent event : mEventList) {
                    // An event whose send is still pending is not handed to the reporter again.
                    if (!event.isInFlight()) {
                        bfgEventReporter.sharedInstance().sendEvent(event);
                    }
                }
            }
        }
    }
}
