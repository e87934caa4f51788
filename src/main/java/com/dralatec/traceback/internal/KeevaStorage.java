/*
 * Wraps a Keeva store opened on the reporter's context, passing each count, read, write and
 * removal to its non-encrypted key and query methods. The store is created in the constructor and
 * held for the object's lifetime.
 */
package com.dralatec.traceback.internal;

import com.dralatec.keeva.Keeva;
import com.dralatec.keeva.KeevaConfig;
import com.dralatec.traceback.LogUtils;

import java.util.HashMap;

/**
 * Class which wraps Keeva functionality.
 */
public final class KeevaStorage {
	/**
	 * Instantiates a Keeva storage
	 * 
	 * @param storeName
	 *            name of the store
	 * @param pass
	 *            storage password
	 */
	public KeevaStorage(String storeName, String pass) {
		// Keeva debug logging turns on if either Keeva's flag or this library's debug flag is set;
		// nothing here turns it off.
		KeevaConfig.logDebug = KeevaConfig.logDebug | LogUtils.logDebug;
		keevaStore = new Keeva(EventReporter.getInstance().getContext(),
				storeName, pass);
	}

	public int countForQuery(String query) {
		return keevaStore.countForNonEncryptedQuery(query);
	}

	public HashMap<String, String> getAllForQuery(String query) {
		return keevaStore.getForNonEncryptedQuery(query);
	}

	public HashMap<String, String> getLimitedForQuery(String query, int limit) {
		return keevaStore.getForNonEncryptedQuery(query, limit);
	}

	public String getValue(String key) {
		return keevaStore.getForNonEncryptedKey(key);
	}

	public void removeValue(String key) {
		keevaStore.removeForNonEncryptedKey(key);
	}

	public void putValue(String key, String value) {
		keevaStore.putForNonEncryptedKey(key, value);
	}

	private Keeva keevaStore;
}
