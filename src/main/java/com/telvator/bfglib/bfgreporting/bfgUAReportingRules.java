/*
 * Gson-bound container for the rule asset, holding a version number and a list of
 * bfgUAReportingRule. parse always returns an instance with a non-null list. It also resets every
 * rule's runtime state, so the values the database holds decide each rule's actual status.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

public class bfgUAReportingRules {
    private static final String TAG = bfgUAReportingRules.class.getSimpleName();
    /**
     * Filled by Gson from the JSON key of the same name, so renaming the field breaks parsing. It
     * stays 0 when the key is absent.
     */
    protected int version;
    /**
     * Keeps this empty default when the JSON has no "rules" key. The null check in parse covers an
     * explicit null.
     */
    protected java.util.ArrayList<bfgUAReportingRule> rules = new ArrayList<bfgUAReportingRule>();

    // ========================================================================
    //
    // PARSING METHODS
    //
    // ========================================================================

    public static bfgUAReportingRules parse(String rulesJson) {
        bfgUAReportingRules rules = null;

        try {
            // Gson returns null for null or empty input, which the next check replaces with a
            // default instance.
            rules = new Gson().fromJson(rulesJson, bfgUAReportingRules.class);

            // Gson yields null for null or empty input
            if (rules == null) {
                rules = new bfgUAReportingRules();
            }
            if (rules.getRules() == null) {
                rules.setRules(new ArrayList<bfgUAReportingRule>());
            }

            // Set all rules to be enabled by default. The database will hold
            // the local status at
            // runtime.
            for (bfgUAReportingRule nextRule : rules.getRules()) {
                // Every parsed rule starts enabled with no reports. The engine then overwrites
                // these values from the stored copy.
                nextRule.setEnabled(true);
                nextRule.setLastReportedDay(0);
                nextRule.setRepeatCnt(0);
            }
        } catch (JsonSyntaxException ex) {
            // Logs the whole input text together with the exception.
            bfgLog.d(TAG, String.format("Invalid JSON: '%s'", rulesJson), ex);

            // Create a default ruleset that will not throw a NullPointerException later
            rules = new bfgUAReportingRules();
            // A version of 0 plus an empty list, so callers can read both without null checks.
            rules.setVersion(0);
            rules.setRules(new ArrayList<bfgUAReportingRule>());
        }

        return rules;
    }

    // ========================================================================
    //
    // PROPERTIES
    //
    // ========================================================================

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public java.util.ArrayList<bfgUAReportingRule> getRules() {
        return rules;
    }

    public void setRules(java.util.ArrayList<bfgUAReportingRule> rules) {
        this.rules = rules;
    }
}
