/*
 * Persists trace events as JSON strings in a KeevaStorage, one entry per event under a key made of
 * the queue's prefix and the event id, and reads them back in bulk as TracebackEvent objects.
 * Counting and loading match keys by the prefix plus a fixed suffix, and new events are dropped
 * once that count reaches the 10000-entry limit. While the reporter is opted out, each stored
 * event is also written to a second storage built from the context's encryption seed. An empty
 * flag is seeded from the stored count, cleared when an event is stored and set when a load finds
 * nothing.
 */
package com.dralatec.traceback.internal;

import android.text.TextUtils;

import com.dralatec.traceback.LogUtils;

import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class TraceEventQueue {
    private static long decodeKey = -3257787910973539104L;
    private boolean closed = false;
    private String queueName = "";
    private String keyPrefix = "";
    private int maxSize = 0;
    private boolean empty = true;
    private KeevaStorage storage;
    /**
     * Created only while the reporter is opted out, either here at construction or lazily in
     * addEvent; otherwise it stays null.
     */
    private KeevaStorage backupStorage;

    public TraceEventQueue(String queueName, String keyPrefix, KeevaStorage storage) {
        this(queueName, keyPrefix, storage, (byte)0);
    }

    private TraceEventQueue(String queueName, String keyPrefix, KeevaStorage storage, byte b) {
        this.keyPrefix = keyPrefix;
        this.maxSize = 10000;
        this.queueName = queueName;
        this.storage = storage;
        // Opt-out is checked once here; addEvent checks it again for each event.
        if (EventReporter.getInstance().getOptedOut()) {
            this.backupStorage = new KeevaStorage(ContextProvider.getInstance().getEncryptionSeed(), TraceEventQueue.decodeString("").intern());
        }
        // Counting entries already in storage makes the flag reflect events persisted before this
        // instance existed.
        this.updateEmptyState();
    }

    /**
     * Each call draws a fresh random UUID, so wrapping the same event twice gives two distinct
     * ids.
     */
    public static JSONObject wrapWithId(JSONObject event) throws JSONException {
        JSONObject wrapper = new JSONObject();
        wrapper.put(TraceEventQueue.decodeString("").intern(), UUID.randomUUID().toString());
        wrapper.put(TraceEventQueue.decodeString("").intern(), event);
        return wrapper;
    }

    /**
     * Returns null rather than an empty queue when no matching entries exist; otherwise the queue
     * orders events by TracebackEvent's natural ordering.
     */
    public final PriorityQueue loadEvents(int n) {
        String suffix = TraceEventQueue.decodeString("").intern();
        HashMap<String, String> map = this.storage.getLimitedForQuery(this.keyPrefix + suffix, n);
        PriorityQueue priorityQueue = null;
        // A non-empty map yields 32 and takes the default branch; an empty map yields 92, marks
        // the queue empty and leaves the result null.
        switch (map.size() != 0 ? 32 : 92) {
            case 92: {
                this.setEmpty(true);
                break;
            }
            default: {
                priorityQueue = new PriorityQueue();
                for (String json : map.values()) {
                    try {
                        JSONObject event = new JSONObject(json);
                        priorityQueue.add(new TracebackEvent(event, true));
                    }
                    catch (Exception exception) {
                        LogUtils.LogError(this.getLogTag(), TraceEventQueue.decodeString("").intern() + json);
                    }
                }
            }
        }
        return priorityQueue;
    }

    // Decodes an obfuscated string constant: the first char is the key, the rest are XOR-encoded.
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        char c = chars[0];
        char[] decoded = new char[chars.length - 1];
        int n = 1;
        while (n < chars.length) {
            // Each char is XORed with the key char times its 1-based position, then with
            // decodeKey, and the cast keeps the low 16 bits; an input holding only the key char
            // decodes to an empty string.
            decoded[n - 1] = (char)((long)(chars[n] ^ c * n) ^ TraceEventQueue.decodeKey);
            ++n;
        }
        return new String(decoded);
    }

    public final int size() {
        String suffix = TraceEventQueue.decodeString("").intern();
        return this.storage.countForQuery(this.keyPrefix + suffix);
    }

    public final void addEvent(TracebackEvent event) {
        String suffix = TraceEventQueue.decodeString("").intern();
        // The capacity check runs before any write, so at maxSize the event is discarded silently,
        // with no log entry.
        if (this.storage.countForQuery(this.keyPrefix + suffix) >= this.maxSize) {
            return;
        }
        String value = event.getData().toString();
        LogUtils.LogDebug(this.getLogTag(), TraceEventQueue.decodeString("").intern() + value);
        String id = event.getId();
        String key = this.keyPrefix + id;
        // A null id concatenates as "null", so the key is empty only when both the prefix and the
        // id are empty strings; then nothing is stored and an error is logged.
        switch (!TextUtils.isEmpty(key) ? 2 : 90) {
            case 90: {
                LogUtils.LogError(this.getLogTag(), TraceEventQueue.decodeString("").intern());
                break;
            }
            default: {
                this.storage.putValue(key, value);
                // The opted-out state picks case 67, which mirrors the same key and value into the
                // backup storage after the main write.
                switch (!EventReporter.getInstance().getOptedOut() ? 23 : 67) {
                    case 67: {
                        if (this.backupStorage == null) {
                            this.backupStorage = new KeevaStorage(ContextProvider.getInstance().getEncryptionSeed(), TraceEventQueue.decodeString("").intern());
                        }
                        this.backupStorage.putValue(key, value);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                this.setEmpty(false);
                break;
            }
        }
    }

    public final void removeEvent(TracebackEvent event) {
        // Deletes only from the main storage and leaves the empty flag unchanged.
        String id = event.getId();
        this.storage.removeValue(this.keyPrefix + id);
    }

    /**
     * Synchronized so flag writes from different threads are serialized against each other.
     */
    private synchronized void setEmpty(boolean isEmpty) {
        this.empty = isEmpty;
    }

    private void updateEmptyState() {
        String suffix = TraceEventQueue.decodeString("").intern();
        this.setEmpty(this.storage.countForQuery(this.keyPrefix + suffix) <= 0);
    }

    private String getLogTag() {
        // Places the queue name between two fixed strings to form the log tag.
        return TraceEventQueue.decodeString("").intern() + this.queueName + TraceEventQueue.decodeString("").intern();
    }
}
