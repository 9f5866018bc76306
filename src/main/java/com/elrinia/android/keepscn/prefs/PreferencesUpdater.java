/*
 * Applies one-time preference migrations. It finds public static methods annotated with
 * PreferencesUpdate on a given class, skips those whose ids are already recorded in the
 * "AppliedUpdates" preference, orders the rest by the date and number in their ids, and invokes
 * them one at a time. Each migration's edits and the updated id list go into one commit, so a
 * migration is recorded as applied only if its changes were saved.
 */
package com.elrinia.android.keepscn.prefs;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.elrinia.android.log.Log;
import com.elrinia.android.util.StringUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PreferencesUpdater {

    private static final String TAG = PreferencesUpdater.class.getName();
    /**
     * Holds the applied ids joined with ";", so an id must not contain ";".
     */
    private static final String APPLIED_UPDATES = "AppliedUpdates";

    private final SharedPreferences preferences;

    public PreferencesUpdater(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void update(Class<?> updatesStorage) throws Exception {
        Set<String> appliedUpdates = getAppliedUpdateIds();
        Map<String, Method> updates = getNewUpdates(appliedUpdates, updatesStorage);
        if (updates.isEmpty()) {
            return;
        }
        List<String> orderedUpdateIds = getOrderedUpdateIds(updates);
        for (String updateId : orderedUpdateIds) {
            // A fresh editor per update means each commit holds only that update's edits plus the
            // new id list; updates committed before a failure stay recorded.
            Editor editor = preferences.edit();
            Log.d(TAG, "Applying update with id = '" + updateId + "'.");
            Method m = updates.get(updateId);
            // The receiver is null because getNewUpdates accepts only static methods taking
            // (SharedPreferences, Editor).
            m.invoke(null, preferences, editor);
            appliedUpdates.add(updateId);
            editor.putString(APPLIED_UPDATES, updatesToString(appliedUpdates));
            // Stops at the first failed commit, leaving later updates to be found again as pending
            // on the next run.
            if (!editor.commit()) {
                throw new Exception("Failed to apply preferences update with id '" + updateId + "'.");
            }
        }
    }

    public String getAppliedUpdates() {
        return preferences.getString(APPLIED_UPDATES, "");
    }

    private Set<String> getAppliedUpdateIds() {
        Set<String> appliedUpdates = new HashSet<String>();
        String value = getAppliedUpdates();
        // An unset or empty value gives an empty set, so every annotated update counts as new.
        if (!StringUtils.isEmpty(value)) {
            appliedUpdates.addAll(Arrays.asList(value.split(";")));
        }
        return appliedUpdates;
    }

    private String updatesToString(Set<String> updates) {
        StringBuilder sb = new StringBuilder();
        int idx = 0;
        for (String id : updates) {
            sb.append(id);
            // Adds ";" after every id except the last, e.g. {a, b} becomes "a;b"; the order
            // follows the HashSet and has no meaning.
            if (idx++ < updates.size() - 1) {
                sb.append(";");
            }
        }
        return sb.toString();
    }

    private List<String> getOrderedUpdateIds(Map<String, Method> updates) {
        List<String> orderedUpdateIds = new ArrayList<String>(updates.keySet());
        Collections.sort(orderedUpdateIds, new UpdateIdComparator());
        return orderedUpdateIds;
    }

    private Map<String, Method> getNewUpdates(Set<String> appliedUpdates, Class<?> storage) {
        Map<String, Method> preferencesUpdates = new HashMap<String, Method>();
        // getMethods lists only public methods, including inherited ones, so non-public annotated
        // methods are never run.
        Method[] methods = storage.getMethods();
        for (Method m : methods) {
            PreferencesUpdate updateAnn = m.getAnnotation(PreferencesUpdate.class);
            if (updateAnn != null) {
                // Ids already applied are skipped before the duplicate check, so only pending
                // methods must have distinct ids.
                if (!appliedUpdates.contains(updateAnn.id())) {
                    String updateId = updateAnn.id();
                    Class<?>[] params = m.getParameterTypes();
                    if (preferencesUpdates.containsKey(updateId)) {
                        throw new RuntimeException("More than one update found with id = '" + updateId + "'.");
                    }
                    if (!Modifier.isStatic(m.getModifiers())) {
                        throw new RuntimeException("Updater method must be static.");
                    }
                    // Both parameters must match exactly: SharedPreferences first, then Editor.
                    if (params == null || params.length != 2 || !SharedPreferences.class.equals(params[0]) || !Editor.class.equals(params[1])) {
                        throw new RuntimeException("Preferences update method must take exactly one parameter of type 'Editor'.");
                    }
                    preferencesUpdates.put(updateId, m);
                }
            }
        }
        return preferencesUpdates;
    }

    /**
     * Ids must look like "yyyy-MM-dd~N"; an id without "~" makes substring throw, and a bad date
     * throws IllegalArgumentException.
     */
    private final class UpdateIdComparator implements Comparator<String> {
        private static final String ID_DATE_FORMAT = "yyyy-MM-dd";

        @Override
        public int compare(String o1, String o2) {
            Date d1 = getUpdateDate(o1);
            Date d2 = getUpdateDate(o2);
            int result = d1.compareTo(d2);
            if (result == 0) {
                // On the same date the text after "~" decides, compared as strings, e.g.
                // "2020-01-05~1" sorts before "2020-01-05~2".
                result = getUpdateNumber(o1).compareTo(getUpdateNumber(o2));
            }
            return result;
        }

        private Date getUpdateDate(String id) {
            return parseUpdateDate(id.substring(0, id.indexOf("~")));
        }

        private String getUpdateNumber(String id) {
            return id.substring(id.indexOf("~") + 1, id.length());
        }

        private Date parseUpdateDate(String dateStr) {
            try {
                return new SimpleDateFormat(ID_DATE_FORMAT, Locale.US).parse(dateStr);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Unexpected date: " + dateStr);
            }
        }
    }

}
