/*
 * Holds one event as a JSON object, checked on construction, plus a persistence flag. Events sort
 * by a timestamp read from a nested object, with a sequence number breaking ties. Equality and
 * hash codes depend only on the top-level id, so two events with the same id are equal even when
 * their timestamps differ. recycle scrubs the JSON in place through JsonUtils.
 */
package com.dralatec.traceback.internal;

import org.json.JSONException;
import org.json.JSONObject;

public final class TracebackEvent implements Comparable {
	
	/**
	 * The cast has no type check, so comparing with anything other than a TracebackEvent throws
	 * ClassCastException. Example: equal timestamps 100 and 100 with sequences 3 and 5 give -1.
	 */
	@Override
	public int compareTo(Object obj) {
		TracebackEvent other = (TracebackEvent) obj;
		long mine = this.getTimestamp();
		long theirs = other.getTimestamp();
		
		if (mine < theirs) {
			return -1;
		} else if (mine > theirs) {
			return 1;
		} else {
			mine = this.getSequence();
			theirs = other.getSequence();
			if (mine < theirs) {
				return -1;
			} else if (mine == theirs) {
				return 0;
			} else {
				return 1;
			}
		}
	}
	
	private JSONObject data;
	private boolean persistent;
	
	/**
	 * validate runs before any field is assigned, so rejected input never becomes an event; the
	 * JSON object is kept by reference.
	 */
	public TracebackEvent(JSONObject data, boolean persistent) throws JSONException {
		validate(data);
		this.data = data;
		this.persistent = persistent;
	}
	
	public synchronized JSONObject getData() {
		return data;
	}	

	/**
	 * Sanitizes the held JSON in place, so callers already holding it from getData see the change.
	 */
	public synchronized void recycle() {
		if (data != null) {
			JsonUtils.sanitizeObject(data);	
		}
	}
	
	public JSONObject getPayload() {
		return getData().optJSONObject(decodeString(8, 0, '\u14b0').intern());
	}
	
	private long getTimestamp() {
		return getData().optJSONObject(decodeString(8, 0, '\u14b0').intern()).optLong(decodeString(2, 12, '\0').intern());
	}

	private long getSequence() {
		return getData().optJSONObject(decodeString(8, 0, '\u14b0').intern()).optInt(decodeString(2, 14, '\u163f').intern());
	}

	
	public String getId() {
		return getData().optString(decodeString(4, 16, '\0').intern());
	}
		
	@Override
	public String toString() {
		return getData().toString();
	}

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        TracebackEvent that = (TracebackEvent) other;

        if (!getData().optString(decodeString(4, 16, '\0').intern()).equals(that.getData().optString(decodeString(4, 16, '\0').intern()))) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        // Null data hashes to 0; otherwise the hash comes from the id, which is what equals
        // compares.
        return getData() != null ? getId().hashCode() : 0;
    }
	
	/**
	 * Checks run in order and stop at the first failure: null input throws NullPointerException,
	 * and the other checks throw JSONException.
	 */
	private static void validate(JSONObject event) throws JSONException {
		if (event == null) {
			int step = decodeCounter + 49;
			decodeStep = step % 128;
			throw new NullPointerException(decodeString(24, 20, '\u806b').intern());
		} else if (event.getJSONObject(decodeString(8, 0, '\u14b0').intern()) == null) {
			int step = decodeStep + 5;
			decodeCounter = step % 128;
			throw new JSONException(decodeString(32, 44, '\ufae7').intern());
		} else if (event.getJSONObject(decodeString(8, 0, '\u14b0').intern()).getString(decodeString(4, 8, '\ud6a5').intern()) == null) {
			int step = decodeCounter + 55;
			decodeStep = step % 128;
			throw new JSONException(decodeString(24, 76, '\u7404').intern());
		} else if (event.getJSONObject(decodeString(8, 0, '\u14b0').intern()).getLong(decodeString(2, 12, '\0').intern()) == 0) {
			int step = decodeStep + 13;
			decodeCounter = step % 128;
			throw new JSONException(decodeString(21, 100, '\udd98').intern());
		} else if (event.getString(decodeString(4, 16, '\0').intern()) == null) {
			int step = decodeStep + 63;
			decodeCounter = step % 128;
			throw new JSONException(decodeString(24, 121, '\0').intern());
		}
	}
	
	private static long seedValue = 2980662825022053719L;
	private static char[] decodeTable = {};
	private static int decodeCounter = 0;
	private static int decodeStep = 1;
	private static String decodeString(int length, int offset, char key) {
		char[] c = new char[length];
		for (int i = 0; i < length; i++) {
			c[i] = (char) (int) (decodeTable[offset + i] ^ i * seedValue ^ key);
		}
		return new String(c);
	}
}
