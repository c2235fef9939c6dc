/*
 * Stores user-acquisition reporting state in SQLite: rule progress, session counts per period day
 * and per calendar day, and a key/value property bag that holds the rule set version. Each public
 * method brackets its work with openDatabase and closeDatabase. These keep a reference count, so
 * nested calls share one writable handle, which is closed only when the outermost call finishes.
 * The first launch time, read from PeriodSession row 1 or created on first use, anchors both day
 * numberings. incrementSessionCount first makes sure today's rows exist and then bumps both
 * counters. getRules and updateRule load and save the persisted part of each rule.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class owns the UAReporting database and its interaction.
 */
public class bfgUAReportingDatabase extends SQLiteOpenHelper {

    private static final String TAG = bfgUAReportingDatabase.class.getSimpleName();
    public static final String DATABASE_NAME = "UAReporting.sqlite";
    private static final int DATABASE_VERSION = 1;
    private static final String PROPERTY_KEY_VERSION = "Version";
    /**
     * 86,400,000 ms; both day numberings divide by this fixed length, so period days are exact
     * 24-hour blocks regardless of daylight saving changes.
     */
    private static final long MS_PER_DAY = 24 * 60 * 60 * 1000;

    private SQLiteDatabase mDatabase;
    private Context mContext;
    /**
     * Reference count of open calls; the handle in mDatabase is only valid while this is above
     * zero.
     */
    private int mOpenCount = 0;
    /**
     * Zero means "not loaded yet", so getFirstLaunchDtm goes to the database only until a nonzero
     * value is cached.
     */
    private long mFirstLaunchDtm = 0;
    /**
     * The cached day numbers exist only so a change can be logged; callers always get a freshly
     * computed value.
     */
    private int mPeriodDay = 0;
    private int mCalendarDay = 0;

    public bfgUAReportingDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        bfgLog.debug(TAG, "Creating new database");

