package com.dralatec.traceback.internal;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

final class TracebackCore$15 extends SafeRunnable
{
    private static char xorKey = '\u7731';
    final EventReporter this$0;

    // Decodes an obfuscated string constant.
    private static String decodeString(char seed, int shift, String keyText, String counterText, String encoded)
    {
        char[] source = encoded.toCharArray();
        char[] counterSource = counterText.toCharArray();
        char[] key = keyText.toCharArray().clone();
        char[] counter = counterSource.clone();
        key[0] ^= seed;
        counter[2] += (char) shift;
        int length = source.length;
        char[] chars = new char[length];
        int index = 0;
        while (true)
        {
            switch (index < length ? 1 : 0)
            {
                case 1:
                    BlockMixer.mixBlock(key, counter, index);
                    chars[index] = (char) ((long) (source[index] ^ key[(index + 3) % 4]) ^ xorKey);
                    index++;
                    continue;
                default:
                    return new String(chars);
            }
        }
    }

    TracebackCore$15(EventReporter core)
    {
        this.this$0 = core;
    }

    @Override
    public final void safeRun()
    {
        LogUtils.LogDebug(decodeString('\u8a1d', 0, "", "\0\0\0\0", "").intern(),
                decodeString('\u5d1c', 0, "", "\0\0\0\0", "").intern());
        // Waits for notifications and schedules a delayed flush on the worker handler.
        while (!Thread.currentThread().isInterrupted())
        {
            try
            {
                synchronized (this.this$0)
                {
                    this.this$0.wait();
                    if (this.this$0.handler == null)
                    {
                        this.this$0.handler = EventReporter.getLooperThread().getHandler();
                        if (this.this$0.handler == null)
                        {
                            continue;
                        }
                    }
                    this.this$0.handler.removeCallbacksAndMessages(null);
                    this.this$0.handler.postDelayed(new TracebackCore$15$5(this), EventReporter.access$7000(this.this$0) ? EventReporter.access$6700(this.this$0) : 0L);
                    continue;
                }
            }
            catch (InterruptedException e)
            {
                LogUtils.LogError(decodeString('\u8a1d', 0, "", "\0\0\0\0", "").intern(),
                        decodeString('\0', 119544722, "", "\0\0\0\0", "").intern());
                synchronized (this.this$0)
                {
                    EventReporter.access$7800(this.this$0);
                }
            }
            break;
        }
    }
}
