package com.telvator.bfglib.bfgreporting;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * The bfgUAReporting IntentService sets up all of the starting data needed to begin processing User Acquistion
 * reporting rules, handing off the work of processing them to the bfgUAReportingRuleEngine.
 */
public class bfgUAReporting extends IntentService {

    private static final String TAG = bfgUAReporting.class.getSimpleName();
    private static final String SERVICE_NAME = bfgUAReporting.class.getName();

    private bfgUAReportingDatabase mDatabase;
    private bfgUAReportingRuleEngine mRuleEngine;

    /**
     * The static method sessionStarted begins the reporting process.  Since this intent is going to do
     * all its work in a separate thread, the call remains non-blocking for UI and other intents.
     *
     * @param context context used to start the service
     */
    public static void sessionStarted(Context context) {
        Intent iService = new Intent(context, bfgUAReporting.class);
        context.startService(iService);
    }

    public bfgUAReporting() {
        super(SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        bfgLog.debug(TAG, "Starting IntentService");

        Context context = this.getBaseContext();

        mDatabase = new bfgUAReportingDatabase(context);
        mRuleEngine = new bfgUAReportingRuleEngine(context, mDatabase);

        // Rule Engine set up
        mRuleEngine.defineRules();
        mRuleEngine.disableExpiredRules();
        mDatabase.incrementSessionCount();
        mRuleEngine.processRules(); // Process enabled rules

        exportDatabase();
    }

    // Currently does nothing.
    private void exportDatabase() {
    }
}
