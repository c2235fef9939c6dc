/*
 * Loads reporting rules from a JSON asset, reconciles them with the rule state kept in
 * bfgUAReportingDatabase, and sends a custom tracking event whenever a rule's SQL query returns a
 * row. defineRules must run first. It parses the asset, migrates older history when nothing
 * versioned is stored, and inserts or disables rules when the versions differ. It then copies each
 * rule's stored enabled flag, last-reported day and repeat count onto the parsed rules.
 * processRules and disableExpiredRules then change that in-memory list (mRules) and write every
 * change back through mDatabase.updateRule, so the database holds the lasting state between
 * launches.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Context;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgFileUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

public class bfgUAReportingRuleEngine {

    private static final String TAG = bfgUAReportingRuleEngine.class.getSimpleName();
    /**
     * Read from the app's assets by getAssetString; a missing or unreadable asset leaves the
     * engine with an empty rule list.
     */
    private static final String RULES_LIST_ASSET = "UAReportingRules.json";
    /**
     * Key in bfgSettings whose value migrateHistoryReporting inspects for earlier reporting
     * history.
     */
    private static final String HISTORY_KEY = "hist";
    /**
     * 60 × 60 × 1000 = 3,600,000 ms. The long literals keep the product, and products formed with
     * it, in long arithmetic.
     */
    private static final long MS_PER_HOUR = 60l * 60l * 1000l;


    private Context mContext = null;
    private bfgUAReportingDatabase mDatabase = null;
    /**
     * Stays null until defineRules runs; processRules returns early while it is null.
     */
    private bfgUAReportingRules mRules = null;

    // ========================================================================
    //
    // CONSTRUCTION AND INITIALIZATION
    //
    // ========================================================================

    public bfgUAReportingRuleEngine(Context context, bfgUAReportingDatabase database) {
        mContext = context;
        mDatabase = database;
    }

    public void defineRules() {
        // Load the list of rules from a JSON asset file
        String json = getAssetString(RULES_LIST_ASSET);
        // parse never returns null. A null asset string or invalid JSON yields an empty list, so
        // the size check below cannot throw.
        mRules = bfgUAReportingRules.parse(json);

        // An empty list covers a missing asset, unparsable JSON or an asset with no rules. In all
        // three cases the database is left untouched and processRules finds nothing to run.
        if (mRules.getRules().size() == 0) {
            bfgLog.e(TAG, "Failed to parse rules list. Verify the " + RULES_LIST_ASSET + " file");
        } else {
            // Check if the rules have changed and we need to add/disable some
            // new ones
            bfgUAReportingRules oldRules = mDatabase.getRules();

            if (oldRules.getVersion() == 0) {
                migrateHistoryReporting(mRules);
            }

            // Any difference triggers reconciliation, not only an increase. New rules are added
            // before obsolete ones are disabled, and the version is stored last, so the work is
            // retried on the next launch if it fails midway.
            if (mRules.getVersion() != oldRules.getVersion()) {
                addNewRulesToDatabase(mRules, oldRules);
                disableObsoleteRules(mRules, oldRules);
                mDatabase.setRulesVersion(mRules.getVersion());
            }

            // As shown, prepareForQATesting returns its argument unchanged.
            oldRules = prepareForQATesting(oldRules);

            // Update the rule definitions with their current status in the
            // database
            updateExistingRules(mRules, oldRules);
        }
    }

    // ========================================================================
    //
    // PROCESSING RULES
    //
    // ========================================================================

    public void processRules() {
        if (mRules == null) {
            return;
        }

        // Read once, so every rule in this pass is compared against, and stamped with, the same
        // day.
        int currentCalendarDay = mDatabase.getCalendarDay();

        for (bfgUAReportingRule nextRule : mRules.getRules()) {
            // Check conditions to see if we should report this event
            boolean reportedToday = nextRule.getOnceDaily();
            // A rule runs if it is enabled and is either not once-daily or was last reported on an
            // earlier day. For example, a once-daily rule with lastReportedDay 5 is skipped on day
            // 5 and runs on day 6.
            if (nextRule.isEnabled() && (!reportedToday || (reportedToday && nextRule.getLastReportedDay() < currentCalendarDay))) {
                String sqlQuery = nextRule.getQuery();

                // Only queries containing "[[" go through substitution; the others run verbatim.
                if (sqlQuery.contains("[[")) {
                    sqlQuery = replaceQueryPlaceholders(sqlQuery);
                }

                // A null map means the query matched nothing. A non-null map supplies the column
                // values that fill placeholders in the event string.
                HashMap<String, String> results = mDatabase.executeQuery(sqlQuery);

                if (results != null) {
                    bfgLog.debug(TAG, String.format("Rule match found. Rule #%d, Tune: '%s' '%s'", nextRule.getRuleId(), nextRule.getTuneEvent(), results.toString()));
                    // An event Tune could not take leaves the rule as stored, to be tried again.
                    if (!sendTuneMessage(nextRule.getTuneEvent(), results)) {
                        continue;
                    }
                    nextRule.setRepeatCnt(nextRule.getRepeatCnt() + 1);
                    nextRule.setLastReportedDay(currentCalendarDay);

                    // If the rule specifies a maximum number of repeats and we
                    // just hit it, then disable this rule
                    if (nextRule.getRepeatMax() != 0 && nextRule.getRepeatCnt() >= nextRule.getRepeatMax()) {
                        nextRule.setEnabled(false);
                    }

                    // Only matched rules are written back; rules that did not match keep their
                    // stored state.
                    mDatabase.updateRule(nextRule);
                }
            }
        }
    }

    // ========================================================================
    //
    // HELPER METHODS FOR RULE PROCESSING
    //
    // ========================================================================

    private String getAssetString(String filename) {
        // Returns the asset text with every line ending in "\n", or null if the asset cannot be
        // opened or read.
        String fileContents = null;
        InputStream ios = null;

        try {
            ios = mContext.getAssets().open(filename);

            fileContents = bfgFileUtils.readStreamToString(ios);

            ios.close();
        } catch (IOException ex) {
            bfgLog.d(TAG, String.format("Unable to load asset: '%s'", filename), ex);
            fileContents = null;
        }

        return fileContents;
    }

    /**
     * Each parsed rule whose id is absent from the stored set is written with its parse defaults:
     * enabled, count 0 and day 0. Matching is a linear scan by id.
     */
    private void addNewRulesToDatabase(bfgUAReportingRules newRules, bfgUAReportingRules oldRules) {
        for (bfgUAReportingRule rule : newRules.getRules()) {
            boolean ruleFound = false;

            for (bfgUAReportingRule existingRule : oldRules.getRules()) {
                if (rule.getRuleId() == existingRule.getRuleId()) {
                    ruleFound = true;
                    break;
                }
            }

            if (!ruleFound) {
                mDatabase.updateRule(rule);
            }
        }
    }

    /**
     * Stored rules whose id no longer appears in the asset are disabled rather than removed, so
     * they stay in the database and never run again.
     */
    private void disableObsoleteRules(bfgUAReportingRules newRules, bfgUAReportingRules oldRules) {
        for (bfgUAReportingRule existingRule : oldRules.getRules()) {
            boolean isObsolete = true;

            for (bfgUAReportingRule rule : newRules.getRules()) {
                if (rule.getRuleId() == existingRule.getRuleId()) {
                    isObsolete = false;
                    break;
                }
            }

            if (isObsolete) {
                existingRule.setEnabled(false);
                mDatabase.updateRule(existingRule);
            }
        }
    }

    /**
     * Copies persistent state onto parsed rules by matching ids. A parsed rule with no stored
     * match keeps its parse defaults. Nothing is written unless a rule must be disabled.
     */
    private void updateExistingRules(bfgUAReportingRules newRules, bfgUAReportingRules oldRules) {
        for (bfgUAReportingRule rule : newRules.getRules()) {
            bfgUAReportingRule oldRule = null;

            for (bfgUAReportingRule existingRule : oldRules.getRules()) {
                if (rule.getRuleId() == existingRule.getRuleId()) {
                    oldRule = existingRule;
                    break;
                }
            }

            if (oldRule != null) {
                boolean enabled = oldRule.isEnabled();

                rule.setEnabled(enabled);
                rule.setLastReportedDay(oldRule.getLastReportedDay());
                rule.setRepeatCnt(oldRule.getRepeatCnt());

                // If the rule specifies a maximum number of repeats and we
                // have reached it, then disable this rule
                if (rule.isEnabled() && rule.getRepeatMax() != 0 && rule.getRepeatCnt() >= rule.getRepeatMax()) {
                    rule.setEnabled(false);
                    mDatabase.updateRule(rule);
                }
            }
        }
    }

    /**
     * Needs defineRules to have run first, because mRules is read here without a null check.
     */
    public void disableExpiredRules() {
        long now = bfgTimeManager.sharedInstance().adjustedDate().getTime();
        long firstRunMs = mDatabase.getFirstLaunchDtm();
        // Elapsed time since the first-launch time that migrateHistoryReporting stored in the
        // database.
        long totalMsSinceInstall = now - firstRunMs;

        for (bfgUAReportingRule rule : mRules.getRules()) {
            // An expiresAfterHours of 0 means the rule never expires. A value of 72 gives
            // 259,200,000 ms, so the rule is disabled once more time than that has passed. Rules
            // that are already disabled are written again on each call.
            if (rule.getExpiresAfterHours() != 0 && (totalMsSinceInstall > (rule.getExpiresAfterHours() * MS_PER_HOUR))) {
                rule.setEnabled(false);
                mDatabase.updateRule(rule);
            }
        }
    }

    /**
     * Called from processRules on the same thread, so the readiness wait in tuneIsReady blocks
     * rule processing. Returns false if Tune was not ready and the event was not sent.
     */
    private boolean sendTuneMessage(String tuneEvent, HashMap<String, String> results) {
        // Substitute any placeholder fields in the Tune message with the
        // relevant values passed in
        String filteredTuneEvent = replacePlaceholderValues(tuneEvent, results);

        bfgLog.debug(TAG, String.format("Sending TUNE event '%s'", filteredTuneEvent));

        if (tuneIsReady()) {
            // Without a pipe, the whole string is sent as a bare event name.
            if (!filteredTuneEvent.contains("|")) {
                // Simple single event
                bfgHasOffers.sharedInstance().logMobileAppTrackingCustomEvent(filteredTuneEvent);
            } else {
                // Sending a complex Tune event with one or more name/value
                // pairs

                // Format: Event Name|Attribute1 Name|Attribute 1 Value[|Name 2|Value 2 [...]]
                String[] tuples = bfgTextUtils.split(filteredTuneEvent, "|");

                // There should always be at least 3 tokens (1 pair plus the
                // event name). If there aren't at least 3 tokens or trailing
                // pipe character, then this is not a valid call for the Tune
                // API.
                if (tuples.length < 3 || tuples.length % 2 != 1) {
                    bfgLog.e(TAG, String.format("Ignoring invalid Tune event definition: '%s'", filteredTuneEvent));
                } else {
                    bfgHasOffers.sharedInstance().logMobileAppTrackingCustomEvent(tuples);
                }
            }
        } else {
            // Logs the event string before placeholder substitution.
            bfgLog.e(TAG, String.format(Locale.US, "Unable to send '%s' event with Tune/HasOffers", tuneEvent));
            return false;
        }
        return true;
    }

    /**
     * Blocks until Tune has come on line
     *
     * @return true if tune became ready, false otherwise
     */
    private boolean tuneIsReady() {
        // Defer sending events if the notification center hasn't been setup yet
        if (NSNotificationCenter.defaultCenter() == null) {
            // With no notification center, Tune is reported not ready at once.
            return false;
        }

        // 600 tries with a 100 ms sleep each waits at most about 60 seconds on the calling thread.
        int numTries = 600; // (60 seconds)

        while ((bfgHasOffers.sharedInstance().tuneIsAvailable() == false) && numTries > 0) {
            try {
                bfgLog.debug(TAG, String.format(Locale.US, "Waiting for Tune to finish setup. %d retries remaining", numTries));
                Thread.sleep(100);
                --numTries;
            } catch (InterruptedException e) {
                bfgLog.debug(TAG, "Interrupted while waiting for Tune/HasOffers to come online");
                // An interruption abandons the wait and the event is not sent.
                return false;
            }
        }

        // Reports not ready whenever the counter has run down to 0.
        return (numTries <= 0) ? false : true;
    }

    /**
     * Replaces every "[[key]]" in the message with that key's value. Placeholders with no matching
     * key stay as they are, and a null map returns the message unchanged. For example,
     * {"score":"12"} turns "Win|pts|[[score]]" into "Win|pts|12".
     */
    private String replacePlaceholderValues(String message, HashMap<String, String> values) {
        if (values != null && message.contains("[[")) {
            for (String key : values.keySet()) {
                String val = String.format("[[%s]]", key);
                if (message.contains(val)) {
                    message = message.replace(val, values.get(key));
                }
            }
        }

        return message;
    }

    private String replaceQueryPlaceholders(String sqlQuery) {
        // Only [[CalendarDay]] and [[PeriodDay]] are filled in queries, both read fresh from the
        // database on each call.
        HashMap<String, String> lookup = new HashMap<String, String>();

        lookup.put("CalendarDay", String.valueOf(mDatabase.getCalendarDay()));
        lookup.put("PeriodDay", String.valueOf(mDatabase.getPeriodDay()));

        return replacePlaceholderValues(sqlQuery, lookup);
    }

    // ========================================================================
    //
    // HISTORY MIGRATION
    //
    // ========================================================================

    private void migrateHistoryReporting(bfgUAReportingRules rules) {
        // Stores the first-launch time that disableExpiredRules measures elapsed time from.
        mDatabase.setFirstLaunchDtm(bfgTimeManager.sharedInstance().getFirstLaunchDateTime());

        // Disable any of the migrated rules and insert the relevant session
        // data for the day 1 and day 3.
        Hashtable<String, Long> history = (Hashtable<String, Long>) bfgSettings.get(HISTORY_KEY);

        if (history != null) {
            if (history.containsKey("D1")) {
                // Records session day 2 and disables the rule whose event is "D1", so it is not
                // reported again.
                mDatabase.insertSpecificSessionDay(2);

                bfgUAReportingRule rule = findRuleByTuneEvent(rules, "D1");
                if (rule != null) {
                    rule.setEnabled(false);
                    mDatabase.updateRule(rule);
                }
            }

            if (history.containsKey("D3")) {
                // Same pattern as the "D1" case, with session day 4 and the "D3" rule.
                mDatabase.insertSpecificSessionDay(4);

                bfgUAReportingRule rule = findRuleByTuneEvent(rules, "D3");
                if (rule != null) {
                    rule.setEnabled(false);
                    mDatabase.updateRule(rule);
                }
            }
        }
    }

    /**
     * Returns the first rule whose event string equals the name, ignoring case, or null if none
     * does.
     */
    private bfgUAReportingRule findRuleByTuneEvent(bfgUAReportingRules rules, String tuneEventName) {
        bfgUAReportingRule foundMatch = null;

        for (bfgUAReportingRule nextRule : rules.getRules()) {
            if (nextRule.getTuneEvent().equalsIgnoreCase(tuneEventName)) {
                foundMatch = nextRule;
                break;
            }
        }

        return foundMatch;
    }

    // ========================================================================
    //
    // TESTING
    //
    // ========================================================================

    private bfgUAReportingRules prepareForQATesting(bfgUAReportingRules currentRules) {
        // Returns the stored rules untouched, so defineRules continues with them unchanged.
        return currentRules;
    }

    /**
     * Keeps the text before the first "--" and trims it. For example, "SELECT 1 -- note" becomes
     * "SELECT 1"; a line without "--" is only trimmed.
     */
    private String removeSqlComment(String line) {
        String uncommentedLine = line;
        int indexOfComment = line.indexOf("--");

        if (indexOfComment >= 0) {
            uncommentedLine = line.substring(0, indexOfComment).trim();
        } else {
            uncommentedLine = line.trim();
        }

        return uncommentedLine;
    }
}
