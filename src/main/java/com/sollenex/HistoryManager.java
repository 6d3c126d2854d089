/*
 * Keeps a playback history in the "playback_history" SharedPreferences file as three JSON strings.
 * "entries" is an array of HistoryEntry objects, newest first, which addEntry trims to 20;
 * "positions" and "durations" are objects keyed by URL holding milliseconds. addEntry and
 * removeEntry read all three keys through the load methods, change copies, and write them back
 * with apply. getPosition reads only "positions", so a resume point stays after its entry falls
 * off the 20-item list.
 */
package com.sollenex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class HistoryManager {
    public final SharedPreferences prefs;

    /**
     * Immutable record of one history row; equals, hashCode and toString use all five fields, so
     * two entries for the same URL with different timestamps are not equal.
     */
    public static final class HistoryEntry {
        public final String url;
        public final String title;
        public final long timestamp;
        public final long positionMs;
        public final long durationMs;

        public HistoryEntry(String url, String title, long timestamp, long positionMs, long durationMs) {
            this.url = url;
            this.title = title;
            this.timestamp = timestamp;
            this.positionMs = positionMs;
            this.durationMs = durationMs;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof HistoryEntry)) {
                return false;
            }
            HistoryEntry historyEntry = (HistoryEntry) other;
            return Intrinsics.areEqual(this.url, historyEntry.url) && Intrinsics.areEqual(this.title, historyEntry.title) && this.timestamp == historyEntry.timestamp && this.positionMs == historyEntry.positionMs && this.durationMs == historyEntry.durationMs;
        }

        @Override
        public final int hashCode() {
            int urlTitleHash = ((this.url.hashCode() * 31) + this.title.hashCode()) * 31;
            long timestampValue = this.timestamp;
            // Each long folds to an int as its high 32 bits XOR its low 32 bits, as Long.hashCode
            // does, e.g. a timestamp of 5 contributes 5; the running total is multiplied by 31
            // between fields.
            int timestampHash = (urlTitleHash + ((int) (timestampValue ^ (timestampValue >>> 32)))) * 31;
            long positionValue = this.positionMs;
            int positionHash = (timestampHash + ((int) (positionValue ^ (positionValue >>> 32)))) * 31;
            long durationValue = this.durationMs;
            return positionHash + ((int) (durationValue ^ (durationValue >>> 32)));
        }

        @Override
        public final String toString() {
            return "HistoryEntry(url=" + this.url + ", title=" + this.title + ", timestamp=" + this.timestamp + ", positionMs=" + this.positionMs + ", durationMs=" + this.durationMs + ")";
        }

        public static final class Companion {
            /**
             * Missing or non-numeric fields fall back to empty strings and zero, so an object
             * stored without positionMs still loads with a position of 0.
             */
            public static HistoryEntry fromJson(JSONObject json) {
                String url = json.optString("url", "");
                String title = json.optString("title", "");
                return new HistoryEntry(url, title, json.optLong("timestamp", 0L), json.optLong("positionMs", 0L), json.optLong("durationMs", 0L));
            }
        }
    }

    public HistoryManager(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = context.getSharedPreferences("playback_history", 0);
    }

    public final void addEntry(String url, String title, long position, long duration) {
        try {
            // A blank URL is ignored entirely: neither the list nor the position maps change.
            if (StringsKt.isBlank(url)) {
                return;
            }
            ArrayList arrayList = new ArrayList(loadEntries());
            // Whatever the HistoryUrlMatcher for this url selects is removed before the new entry
            // goes in at index 0.
            CollectionsKt.removeAll((List) arrayList, new HistoryUrlMatcher(url));
            // An unknown or zero duration also zeroes the position, so the entry stores 0/0 and
            // the early return below skips the position maps.
            if (duration <= 0) {
                duration = 0;
                position = 0;
            }
            if (title == null || StringsKt.isBlank(title)) {
                title = "";
            }
            arrayList.add(0, new HistoryEntry(url, title, System.currentTimeMillis(), position, duration));
            // With 20 entries stored, adding one gives 21, and the loop removes the last one,
            // which is the oldest.
            while (arrayList.size() > 20) {
                arrayList.remove(CollectionsKt.getLastIndex(arrayList));
            }
            saveEntries(arrayList);
            if (StringsKt.isBlank(url) || duration <= 0) {
                return;
            }
            // The copies keep the existing keys in their order and replace this URL's values;
            // unlike the entry list, these maps are not capped at 20.
            Map mapLoadPositions = loadPositions();
            LinkedHashMap linkedHashMap = new LinkedHashMap(mapLoadPositions);
            Map mapLoadDurations = loadDurations();
            LinkedHashMap linkedHashMap2 = new LinkedHashMap(mapLoadDurations);
            linkedHashMap.put(url, Long.valueOf(position));
            linkedHashMap2.put(url, Long.valueOf(duration));
            JSONObject positionsJson = new JSONObject();
            for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
                positionsJson.put((String) entry.getKey(), ((Number) entry.getValue()).longValue());
            }
            JSONObject durationsJson = new JSONObject();
            for (Map.Entry entry2 : (Set<Map.Entry>) linkedHashMap2.entrySet()) {
                durationsJson.put((String) entry2.getKey(), ((Number) entry2.getValue()).longValue());
            }
            // Both keys go through one editor so a URL's position and duration are written
            // together; apply updates the in-memory preferences at once and writes to disk in the
            // background.
            this.prefs.edit().putString("positions", positionsJson.toString()).putString("durations", durationsJson.toString()).apply();
            Log.d("HistoryManager", "Saved position: " + url + " → " + position + "ms / " + duration + "ms");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void removeEntry(String url) {
        try {
            ArrayList arrayList = new ArrayList(loadEntries());
            CollectionsKt.removeAll((List) arrayList, new HistoryUrlMatcher(url));
            saveEntries(arrayList);
            // JSONObject(Map) builds the object from the loaded map, so removing the url key drops
            // the resume data along with the list entry.
            JSONObject positionsJson = new JSONObject(loadPositions());
            positionsJson.remove(url);
            JSONObject durationsJson = new JSONObject(loadDurations());
            durationsJson.remove(url);
            this.prefs.edit().putString("positions", positionsJson.toString()).putString("durations", durationsJson.toString()).apply();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final long getPosition(String url) {
        // A URL never saved with a positive duration has no key here and yields 0.
        Long l = (Long) loadPositions().get(url);
        return l != null ? l.longValue() : 0L;
    }

    public final Map loadDurations() {
        // An absent key and unparseable JSON both yield an empty map; a value that is not a number
        // becomes 0 through optLong.
        String string = this.prefs.getString("durations", null);
        if (string == null) {
            return Collections.emptyMap();
        }
        try {
            JSONObject jsonObject = new JSONObject(string);
            LinkedHashMap linkedHashMap = new LinkedHashMap();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                linkedHashMap.put(key, Long.valueOf(jsonObject.optLong(key, 0L)));
            }
            return linkedHashMap;
        } catch (Exception ignored) {
            return Collections.emptyMap();
        }
    }

    public final List<HistoryEntry> loadEntries() {
        String string = this.prefs.getString("entries", null);
        if (string == null) {
            return Collections.emptyList();
        }
        try {
            JSONArray jsonArray = new JSONArray(string);
            int length = jsonArray.length();
            // Indices 0 until length
            IntRange indices = RangesKt.until(0, length);
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
            IntIterator it = indices.iterator();
            while (it.hasNext()) {
                // getJSONObject throws on any element that is not an object, and the catch below
                // then discards the whole list, not just that element.
                JSONObject jsonObject = jsonArray.getJSONObject(it.nextInt());
                arrayList.add(HistoryEntry.Companion.fromJson(jsonObject));
            }
            return arrayList;
        } catch (Exception e) {
            Log.e("HistoryManager", "Failed to parse history entries", e);
            return Collections.emptyList();
        }
    }

    public final Map loadPositions() {
        // Same parsing as loadDurations, applied to the positions key.
        String string = this.prefs.getString("positions", null);
        if (string == null) {
            return Collections.emptyMap();
        }
        try {
            JSONObject jsonObject = new JSONObject(string);
            LinkedHashMap linkedHashMap = new LinkedHashMap();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                linkedHashMap.put(key, Long.valueOf(jsonObject.optLong(key, 0L)));
            }
            return linkedHashMap;
        } catch (Exception ignored) {
            return Collections.emptyMap();
        }
    }

    /**
     * Rewrites the whole "entries" key from the list in its given order; it neither trims nor
     * deduplicates, which addEntry does before calling it.
     */
    public final void saveEntries(List<HistoryEntry> entries) {
        try {
            JSONArray jsonArray = new JSONArray();
            Iterator it = entries.iterator();
            while (it.hasNext()) {
                HistoryEntry historyEntry = (HistoryEntry) it.next();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", historyEntry.url);
                jsonObject.put("title", historyEntry.title);
                jsonObject.put("timestamp", historyEntry.timestamp);
                jsonObject.put("positionMs", historyEntry.positionMs);
                jsonObject.put("durationMs", historyEntry.durationMs);
                jsonArray.put(jsonObject);
            }
            this.prefs.edit().putString("entries", jsonArray.toString()).apply();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
    }
}