        // RuleID matches bfgUAReportingRule.ruleId, and only the three progress fields are
        // persisted alongside it.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Rule " +
                "(RuleID integer PRIMARY KEY NOT NULL," +
                "IsEnabled integer NOT NULL," +
                "RepeatCnt integer NOT NULL," +
                "LastReportedDay integer NOT NULL)");

        // DayNum is the calendar day number (1 = day of first launch) and PeriodNum below is the
        // 24-hour period number; row 1 of each carries the first launch StartDtm.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DaySession " +
                "(DayNum integer PRIMARY KEY NOT NULL," +
                "StartDtm integer," +
                "SessionCnt integer)");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS PeriodSession " +
                "(PeriodNum integer PRIMARY KEY NOT NULL," +
                "StartDtm integer," +
                "SessionCnt integer NOT NULL)");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS PropertyBag " +
                "(Key varchar(128) PRIMARY KEY NOT NULL," +
                "IntValue integer," +
                "StrValue nvarchar(2048))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // With a single schema version this only logs; no migration is ever run.
        if (newVersion != DATABASE_VERSION) {
            bfgLog.e(TAG, "Attempt to upgrade database without implementing onUpgrade support.");
        }
    }

    // Sqlite method implementations

    private boolean openDatabase() {
        // The count rises before the open is attempted, so every call must still be paired with
        // closeDatabase even when the open fails.
        mOpenCount++;

        // Only the outermost open acquires the handle; inner opens reuse it.
        if (mOpenCount == 1) {
            // First database open on the list. Go ahead and grab a writable instance.
            try {
                mDatabase = getWritableDatabase();
            } catch (SQLiteException e) {
                bfgLog.e(TAG, "Unable to open database", e);
                return false;
            }
        }

        return true;    // database is accessible
    }

    private void closeDatabase() {
        mOpenCount--;

        // Only the close that brings the count back to zero releases the handle, so an unbalanced
        // close in a nested call would close it under the outer caller.
        if (mOpenCount == 0) {
            if (mDatabase != null) {
                mDatabase.close();
                mDatabase = null;
            }
        }
    }

    public int getPeriodDay() {
        // Elapsed whole days plus one, with division truncating toward zero: first launch at 10:00
        // gives 1 until 09:59:59 the next day and 2 from 10:00; 1.5 days before first launch gives
        // -1 + 1 = 0.
        final int periodDay = (int)((bfgTimeManager.adjustedNowMs() - getFirstLaunchDtm()) / MS_PER_DAY) + 1;
        if (periodDay != mPeriodDay) {
            mPeriodDay = periodDay;
            bfgLog.debug(TAG, "New PeriodDay: " + mPeriodDay);
        }

        return mPeriodDay;
    }

    public int getCalendarDay() {
        // Counts local midnights crossed: first launch at 23:00 and now 01:00 the next local day
        // gives 1 - 0 + 1 = 2, while getPeriodDay still returns 1.
        final int calendarDay = (int)(daysSinceEpoch(bfgTimeManager.adjustedNowMs()) - daysSinceEpoch(getFirstLaunchDtm())) + 1;
        if (calendarDay != mCalendarDay) {
            mCalendarDay = calendarDay;
            bfgLog.debug(TAG, "New CalendarDay: " + mCalendarDay);
        }

        return mCalendarDay;
    }

    public long getFirstLaunchDtm() {
        if (mFirstLaunchDtm == 0) {
            if (mDatabase != null && mDatabase.inTransaction()) {
                // This method performs database transactions and attempts to commit.  In most cases this
                // will work just fine, but it does not protect against nested transactions.
                // Therefore, logging a message to this effect.
                bfgLog.e(TAG, "Attempt to get FirstLaunchDtm from database while already within a transaction");
            }

            try {
                // Nested inside a caller's open, this reuses that caller's handle and does not
                // close it.
                openDatabase();
                Cursor cursor = mDatabase.rawQuery("select StartDtm from PeriodSession where PeriodNum = 1", null);

                if (cursor.moveToFirst()) {
                    // Existing initial session found
                    mFirstLaunchDtm = cursor.getLong(0);
                } else {
                    try {
                        // If the inserts below fail, this time stays cached in memory only, and a
                        // later instance will create the rows again with a newer time.
                        mFirstLaunchDtm = bfgTimeManager.adjustedNowMs();

                        // No initial session exists, so create the initial PeriodSession and DaySession rows.
                        mDatabase.execSQL(String.format(Locale.US, "insert into PeriodSession values (1, %d, 0)", mFirstLaunchDtm));
                        mDatabase.execSQL(String.format(Locale.US, "insert into DaySession values (1, %d, 0)", mFirstLaunchDtm));
                    } catch (Exception e) {
                        bfgLog.e(TAG, "Exception in getFirstLaunchDtm", e);
                    }
                }

                cursor.close();
            } catch (Exception e) {
                // If there is any error accessing the database, report it and set this value to first app
                // launch using the time manager shared instance.
                bfgLog.e(TAG, "Exception in getFirstLaunchDtm", e);
                // This fallback value is cached, so the database is not retried for the rest of
                // this object's life.
                mFirstLaunchDtm = bfgTimeManager.sharedInstance().getFirstLaunchDateTime();
            } finally {
                closeDatabase();
            }
        }

        return mFirstLaunchDtm;
    }

    public void setFirstLaunchDtm(long firstLaunchDtm) {
        openDatabase();

        try {
            // Both the deletes and inserts roll back together if any statement fails, and the
            // cached value changes only after success.
            mDatabase.beginTransaction();   // This is in a transaction since it deletes and recreates the initial day/period sessions

            // Clear PeriodSession and DaySession to prepare for new initial sessions
            mDatabase.execSQL("delete from PeriodSession");
            mDatabase.execSQL("delete from DaySession");

            // Create new initial sessions
            mDatabase.execSQL(String.format(Locale.US, "insert into PeriodSession values (1, %d, 0)", firstLaunchDtm));
            mDatabase.execSQL(String.format(Locale.US, "insert into DaySession values (1, %d, 0)", firstLaunchDtm));

            mDatabase.setTransactionSuccessful();
            // Existing session counts are lost; the new row 1 of each table starts at zero.
            mFirstLaunchDtm = firstLaunchDtm;
        } catch (Exception e) {
            bfgLog.e(TAG, "Exception in setFirstLaunchDtm", e);
        } finally {
            if (mDatabase != null && mDatabase.inTransaction()) {
                mDatabase.endTransaction();
            }
            closeDatabase();
        }
    }

    public void incrementSessionCount() {
        // Must run first: the updates below change nothing when the row for the current day does
        // not yet exist.
        insertNewSessionDay();

        final int periodDay = getPeriodDay();
        final int calendarDay = getCalendarDay();

        // Sessions timed before first launch, for example after the clock moved back, are not
        // counted in either table.
        if (periodDay <= 0 || calendarDay <= 0) {
            bfgLog.debug(TAG, String.format(Locale.US, "Session is before firstLaunchDtm. periodDay=%d, calendarDay=%d", periodDay, calendarDay));
            return;
        }

        try {
            openDatabase();

            mDatabase.beginTransaction();
            // Example: period day 3 and calendar day 4 increment PeriodNum 3 and DayNum 4 together
            // in one transaction.
            mDatabase.execSQL(String.format(Locale.US, "update PeriodSession set SessionCnt = SessionCnt + 1 where PeriodNum = %d", periodDay));
            mDatabase.execSQL(String.format(Locale.US, "update DaySession set SessionCnt = SessionCnt + 1 where DayNum = %d", calendarDay));
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            bfgLog.e(TAG, "Exception in incrementSessionCount", e);
        } finally {
            if (mDatabase != null && mDatabase.inTransaction()) {
                mDatabase.endTransaction();
            }
            closeDatabase();
        }
    }

    /**
     * Returns only the first result row as column name to text value (numbers come back as
     * strings), or null when there is no row or the query throws.
     */
    public HashMap<String, String> executeQuery(String query) {
        HashMap<String, String> resultSet = null;

        try {
            openDatabase();
            Cursor cursor = mDatabase.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                resultSet = new HashMap<>();

                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    resultSet.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }

            cursor.close();
        } catch (Exception e) {
            bfgLog.e(TAG, String.format(Locale.US, "Exception while executing rule query '%s'", query), e);
        }

        // Reached on both paths because the catch swallows the exception.
        closeDatabase();

        return resultSet;
    }

    /**
     * Loads the version and the persisted rule progress; only ruleId, enabled flag, repeat count
     * and last reported day are filled in on each rule.
     */
    public bfgUAReportingRules getRules() {
        bfgUAReportingRules rules = new bfgUAReportingRules();
        Cursor cursor;

        // Get rule set version
        try {
            openDatabase();

            cursor = mDatabase.rawQuery(String.format(Locale.US, "select IntValue from PropertyBag where Key = '%s'", PROPERTY_KEY_VERSION), null);

            if (cursor.moveToFirst()) {
                rules.setVersion(cursor.getInt(0));
            } else {
                // A missing Version property reads as 0.
                rules.setVersion(0);
            }

            cursor.close();
        } catch  (Exception e) {
            bfgLog.e(TAG, "Exception while attempting to get rules", e);
            closeDatabase();
            // The handle opened above is released here because this path skips the second try and
            // its finally.
            return rules;
        }

        // Get rules list
        try {
            // Rules come back in RuleID order; an error part way through leaves the rules read so
            // far in the list.
            cursor = mDatabase.rawQuery("select RuleID, IsEnabled, RepeatCnt, LastReportedDay from Rule order by RuleID", null);
            ArrayList<bfgUAReportingRule> rulesList = rules.getRules();

            while (cursor.moveToNext()) {
                final bfgUAReportingRule currentRule = new bfgUAReportingRule();

                currentRule.setRuleId(cursor.getInt(0));
                currentRule.setEnabled(cursor.getInt(1) != 0);
                currentRule.setRepeatCnt(cursor.getInt(2));
                currentRule.setLastReportedDay(cursor.getLong(3));

                rulesList.add(currentRule);
            }

            cursor.close();
        } catch (Exception e) {
            bfgLog.e(TAG, "Exception while attempting to load rules from database", e);
        } finally {
            closeDatabase();
        }

        return rules;
    }

    public void setRulesVersion(int version) {
        try {
            openDatabase();
            // Replacing the whole row also clears StrValue for the Version key.
            mDatabase.execSQL(String.format(Locale.US, "insert or replace into PropertyBag (Key, IntValue) values ('%s', %d)", PROPERTY_KEY_VERSION, version));
        } catch (Exception e) {
            bfgLog.e(TAG, "Exception while attempting to update rules version", e);
        } finally {
            closeDatabase();
        }
    }

    public void updateRule(bfgUAReportingRule rule) {
        try {
            openDatabase();

            mDatabase.beginTransaction();

            // Upsert in two steps: this update changes an existing row, and the insert below adds
            // the row only when RuleID is absent, since the primary key conflict makes it a no-op
            // otherwise.
            mDatabase.execSQL(String.format(Locale.US,
                    "update or ignore Rule set IsEnabled = %d, RepeatCnt = %d, LastReportedDay = %d where RuleID = %d",
                    rule.isEnabled() ? 1 : 0,
                    rule.getRepeatCnt(),
                    rule.getLastReportedDay(),
                    rule.getRuleId()));

            mDatabase.execSQL(String.format(Locale.US,
                    "insert or ignore into Rule (RuleID, IsEnabled, RepeatCnt, LastReportedDay) values (%d, %d, %d, %d)",
                    rule.getRuleId(),
                    rule.isEnabled() ? 1 : 0,
                    rule.getRepeatCnt(),
                    rule.getLastReportedDay()));

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            bfgLog.e(TAG, "Exception in updateRule", e);
        } finally {
            if (mDatabase != null && mDatabase.inTransaction()) {
                mDatabase.endTransaction();
            }
            closeDatabase();
        }
    }

    /**
     * Creates rows with the same number in both tables, a session count of 1 and no StartDtm; rows
     * that already exist are left unchanged.
     */
    public void insertSpecificSessionDay(int days) {
        try {
            openDatabase();
            mDatabase.beginTransaction();
            mDatabase.execSQL(String.format(Locale.US, "insert or ignore into PeriodSession values (%d, null, 1)", days));
            mDatabase.execSQL(String.format(Locale.US, "insert or ignore into DaySession values (%d, null, 1)", days));
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            bfgLog.e(TAG, "Exception in insertSpecificSessionDay", e);
        } finally {
            if (mDatabase != null && mDatabase.inTransaction()) {
                mDatabase.endTransaction();
            }
            closeDatabase();
        }
    }

    // Utility methods

    private long daysSinceEpoch(long dateTimeMs) {
        // Uses the device time zone at that instant, including daylight saving, so a device moved
        // across zones can shift calendar day numbers.
        TimeZone timeZone = TimeZone.getDefault();

        long offset = timeZone.getOffset(dateTimeMs);

        // Example: at UTC+2, 23:00 UTC is 01:00 local, so the added offset pushes the result to
        // the next day number.
        return (dateTimeMs + offset) / MS_PER_DAY;
    }

    // Private methods

    private void insertNewSessionDay() {
        final int periodDay = getPeriodDay();
        final int calendarDay = getCalendarDay();

        if (periodDay <= 0 || calendarDay <= 0) {
            bfgLog.debug(TAG, String.format(Locale.US, "New session is before firstLaunchDtm. periodDay=%d, calendarDay=%d", periodDay, calendarDay));
            return;
        }

        try {
            openDatabase();
            mDatabase.beginTransaction();
            // New day rows start at zero sessions with no StartDtm; insert or ignore keeps any
            // rows already created for the same day.
            mDatabase.execSQL(String.format(Locale.US, "insert or ignore into PeriodSession values (%d, null, 0)", periodDay));
            mDatabase.execSQL(String.format(Locale.US, "insert or ignore into DaySession values (%d, null, 0)", calendarDay));
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            bfgLog.e(TAG, "Exception in insertNewSessionDay", e);
        } finally {
            if (mDatabase != null && mDatabase.inTransaction()) {
                mDatabase.endTransaction();
            }
            closeDatabase();
        }
    }
}
