/*
 * Base class for tasks whose work must not escape run(): a subclass puts its work in safeRun(),
 * and run() calls it and catches every Throwable, including Errors. On a catch, run() builds a tag
 * and messages from decoded string constants plus the concrete subclass name. It hands them with
 * the throwable to ErrorReporter.reportFailure, then logs twice through LogUtils.LogError.
 * decodeString reads only static fields, apart from writing the two flow counters, which every
 * caller shares without locking.
 */
package com.dralatec.traceback;

import com.dralatec.traceback.internal.ErrorReporter;

import java.io.UnsupportedEncodingException;

// Runs safeRun() and reports and logs anything it throws instead of letting it escape.
public abstract class SafeRunnable
    implements Runnable
{
    /**
     * Added to each start argument to index table; the callers pass start values such that
     * -2056546501 + 2056546501 gives index 0 and -2056546480 gives index 21.
     */
    private static int indexOffset = 2056546501;
    /**
     * Added to the length byte read from table; with 124, byteBias - 125 is -1, which steers
     * decodeString into its table-reading branch.
     */
    private static int byteBias = 124;
    /**
     * Summed with a call's charShift to give the first decoded character, before any table bytes
     * are applied.
     */
    private static int charBase = -1295882995;
    private static byte[] table = {};
    private static int flowSeed = 0;
    private static int flowState = 1;

    /**
     * Final, so a subclass cannot replace the catch-all wrapper and overrides safeRun instead.
     */
    @Override
    public final void run()
    {
        try
        {
            safeRun();
        }
        catch (Throwable e)
        {
            // The prefixes are joined with getClass().getName(), so reports name the failing
            // subclass rather than this base class.
            ErrorReporter.reportFailure(decodeString((short) -86, 1295883078, -2056546501).intern(),
                    decodeString((short) 110, 1295883064, -2056546480).intern() + getClass().getName(),
                    decodeString((short) -116, 1295883062, -2056546465).intern() + getClass().getName()
                    + decodeString((short) -52, 1295883036, -2056546459).intern(), e);
            LogUtils.LogError(decodeString((short) -86, 1295883078, -2056546501).intern(),
                    decodeString((short) 110, 1295883064, -2056546480).intern() + getClass().getName());
            LogUtils.LogError(decodeString((short) -86, 1295883078, -2056546501).intern(),
                    decodeString((short) -85, 1295883063, -2056546458).intern(), e);
        }
    }

    // Decodes an obfuscated string constant; the flow counters only shuffle the branches taken.
    private static String decodeString(short delta, int charShift, int start)
    {
        StringBuilder builder = new StringBuilder();
        // length starts as -1; the switch maps -1 to case 0, so the default block runs and sets
        // hasTable to 1, which sends the next switch to case 61.
        int length = byteBias - 125;
        int hasTable;
        switch (length == -1 ? 0 : 1)
        {
            case 1:
                hasTable = 0;
                break;
            default:
            {
                int step = flowState + 31;
                flowSeed = step % 128;
                if (step % 2 != 0) {}
                hasTable = 1;
                break;
            }
        }
        switch (hasTable != 0 ? 61 : 51)
        {
            case 61:
                switch (table != null ? 0 : 1)
                {
                    case 1:
                        length = (short) (((short[]) null)[indexOffset + start] + byteBias);
                        break;
                    default:
                        // The table byte at indexOffset + start, plus byteBias and truncated to a
                        // byte, is the number of characters to produce.
                        length = (byte) (table[indexOffset + start] + byteBias);
                        break;
                }
                break;
            default:
                break;
        }
        switch (length > 0 ? 1 : 0)
        {
            case 1:
            {
                int step = flowSeed + 63;
                flowState = step % 128;
                int base;
                int extra;
                resolved:
                {
                    noExtra:
                    {
                        switch (step % 2 == 0 ? 1 : 0)
                        {
                            case 0:
                                base = start + length - 2 + indexOffset;
                                switch (hasTable != 0 ? 57 : 36)
                                {
                                    case 36:
                                        break noExtra;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                base = start + length - 2 + indexOffset;
                                switch (hasTable != 0 ? 1 : 0)
                                {
                                    case 1:
                                        break;
                                    default:
                                        break noExtra;
                                }
                                break;
                        }
                        extra = 1;
                        break resolved;
                    }
                    extra = 0;
                }
                // With hasTable at 1, position is start + indexOffset + length - 1, the last byte
                // of this string's run in table; the length byte sits at the run's first index.
                int position = base + extra;
                // The first character comes from the arguments, not from table; each later one is
                // the previous character plus a table byte plus delta, so the values form a
                // running sum.
                char current = (char) (charBase + charShift);
                builder.append(current);
                int count = 1;
                // Reads table backwards. For length 3 at index i, position starts at i + 2; the
                // second char adds table[i + 2] + delta and the third adds table[i + 1] + delta,
                // after which count reaches 3 and the string returns.
                while (true)
                {
                    switch (count < length ? 0 : 1)
                    {
                        case 1:
                            return builder.toString();
                        default:
                        {
                            int next;
                            switch (table != null ? 1 : 0)
                            {
                                case 0:
                                    next = position - 1;
                                    current += (short) (((short[]) null)[position] + delta);
                                    break;
                                default:
                                {
                                    byte[] bytes = table;
                                    next = position - 1;
                                    current += (byte) (bytes[position] + delta);
                                    break;
                                }
                            }
                            builder.append(current);
                            count++;
                            position = next;
                            continue;
                        }
                    }
                }
            }
            default:
                break;
        }
        // Reached when the length byte is zero or negative, giving an empty string.
        return builder.toString();
    }

    public abstract void safeRun()
        throws UnsupportedEncodingException;
}
