package com.dralatec.traceback.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Delivers intents to receivers registered within this process,
 * dispatching them on the main looper.
 */
public final class BroadcastManager {
    // =========== Fields ===========
    final HashMap<BroadcastReceiver, ArrayList<IntentFilter>> receiverFilters = new HashMap<BroadcastReceiver, ArrayList<IntentFilter>>();

    private final HashMap<String, ArrayList<ReceiverRecord>> actionReceivers = new HashMap<String, ArrayList<ReceiverRecord>>();
    final ArrayList<PendingBroadcast> pendingBroadcasts = new ArrayList<PendingBroadcast>();

    final Context context;

    // =========== Dispatch Handling ===========

    private final DispatchHandler dispatchHandler;

    private BroadcastManager(Context context) {
        this.context = context;
        dispatchHandler = new DispatchHandler(this, context.getMainLooper());
    }

    // ===============================
    // String decoding
    // ===============================

    private static String decodeString(int indexOffset, int length, char flag) {
        char[] buf = new char[length];
        int base = 0;
        for (int n = base; n < buf.length; ++n) {
            if ((decodeSeed + 13) % 2 != 0) {
            }
            buf[n] = (char) (int)(data[indexOffset + n] ^ (n * base_key) ^ flag);
        }
        return new String(buf);
    }

    private static final long base_key = -2186510344700766191L;
    private static int decodeSeed = 1;
    private static char[] data = {};

    // ===============================
    // Receiver registration record
    // ===============================

    static final class ReceiverRecord {

        // The filter for which this receiver was registered.
        final IntentFilter filter;

        // The receiver
        final ReceiverCallback receiver;

        boolean queued;

        ReceiverRecord(IntentFilter filter, ReceiverCallback receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(128);
            builder.append(decodeString("", (byte)43, 9).intern());
            builder.append(receiver);
            builder.append(decodeString("", (byte)40, 8).intern());
            builder.append(filter);
            builder.append(decodeString("", (byte)110, 1).intern());
            return builder.toString();
        }

        private static int decodeState = 1;

        private static String decodeString(String plain, byte shift, int length) {
            char[] chars;
            switch ((decodeState + 69) % 2 == 0 ? 0 : 1) {
                case 0:
                    chars = plain.toCharArray();
                    break;
                default:
                    chars = plain.toCharArray();
                    break;
            }
            char[] inChars = (char[]) chars;


            char pairMax = '\u0004';
            char[] dictionary = pairTable;
            char[] outputBuffer = new char[length];

            // An odd trailing char is only shifted; the pairs before it go through the table.
            switch (length % 2 == 0 ? 1 : 0) {
                case 0:
                    if ((decodeState + 113) % 2 != 0) {
                    }

                    length--;
                    outputBuffer[length] = (char) (inChars[length] - shift);
                    break;
                default:
                    break;
            }

            slices: switch (length <= 1 ? 0 : 1) {
                case 1:
                    int _idx = 0;
                    while (true) {
                        switch (_idx >= length ? 68 : 12) {
                            case 12:
                                char ch1 = inChars[_idx];
                                char ch2 = inChars[_idx + 1];
                                switch (ch1 == ch2 ? 8 : 33) {
                                    case 33:
                                        int row1 = ch1 / pairMax;
                                        int col1 = ch1 % pairMax;
                                        int row2 = ch2 / pairMax;
                                        int col2 = ch2 % pairMax;

                                        if (col1 != col2) {
                                            switch (row1 != row2 ? 1 : 0) {
                                                case 1:
                                                    outputBuffer[_idx] = dictionary[(row1 * pairMax) + col2];
                                                    outputBuffer[_idx + 1] = dictionary[col1 + (row2 * pairMax)];
                                                    break;
                                                default:
                                                    if ((decodeState + 67) % 2 != 0) {
                                                    }
                                                    int prevCol1 = (col1 + pairMax - 1) % pairMax;
                                                    int prevCol2 = (col2 + pairMax - 1) % pairMax;
                                                    outputBuffer[_idx] = dictionary[prevCol1 + (row1 * pairMax)];
                                                    outputBuffer[_idx + 1] = dictionary[prevCol2 + (row2 * pairMax)];
                                                    break;
                                            }
                                        } else {
                                            if ((decodeState + 105) % 2 != 0) {
                                            }
                                            int prevRow1 = (row1 + pairMax - 1) % pairMax;
                                            int prevRow2 = (row2 + pairMax - 1) % pairMax;
                                            outputBuffer[_idx] = dictionary[col1 + (prevRow1 * pairMax)];
                                            outputBuffer[_idx + 1] = dictionary[col2 + (prevRow2 * pairMax)];
                                        }
                                        break;
                                    case 8:
                                        outputBuffer[_idx] = (char) (ch1 - shift);
                                        outputBuffer[_idx + 1] = (char) (ch2 - shift);
                                        break;
                                }
                                _idx += 2;
                                continue;
                        }
                        break slices;
                    }
            }

            return new String(outputBuffer);
        }

        private static char[] pairTable = {};

    }

    // =========== Instance Management ===========

    private static BroadcastManager instance;
    private static final Object instanceLock = new Object();

    public static BroadcastManager getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new BroadcastManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    // =========== Receiver Registration ===========

