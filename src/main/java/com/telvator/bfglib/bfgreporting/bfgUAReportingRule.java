/*
 * Holds one reporting rule: its definition (description, event name, query, repeat limit,
 * once-daily flag, expiry hours) and the progress that bfgUAReportingDatabase persists (enabled
 * flag, repeat count, last reported day). Several definition fields have getters but no setters
 * here.
 */
package com.telvator.bfglib.bfgreporting;

public class bfgUAReportingRule {

    protected int ruleId;

    protected String description;
    protected String tuneEvent;
    protected String query;
    protected int repeatMax;
    /**
     * Stored as an int; getOnceDaily treats any nonzero value as true.
     */
    protected int onceDaily;
    protected int expiresAfterHours;
    protected boolean isEnabled;
    protected int repeatCnt;
    /**
     * Day number of the last report, stored in the Rule table's LastReportedDay column.
     */
    protected long lastReportedDay;

    public int getRuleId() { return ruleId; }
    public void setRuleId(int ruleId) { this.ruleId = ruleId; }

    public String getDescription() { return this.description; }
    public void setDescription(String description) { this.description = description; }

    public int getRepeatMax() { return this.repeatMax; }

    public boolean getOnceDaily() { return this.onceDaily != 0; }

    public int getExpiresAfterHours() { return this.expiresAfterHours; }

    public String getQuery() { return this.query; }
    public void setQuery(String query) { this.query = query; }

    public String getTuneEvent() { return this.tuneEvent; }

    public boolean isEnabled() { return this.isEnabled; }
    public void setEnabled(boolean enabled) { this.isEnabled = enabled; }

    public int getRepeatCnt() { return this.repeatCnt; }
    public void setRepeatCnt(int repeatCnt) { this.repeatCnt = repeatCnt; }

    public long getLastReportedDay() { return this.lastReportedDay; }
    public void setLastReportedDay(long lastReportedDay) { this.lastReportedDay = lastReportedDay; }
}
