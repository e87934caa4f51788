package com.dralatec.traceback.internal;

import android.view.MotionEvent;
import android.view.View;

public final class TouchListenerWrapper implements View.OnTouchListener {

    private static char[] grid = {};
    private static char gridSize = '\u0005';

    private View.OnTouchListener listener;
    private View.OnTouchListener hookListener;

    public TouchListenerWrapper(View.OnTouchListener listener, View.OnTouchListener hookListener){
        this.listener = listener;
        this.hookListener = hookListener;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        try {
            hookListener.onTouch(v, event);
        } catch (Exception e) {
            ErrorReporter.report(decode("", (byte) 4, 23).intern(), decode("", (byte) 96, 28).intern(), e, false);
        }

        return listener != null ? listener.onTouch(v, event) : false;
    }

    // Decodes character pairs against a square grid of the given size; a trailing odd char is only shifted.
    private static String decode(String data, byte shift, int length) {
        char[] encoded = data.toCharArray();
        char[] table = grid;
        char size = gridSize;
        char[] decoded = new char[length];

        if (length % 2 != 0) {
            length--;
            decoded[length] = (char) (encoded[length] - shift);
        }

        if (length > 1) {
            for (int index = 0; index < length; index += 2) {
                char first = encoded[index];
                char second = encoded[index + 1];
                if (first == second) {
                    decoded[index] = (char) (first - shift);
                    decoded[index + 1] = (char) (second - shift);
                } else {
                    int firstRow = first / size;
                    int firstColumn = first % size;
                    int secondRow = second / size;
                    int secondColumn = second % size;
                    if (firstColumn == secondColumn) {
                        int previousFirstRow = (firstRow + size - 1) % size;
                        int previousSecondRow = (secondRow + size - 1) % size;
                        decoded[index] = table[previousFirstRow * size + firstColumn];
                        decoded[index + 1] = table[previousSecondRow * size + secondColumn];
                    } else if (firstRow == secondRow) {
                        int previousFirstColumn = (firstColumn + size - 1) % size;
                        int previousSecondColumn = (secondColumn + size - 1) % size;
                        decoded[index] = table[previousFirstColumn + firstRow * size];
                        decoded[index + 1] = table[previousSecondColumn + secondRow * size];
                    } else {
                        decoded[index] = table[firstRow * size + secondColumn];
                        decoded[index + 1] = table[firstColumn + secondRow * size];
                    }
                }
            }
        }
        return new String(decoded);
    }
}