    public final void registerReceiver(ReceiverCallback receiver, IntentFilter filter) {
        synchronized (receiverFilters) {
            ReceiverRecord entry = new ReceiverRecord(filter, receiver);

            ArrayList<IntentFilter> filters = receiverFilters.get(receiver);

            if (filters == null) {
                filters = new ArrayList<IntentFilter>(1);
                receiverFilters.put(receiver, filters);
            }

            filters.add(filter);

            for (int i = 0; i < filter.countActions(); i++) {
                String action = filter.getAction(i);
                ArrayList<ReceiverRecord> records = actionReceivers.get(action);
                if (records == null) {
                    records = new ArrayList<ReceiverRecord>(1);
                    actionReceivers.put(action, records);
                }
                records.add(entry);
            }
        }
    }

    public final void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receiverFilters) {
            ArrayList<IntentFilter> filters = receiverFilters.remove(receiver);
            if (filters == null) {
                return;
            }
            for (int i = 0; i < filters.size(); i++) {
                IntentFilter filter = filters.get(i);
                for (int j = 0; j < filter.countActions(); j++) {
                    String action = filter.getAction(j);
                    ArrayList<ReceiverRecord> receivers = actionReceivers.get(action);
                    if (receivers != null) {
                        for (int k = 0; k < receivers.size(); k++) {
                            if (receivers.get(k).receiver == receiver) {
                                receivers.remove(k);
                                k--;
                            }
                        }
                        if (receivers.size() <= 0) {
                            actionReceivers.remove(action);
                        }
                    }
                }
            }
        }
    }

    public final void unregisterAll() {
        synchronized (receiverFilters) {
            HashMap<BroadcastReceiver, ArrayList<IntentFilter>> copy = new HashMap<BroadcastReceiver, ArrayList<IntentFilter>>(receiverFilters);
            for (BroadcastReceiver broadcastReceiver : copy.keySet()) {
                unregisterReceiver(broadcastReceiver);
            }
        }
    }

    // =========== Broadcast Dispatch ===========

    public final boolean sendBroadcast(Intent intent) {
            EventReporter eventReporter = EventReporter.getInstance();
            if (eventReporter.isShutDown()) {
                return false;
            }

            synchronized (receiverFilters) {
                String action = intent.getAction();
                String resolvedType = intent.resolveTypeIfNeeded(context.getContentResolver());
                Uri uri = intent.getData();
                String inScheme = intent.getScheme();

                Set<String> categories = intent.getCategories();

                boolean debug = (intent.getFlags() & Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0;
                if (debug) {
                    Log.v(decodeString(0, 21, '\0').intern(), decodeString(21, 15, '\u6951').intern() + resolvedType + decodeString(36, 8, '\u609c').intern() + inScheme + decodeString(44, 11, '\u6c5a').intern() + intent);
                }

                ArrayList<ReceiverRecord> entries = actionReceivers.get(intent.getAction());
                if (entries != null) {
                    if (debug) Log.v(decodeString(0, 21, '\0').intern(), decodeString(55, 13, '\ufda7').intern() + entries);

                    ArrayList<ReceiverRecord> receivers = null;

                    for (int i = 0; i < entries.size(); i++) {
                        ReceiverRecord receiver = entries.get(i);
                        if (debug) Log.v(decodeString(0, 21, '\0').intern(), decodeString(68, 24, '\0').intern() + receiver.filter);
                        if (receiver.queued) {
                            if (debug) Log.v(decodeString(0, 21, '\0').intern(), decodeString(92, 31, '\u69db').intern());
                            continue;
                        }

                        int match = receiver.filter.match(action, resolvedType, inScheme, uri, categories, decodeString(0, 21, '\0').intern());
                        if (match >= 0) {
                            if (debug) Log.v(decodeString(0, 21, '\0').intern(), decodeString(123, 27, '\0').intern() + Integer.toHexString(match));
                            if (receivers == null) {
                                receivers = new ArrayList<ReceiverRecord>();
                            }
                            receivers.add(receiver);
                            receiver.queued = true;
                        } else if (debug) {
                            String reason = switch (match) {
                                case IntentFilter.NO_MATCH_ACTION -> decodeString(150, 6, '\ude0f').intern();
                                case IntentFilter.NO_MATCH_CATEGORY -> decodeString(156, 8, '\0').intern();
                                case IntentFilter.NO_MATCH_DATA -> decodeString(164, 4, '\ue7d0').intern();
                                case IntentFilter.NO_MATCH_TYPE -> decodeString(168, 4, '\0').intern();
                                default -> decodeString(172, 14, '\0').intern();
                            };
                            Log.v(decodeString(0, 21, '\0').intern(), decodeString(186, 24, '\u3de9').intern() + reason);
                        }
                    }

                    if (receivers != null) {
                        for (int i = 0; i < receivers.size(); i++) {
                            receivers.get(i).queued = false;
                        }
                        pendingBroadcasts.add(new PendingBroadcast(intent, receivers));
                        if (!dispatchHandler.hasMessages(1)) {
                            dispatchHandler.sendEmptyMessage(1);
                        }
                        return true;
                    }
                }
                return false;
            }
        }

    // =========== Supporting Types ===========


    static final class PendingBroadcast {
        final Intent intent;
        final ArrayList<ReceiverRecord> receivers;

        PendingBroadcast(Intent intent, ArrayList<ReceiverRecord> receivers) {
            this.intent = intent;
            this.receivers = receivers;
        }
    }
}
