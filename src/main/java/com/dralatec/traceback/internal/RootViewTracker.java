/*
 * Holds a process-wide list of root views and the listeners interested in them, and finds the
 * current root views by reflection. findViews picks a lookup path by API level. It loads a class
 * by name, calls a static method of it to get a holder object, and reads a declared field of that
 * holder through readViews. The class, holder and field are cached in static fields after they are
 * first found. FrameRefresher and ViewWalkTask read and change the views and listeners lists
 * directly, and the tracker adds no locking around them.
 */
package com.dralatec.traceback.internal;

import android.os.Build;
import android.view.View;

import com.dralatec.traceback.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps track of the root {@link android.view.View}s found through reflection and
 * notifies the registered listeners when one is added or removed.
 */
public class RootViewTracker {
    // Key for decodeString (placeholder values)
    private static int[] cipherKey = new int[18];
    /**
     * Looked up once by readViews and reused for every later read, whichever API branch of
     * findViews reached it.
     */
    private static Field viewsField;
    private static Class viewsClass;
    /**
     * Result of the static method invoked on viewsClass; once both are set, findViews skips the
     * lookup and goes straight to readViews.
     */
    private static Object viewsHolder;
    /**
     * Current root views; FrameRefresher adds newly found views and removes vanished ones here.
     */
    ArrayList<View> views;
    /**
     * Registered listeners; ViewWalkTask appends to this list and FrameRefresher notifies each one
     * in list order.
     */
    ArrayList<ViewListener> listeners;
    private static int index;
    private static int nextIndex;
    private static RootViewTracker instance;

    /**
     * Get instance object
     *
     * @return an instance of {@link RootViewTracker}
     */
    public static RootViewTracker getInstance() {
        // Creation is guarded by the class lock so two first callers can't build two trackers; the
        // return reads the field after the lock is released.
        synchronized (RootViewTracker.class) {
            if (instance == null) {
                instance = new RootViewTracker();
            }
        }
        return instance;
    }

    private RootViewTracker() {
        this.views = new ArrayList();
        this.listeners = new ArrayList();
    }

    /**
     * Looks up the current root {@link android.view.View}s through reflection.
     *
     * @return the views found, or an empty list below API 14 or when the lookup fails
     */
    static List<View> findViews() {
        try {
            // On API 17 and up, the cached class and holder are reused when both are set;
            // otherwise they are looked up with the first set of encoded names.
            switch (Build.VERSION.SDK_INT >= 17 ? 1 : 0) {
                case 1:
                    switch (viewsClass != null ? 0 : 1) {
                        case 0:
                            switch (viewsHolder != null ? 0 : 1) {
                                case 1:
                                    break;
                                default:
                                    return readViews(viewsClass, viewsHolder);
                            }
                            break;
                        default:
                            break;
                    }
                    viewsClass = Class.forName(decodeString(new int[]{-1366187028, 1594767568, -480475757, 424059757, -1541779397, -274081908, -1012700852, -1574863579, -605094887, -285950297, -184602240, -934776595, -393769318, -531160048, 618914244, -1511610401}, 32).intern());
                    viewsHolder = viewsClass.getMethod(decodeString(new int[]{-220676005, -1479796044, 2089278035, 1943009937, -575316319, -643160425}, 11).intern()).invoke(null);
                    return readViews(viewsClass, viewsHolder);
                default:
                    break;
            }
            // Below API 14 there is no lookup and an empty list is returned; API 14 to 16 uses a
            // second set of encoded names.
            switch (Build.VERSION.SDK_INT >= 14 ? 1 : 0) {
                case 0:
                    return new ArrayList();
            }
            index = nextIndex + 49;
            index %= 128;
            switch (viewsClass != null ? 1 : 0) {
                case 1:
                    switch (viewsHolder != null ? 1 : 0) {
                        case 1:
                            return readViews(viewsClass, viewsHolder);
                    }
            }
            viewsClass = Class.forName(decodeString(new int[]{-1366187028, 1594767568, -480475757, 424059757, -1541779397, -274081908, -1012700852, -1574863579, -605094887, -285950297, -184602240, -934776595, -1599892431, 1837419387, 1865340762, 1019033346}, 30).intern());
            viewsHolder = viewsClass.getMethod(decodeString(new int[]{775071600, -205030358, 1702681315, 1054269675, -709565453, 1167308507}, 10).intern()).invoke(null);
            return readViews(viewsClass, viewsHolder);
        } catch (Throwable ex) {
            // Any failure, such as a missing class, method or field, is logged at debug level with
            // the exception message and yields an empty list.
            LogUtils.LogDebug(decodeString(new int[]{-1538800465, 222552339, 620942632, -914232229, -259708269, 881825262, -879497832, 1243011017, 681219067, -314964059}, 20).intern(), decodeString(new int[]{-723430111, 27331049, -863764935, -1698612431, -50016054, 621212518, -520704824, 1634086737, 97869018, -1539894973, -2121028378, 1948901278, 515810967, -137911229, -1541779397, -274081908, -1305595485, -907885719}, 35).intern() + ex.getLocalizedMessage());
            return new ArrayList();
        }
    }

