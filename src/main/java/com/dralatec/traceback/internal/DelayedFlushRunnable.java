/*
 * Performs the delayed flush that WorkerTask posts on its handler. safeRun locks the EventReporter
 * held by that WorkerTask and calls flushQueue, catching any Throwable and logging it through
 * LogUtils.LogError. Because this is the same monitor WorkerTask waits on, the flush cannot
 * overlap WorkerTask's rescheduling block. decodeString turns a string into bytes and maps each
 * byte, read last to first, through the static table to a character.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;

final class DelayedFlushRunnable extends SafeRunnable
{
    /**
     * Lookup table indexed by a byte value plus 127; each entry minus charOffset is an output
     * character.
     */
    private static char[] table = {};
    private static int charOffset = 284;
    private static boolean fallbackMode = true;
    /**
     * Private and only read in decodeString, so it stays true and selects the byte-mapping branch.
     */
    private static boolean directMode = true;
    private static int flowSeed = 0;
    private static int flowState = 1;
    /**
     * Kept to reach core, the EventReporter whose monitor guards the flush.
     */
    private WorkerTask workerTask;

    // Decodes an obfuscated string constant; the flow counters only shuffle the branches taken.
    private static String decodeString(String encoded) throws UnsupportedEncodingException
    {
        // These counter updates only change which of two identical setups runs; the decoded text
        // does not depend on them.
        int step = flowState + 113;
        flowSeed = step % 128;
        if (step % 2 != 0) {}
        // getBytes with a charset name throws UnsupportedEncodingException when the name is not
        // supported, which is why this method and safeRun declare that exception.
        byte[] bytes = encoded.getBytes("");
        char[] source = table;
        int offset = charOffset;
        String result;
        switch (directMode ? 1 : 0)
        {
            case 1:
            {
                int branch = flowState + 19;
                flowSeed = branch % 128;
                int length;
                char[] chars;
                int index;
                switch (branch % 2 != 0 ? 0 : 1)
                {
                    case 0:
                        length = bytes.length;
                        chars = new char[length];
                        index = 0;
                        break;
                    default:
                        length = bytes.length;
                        chars = new char[length];
                        index = 0;
                        break;
                }
                while (true)
                {
                    switch (index < length ? 1 : 0)
                    {
                        case 1:
                            // Output is reversed relative to input: for three bytes, chars[0]
                            // comes from bytes[2] and chars[2] from bytes[0]. Java bytes are
                            // signed, so adding 127 maps -127 to table index 0 and 127 to index
                            // 254.
                            chars[index] = (char) (source[bytes[length - 1 - index] + 127] - offset);
                            index++;
                            continue;
                        default:
                            result = new String(chars);
                            return result;
                    }
                }
            }
            default:
                switch (fallbackMode ? 0 : 1)
                {
                    case 0:
                    {
                        int branch = flowSeed + 25;
                        flowState = branch % 128;
                        int length;
                        int index;
                        char[] chars;
                        switch (branch % 2 == 0 ? 22 : 66)
                        {
                            case 22:
                                length = ((Object[]) null).length;
                                chars = new char[length];
                                index = 0;
                                break;
                            default:
                                length = ((Object[]) null).length;
                                chars = new char[length];
                                index = 0;
                                break;
                        }
                        while (true)
                        {
                            switch (index < length ? 0 : 1)
                            {
                                case 1:
                                    result = new String(chars);
                                    return result;
                                default:
                                {
                                    int inner = flowState + 107;
                                    flowSeed = inner % 128;
                                    switch (inner % 2 != 0 ? 1 : 0)
                                    {
                                        case 1:
                                            chars[index] = (char) (source[((char[]) null)[length - 1 - index] - 127] - offset);
                                            index++;
                                            continue;
                                        default:
                                            chars[index] = (char) (source[((char[]) null)[length - 1 - index] - 127] - offset);
                                            index++;
                                            continue;
                                    }
                                }
                            }
                        }
                    }
                    default:
                    {
                        int length = ((Object[]) null).length;
                        char[] chars = new char[length];
                        int index = 0;
                        while (true)
                        {
                            switch (index < length ? 1 : 0)
                            {
                                case 1:
                                    chars[index] = (char) (source[((int[]) null)[length - 1 - index] - 127] - offset);
                                    index++;
                                    continue;
                                default:
                                    result = new String(chars);
                                    return result;
                            }
                        }
                    }
                }
        }
    }

    DelayedFlushRunnable(WorkerTask workerTask)
    {
        this.workerTask = workerTask;
    }

    @Override
    public final void safeRun()
        throws UnsupportedEncodingException
    {
        // WorkerTask's loop holds this monitor except while inside wait(), so the flush runs only
        // between its rescheduling passes.
        synchronized (this.workerTask.core)
        {
            try
            {
                // A flushQueue failure is logged here and does not reach SafeRunnable.run's
                // report; only a failure while building the log message would.
                this.workerTask.core.flushQueue();
            }
            catch (Throwable e)
            {
                LogUtils.LogError(decodeString("").intern(), decodeString("").intern(), e);
            }
        }
    }
}
