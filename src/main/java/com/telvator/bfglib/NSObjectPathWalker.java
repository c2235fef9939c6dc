/*
 * Reads a value out of nested Hashtables by a slash-separated key path and returns null when the
 * path breaks. An integer-converting variant uses the same walk.
 */
package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;

public class NSObjectPathWalker {
    //
    // This class is used to maneuver through nested hashtables to
    // inspect objects with unknown paths to them.
    //
    private Hashtable<String, Object> mRoot;

    public static NSObjectPathWalker initWithDictionary(Hashtable<String, Object>dict) {
        NSObjectPathWalker self = new NSObjectPathWalker();
        self.mRoot = dict;
        return self;
    }

    public Object objectFromPath(String path) {
        // Each segment is one key: "a/b" on {a={b=5}} goes from the root to {b=5} to 5. A leading
        // slash yields an empty first key, while split drops trailing empty segments.
        String [] parts = path.split("[/]");
        int index;
        Object current = this.mRoot;
        String curfullpath = "";

        // The dictionary check runs before each lookup, so the value found by the last segment is
        // returned whatever its type; curfullpath, such as "/a/b", only feeds the log messages.
        for (index=0; index<parts.length; index++) {
            String curloc = parts[index];
            curfullpath += "/" + curloc;

            // If current is not a dictionary, then bail
            if (!(current instanceof Hashtable<?,?>)) {
                bfgLog.debug("NSObjectPathWalker", "NSObjectPathWalker::objectFromPath object at '" + curfullpath + "' is not a dictionary");
                current = null;
                break;
            }

            // Try to get the value at that location in current
            Hashtable<String, Object>dict = (Hashtable<String, Object>)current;
            current = dict.get(curloc);
            if (current == null) {
                bfgLog.debug("NSObjectPathWalker", "NSObjectPathWalker::objectFromPath could not find object at '" + curfullpath+"'");
                current = null;
                break;
            }
        }

        return current;
    }

    public int objectFromPathAsInteger(String path) {
        Object result = objectFromPath(path);
        int retVal = 0;

        // Strings go through Double, so "3.7" gives 3 and "-2.9" gives -2. Unparseable strings,
        // missing paths and other types all give 0, which looks the same as a stored zero.
        if (result instanceof String) {
            try {
                retVal = Double.valueOf(result.toString()).intValue();
            } catch (NumberFormatException e) {
                retVal = 0;
            }
        } else if (result instanceof Number) {
            retVal = ((Number)result).intValue();
        }

        return retVal;
    }
};
