package com.dralatec.traceback.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

/**
 * Broadcast receiver that tracks network availability and reports it as
 * local events.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {

	private static char[] decodeTable = {};
	private static char gridSize = '\u0006';
	private static int cycleCount = 0;
	private static int cycleSeed = 1;
	private static String logTag = decodeString((byte) 64, "", 27).intern();
	private static boolean connected = false;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		if (action.equals(decodeString((byte) 12, "", 36).intern())) {
			LogUtils.LogDebug(logTag, decodeString((byte) 63, "", 27).intern());
			boolean disconnected = intent.getBooleanExtra(
					decodeString((byte) 79, "", 14).intern(), false);

			if (disconnected) {
				LogUtils.LogDebug(logTag,
						decodeString((byte) 63, "", 31).intern());
				BroadcastManager
						.getInstance(context.getApplicationContext())
						.sendBroadcast(
								new Intent(
										LocalEventConsts.EVENT_NETWORK_DISCONNECTED));
				setConnected(false);
			} else {
				new Thread() {
					@Override
					public void run() {
						if (checkNetwork()) {
							setConnected(true);
							BroadcastManager
									.getInstance(context.getApplicationContext())
									.sendBroadcast(
											new Intent(
													LocalEventConsts.EVENT_NETWORK_CONNECTED));
						} else {
							setConnected(false);
							BroadcastManager
									.getInstance(context.getApplicationContext())
									.sendBroadcast(
											new Intent(
													LocalEventConsts.EVENT_NETWORK_DISCONNECTED));
						}
					}
				}.start();
			}
		}
	}

	public static synchronized boolean isConnected() {
		return connected;
	}

	private static synchronized void setConnected(boolean isConnected) {
		connected = isConnected;
	}

	/**
	 * Checks whether the active network is connected.
	 * 
	 * @return true if an active network exists and is connected.
	 */
	public static boolean checkNetwork() {
		ConnectivityManager cm = (ConnectivityManager) EventReporter
				.getInstance()
				.getContext()
				.getSystemService(decodeString((byte) 97, "", 12).intern());
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return false;
		}
		if (info.isConnected()) {
			LogUtils.LogDebug(
					logTag,
					decodeString((byte) 54, "", 8).intern() + info.getTypeName()
							+ decodeString((byte) 1, "", 11).intern());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Decodes an obfuscated string by pairwise lookups in a square table.
	 */
	private static String decodeString(byte offset, String val, int length) {
		char[] arr = val.toCharArray();
		char[] table = decodeTable;
		char size = gridSize;
		char[] result = new char[length];
		if (length % 2 != 0) {
			length--;
			result[length] = (char) (arr[length] - offset);
		}
		if (length > 1) {
			int step = cycleSeed + 13;
			cycleCount = step % 128;
			for (int i = 0; i < length; i += 2) {
				char a = arr[i], b = arr[i + 1];
				if (a != b) {
					int rowA = a / size, colA = a % size, rowB = b / size, colB = b % size;
					if (colA == colB) {
						int round = cycleSeed + 101;
						cycleCount = round % 128;
						int shiftedA = (rowA + size - 1) % size;
						int shiftedB = (rowB + size - 1) % size;
						result[i] = table[shiftedA * size + colA];
						result[i + 1] = table[shiftedB * size + colB];
					} else if (rowA != rowB) {
						result[i] = table[rowA * size + colB];
						result[i + 1] = table[colA + rowB * size];
					} else {
						int shiftedA = (colA + size - 1) % size;
						int shiftedB = (colB + size - 1) % size;
						result[i] = table[shiftedA + rowA * size];
						result[i + 1] = table[shiftedB + rowB * size];
					}
				} else {
					int round = cycleCount + 49;
					cycleSeed = round % 128;
					result[i] = (char) (a - offset);
					result[i + 1] = (char) (b - offset);
				}
			}
		}
		return new String(result);
	}
}
