/*
 * Runs the reporter's worker loop, waiting on the EventReporter's monitor. Each wake-up cancels
 * whatever is queued on the reporter's handler and posts a fresh DelayedFlushRunnable, so a burst
 * of notifications yields one pending flush. The delay is the sample rate while the queue is below
 * its limit and zero otherwise. On interruption the loop logs, clears the worker-thread reference
 * under the same lock, and exits.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

final class WorkerTask extends SafeRunnable
{
    private static char xorKey = '\u7731';
    final EventReporter core;

    // Decodes an obfuscated string constant.
    private static String decodeString(char seed, int shift, String keyText, String counterText, String encoded)
    {
        char[] source = encoded.toCharArray();
        char[] counterSource = counterText.toCharArray();
        char[] key = keyText.toCharArray().clone();
        char[] counter = counterSource.clone();
        // The seed alters only the first key char and the shift only the third counter char. Each
        // output char XORs the input with key[(index + 3) % 4], refreshed by mixBlock, and with
        // xorKey, so keyText needs at least four chars and counterText at least three.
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

    WorkerTask(EventReporter core)
    {
        this.core = core;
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
                synchronized (this.core)
                {
                    this.core.wait();
                    // The handler is fetched lazily; if the looper thread has none yet, this
                    // notification is dropped and the loop waits again.
                    if (this.core.handler == null)
                    {
                        this.core.handler = EventReporter.getLooperThread().getHandler();
                        if (this.core.handler == null)
                        {
                            continue;
                        }
                    }
                    this.core.handler.removeCallbacksAndMessages(null);
                    this.core.handler.postDelayed(new DelayedFlushRunnable(this), EventReporter.isQueueBelowLimit(this.core) ? EventReporter.getSampleRate(this.core) : 0L);
                    continue;
                }
            }
            catch (InterruptedException e)
            {
                LogUtils.LogError(decodeString('\u8a1d', 0, "", "\0\0\0\0", "").intern(),
                        decodeString('\0', 119544722, "", "\0\0\0\0", "").intern());
                synchronized (this.core)
                {
                    EventReporter.clearWorkerThread(this.core);
                }
            }
            // Reached only after an InterruptedException, since the try body always ends in
            // continue.
            break;
        }
    }
}
