/*
 * Chains a hook listener in front of a view's existing click listener. Any Exception the hook
 * throws goes to ErrorReporter.report with two decoded strings and false, and the original
 * listener is called afterwards if one was given. A null hook throws NullPointerException inside
 * the try, so it is reported and the original still runs. Exceptions from the original listener
 * are not caught.
 */
package com.dralatec.traceback.internal;

import android.view.View;

// Runs the hook listener first, then the original listener if there is one.
public final class ClickListenerWrapper
    implements View.OnClickListener
{
    /**
     * Passed to CharPairDecoder.decipher as key1, key2, key3, key4, an order that differs from the
     * declaration order here.
     */
    private static char key1 = '\u3fe5';
    private static char key3 = '\u96f6';
    private static char key4 = '\udf89';
    private static char key2 = '\uc8ce';
    private static int flowState = 1;
    private View.OnClickListener listener;
    private View.OnClickListener hookListener;

    public ClickListenerWrapper(View.OnClickListener listener, View.OnClickListener hookListener)
    {
        this.listener = listener;
        this.hookListener = hookListener;
    }

    @Override
    public final void onClick(View view)
    {
        try
        {
            this.hookListener.onClick(view);
        }
        catch (Exception e)
        {
            ErrorReporter.report(decodeString("").intern(),
                    decodeString("").intern(), e, false);
        }
        switch (this.listener != null ? 0 : 1)
        {
            case 0:
                this.listener.onClick(view);
                break;
            default:
                break;
        }
    }

    // Decodes an obfuscated string constant; the first decoded char holds the length.
    private static String decodeString(String encoded)
    {
        char[] source;
        switch ((flowState + 29) % 2 != 0 ? 99 : 86)
        {
            case 99:
                source = encoded.toCharArray();
                break;
            default:
                source = encoded.toCharArray();
                break;
        }
        char[] chars = new char[source.length];
        char[] pair = new char[2];
        int index = 0;
        // Works in pairs, so the encoded string needs an even length; an odd one fails on
        // source[index + 1].
        while (true)
        {
            switch (index < source.length ? 62 : 32)
            {
                case 62:
                    pair[0] = source[index];
                    pair[1] = source[index + 1];
                    CharPairDecoder.decipher(pair, key1, key2, key3, key4);
                    chars[index] = pair[0];
                    chars[index + 1] = pair[1];
                    index += 2;
                    continue;
                default:
                {
                    // The result is chars 1 to length: a leading decoded value of 4 yields the
                    // next four chars, and it may not exceed source.length - 1.
                    char length = chars[0];
                    return new String(chars, 1, length);
                }
            }
        }
    }
}
