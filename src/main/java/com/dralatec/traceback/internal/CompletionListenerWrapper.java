/*
 * Wraps a MediaPlayer completion listener. The hook runs inside a try, and any Exception it throws
 * goes to ErrorReporter.report with decoded strings. The original listener, if non-null, runs
 * afterwards outside the try. The flow counters updated along the way pick between identical
 * branches and do not change what is called. decodeString unpacks ints into 16-bit chars and
 * passes them through BlockCipher.encryptBlock.
 */
package com.dralatec.traceback.internal;

import android.media.MediaPlayer;

// Runs the hook listener first, then the original listener if there is one.
public final class CompletionListenerWrapper
    implements MediaPlayer.OnCompletionListener
{
    private static int[] key = {};
    private static int flowSeed = 0;
    private static int flowState = 1;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnCompletionListener hookListener;

    CompletionListenerWrapper(MediaPlayer.OnCompletionListener onCompletionListener, MediaPlayer.OnCompletionListener hookListener)
    {
        this.onCompletionListener = onCompletionListener;
        this.hookListener = hookListener;
    }

    @Override
    public final void onCompletion(MediaPlayer player)
    {
        try
        {
            this.hookListener.onCompletion(player);
        }
        catch (Exception e)
        {
            ErrorReporter.report(decodeString(new int[]{}, 29).intern(),
                    decodeString(new int[]{}, 33).intern(), e, false);
        }
        switch (this.onCompletionListener != null ? 0 : 1)
        {
            case 1:
                break;
            default:
            {
                int step = flowSeed + 109;
                flowState = step % 128;
                switch (step % 2 == 0 ? 1 : 0)
                {
                    case 0:
                        this.onCompletionListener.onCompletion(player);
                        return;
                    default:
                        this.onCompletionListener.onCompletion(player);
                        return;
                }
            }
        }
    }

    // Decodes an obfuscated string constant, four chars per block.
    private static String decodeString(int[] encoded, int length)
    {
        char[] block = new char[4];
        char[] chars = new char[encoded.length << 1];
        // Each call works on its own copy, so the static key array itself is never passed to
        // encryptBlock.
        int[] keyCopy = key.clone();
        int index = 0;
        while (true)
        {
            // index walks the ints two at a time: index 0 fills chars 0 to 3 and index 2 fills
            // chars 4 to 7. Four ints therefore decode to eight chars, of which the first length
            // are returned, and encoded needs an even length.
            switch (index < encoded.length ? 2 : 45)
            {
                case 45:
                    return new String(chars, 0, length);
                default:
                {
                    int step = flowState + 37;
                    flowSeed = step % 128;
                    if (step % 2 != 0) {}
                    // The high 16 bits of each int become the first char of its pair and the low
                    // 16 bits the second.
                    block[0] = (char) (encoded[index] >>> 16);
                    block[1] = (char) encoded[index];
                    block[2] = (char) (encoded[index + 1] >>> 16);
                    block[3] = (char) encoded[index + 1];
                    BlockCipher.encryptBlock(block, keyCopy);
                    chars[index << 1] = block[0];
                    chars[(index << 1) + 1] = block[1];
                    chars[(index << 1) + 2] = block[2];
                    chars[(index << 1) + 3] = block[3];
                    index += 2;
                    continue;
                }
            }
        }
    }
}