    // The field read from the holder may be either a List or a View array.
    private static List<View> readViews(Class clazz, Object holder) throws Exception {
        // The field is found by name and made accessible once, then cached; it is not looked up
        // again even if a different class is passed later.
        switch (viewsField == null ? 1 : 0) {
            case 1:
                viewsField = clazz.getDeclaredField(decodeString(new int[]{1469832034, 97331229, 1655486333, -1499576793}, 6).intern());
                viewsField.setAccessible(true);
        }
        Object object = viewsField.get(holder);
        // A List value is returned as is, and a View array is wrapped with Arrays.asList, giving a
        // fixed-size list backed by that array; any other value gives an empty list.
        switch (object instanceof List ? 87 : 34) {
            case 87:
                nextIndex = index + 37;
                nextIndex %= 128;
                switch (nextIndex % 2 == 0 ? 0 : 1) {
                    case 0:
                        return (List) viewsField.get(holder);
                }
                return (List) viewsField.get(holder);
        }
        return !(object instanceof View[]) ? new ArrayList() : Arrays.asList((View[]) viewsField.get(holder));
    }

    /**
     * Each int holds two 16-bit chars, high half first, so two ints fill one four-char block that
     * BlockCipher.encryptBlock transforms using a copy of cipherKey. The loop reads encoded[i +
     * 1], so the array length must be even. The output has two chars per int, and length trims it:
     * six ints give twelve chars, and length 11 keeps the first eleven.
     */
    private static String decodeString(int[] encoded, int length) {
        char[] block = new char[4];
        char[] chars = new char[encoded.length << 1];
        int[] key = cipherKey.clone();
        int i = 0;
        while (i < encoded.length) {
            index = nextIndex + 57;
            index %= 128;
            block[0] = (char) (encoded[i] >>> 16);
            block[1] = (char) encoded[i];
            block[2] = (char) (encoded[i + 1] >>> 16);
            block[3] = (char) encoded[i + 1];
            BlockCipher.encryptBlock(block, key);
            chars[i << 1] = block[0];
            chars[(i << 1) + 1] = block[1];
            chars[(i << 1) + 2] = block[2];
            chars[(i << 1) + 3] = block[3];
            i += 2;
        }
        return new String(chars, 0, length);
    }

    static {
        index = 0;
        nextIndex = 1;
        instance = null;
    }

    /**
     * Listener called when a tracked root {@link android.view.View} is added or removed.
     */
    public interface ViewListener {
        /**
         * Called when a {@link android.view.View} is added
         *
         * @param view {@link android.view.View} that was just added
         */
        void onViewAdded(View view);

        /**
         * Called when a {@link android.view.View} is removed
         *
         * @param view {@link android.view.View} that was removed
         */
        void onViewRemoved(View view);
    }

}
