/*
 * Wraps a MediaPlayer prepared listener. The original listener runs first, outside any try, and a
 * null one is skipped. The hook then runs inside a try, and any Exception it throws goes to
 * ErrorReporter.report with two decoded strings and false. Because the original is unguarded, an
 * exception it throws skips the hook entirely.
 */
package com.dralatec.traceback.internal;

import android.media.MediaPlayer;

// Runs the original listener if there is one, then the hook listener.
public final class PreparedListenerWrapper
    implements MediaPlayer.OnPreparedListener
{
    /**
     * Given to CharPairDecoder.decipher in the order key1, key2, key3, key4.
     */
    private static char key1 = '\u5f46';
    private static char key3 = '\u6422';
    private static char key4 = '\u1949';
    private static char key2 = '\u2008';
    private MediaPlayer.OnPreparedListener listener;
    private MediaPlayer.OnPreparedListener hookListener;

    PreparedListenerWrapper(MediaPlayer.OnPreparedListener listener, MediaPlayer.OnPreparedListener hookListener)
    {
        this.listener = listener;
        this.hookListener = hookListener;
    }

    @Override
    public final void onPrepared(MediaPlayer player)
    {
        switch (this.listener != null ? 90 : 81)
        {
            case 90:
                this.listener.onPrepared(player);
                break;
            default:
                break;
        }
        try
        {
            this.hookListener.onPrepared(player);
        }
        catch (Exception e)
        {
            ErrorReporter.report(decodeString("").intern(),
                    decodeString("").intern(), e, false);
        }
    }

    // Decodes an obfuscated string constant; the first decoded char holds the length.
    private static String decodeString(String encoded)
    {
        char[] source = encoded.toCharArray();
        char[] chars = new char[source.length];
        char[] pair = new char[2];
        int index = 0;
        // Encoded text is consumed two chars at a time, so it must have an even length. The first
        // decoded char then gives how many following chars form the result: a leading 3 returns
        // chars 1 to 3.
        while (true)
        {
            switch (index < source.length ? 35 : 79)
            {
                case 79:
                {
                    char length = chars[0];
                    return new String(chars, 1, length);
                }
                default:
                    pair[0] = source[index];
                    pair[1] = source[index + 1];
                    CharPairDecoder.decipher(pair, key1, key2, key3, key4);
                    chars[index] = pair[0];
                    chars[index + 1] = pair[1];
                    index += 2;
                    continue;
            }
        }
    }
}
