package com.dralatec.traceback;

import android.text.TextUtils;

import com.dralatec.traceback.internal.AdWebViewIntegration;
import com.dralatec.traceback.internal.ErrorReporter;
import com.dralatec.traceback.internal.EventReporter;
import com.dralatec.traceback.internal.FieldDefinitionImpl;
import com.dralatec.traceback.internal.HttpHelper;
import com.dralatec.traceback.internal.KeevaStorage;
import com.dralatec.traceback.internal.HttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Helpers for the integrations with outside SDKs: reflection on their objects, JSON copies, and
 * the activity and view listeners that turn what the user sees and touches into
 * EVENT_INTG_AD_* events.
 */
public final class IntegrationUtils {

    private IntegrationUtils() {
    }

    /**
     * Returns the fields of an object's class one by one.
     */
    public interface FieldGetter {
        /**
         * May return null; getObjectField then skips that object.
         */
        Field[] get(Object object);
    }

    /**
     * Tells whether a field met in {@link #getObjectField} is the one searched for.
     */
    public interface ObjectFieldChecker {
        /**
         * An exception thrown here is logged, and the search goes on with the next field.
         */
        boolean check(ObjectField field) throws UnsupportedEncodingException;
    }

    /**
     * A field together with the object that holds it.
     */
    public static final class ObjectField {
        private final Object owner;
        private final Field field;

        ObjectField(Object owner, Field field) {
            this.owner = owner;
            this.field = field;
        }

        public Field getField() {
            return field;
        }

        /**
         * @return the field's value in its owner, or null if it cannot be read
         */
        public Object getValue() {
            // Any failure gives null, so null cannot tell an unreadable field from a field that
            // holds null.
            try {
                field.setAccessible(true);
                return field.get(owner);
            } catch (Exception e) {
                return null;
            }
        }

        public void setValue(Object value) throws IllegalAccessException {
            // Unlike getValue, failures here reach the caller.
            field.setAccessible(true);
            field.set(owner, value);
        }
    }

    // ===================== Reflection =====================

    public static FieldDefinitionBuilder createFieldDefBuilder() {
        return new FieldDefinitionImpl.Builder();
    }

    /**
     * @return the first field of clazz that the definition describes (made accessible), or null
     */
    public static Field getField(Class clazz, FieldDefinition definition) {
        // Asks findFields to stop at the first accessible match, so no later field is made
        // accessible.
        List<Field> fields = findFields(clazz, definition, true);
        return fields.isEmpty() ? null : fields.get(0);
    }

    /**
     * @return every field of clazz that the definition describes (made accessible)
     */
    public static List<Field> getFields(Class clazz, FieldDefinition definition) {
        return findFields(clazz, definition, false);
    }

    private static List<Field> findFields(Class clazz, FieldDefinition definition, boolean firstOnly) {
        List<Field> found = new ArrayList<Field>();
        // One skip count serves the whole search, so skips carry over from the class into its
        // superclasses.
        int toSkip = definition.getSkipFields();
        int level = 0;
        // Level 0 is clazz itself, and each superclass adds one.
        for (Class current = clazz; current != null; current = current.getSuperclass(), level++) {
            // Superclasses are searched only when enabled and, with a non-negative limit, only
            // that many levels up. For example, limit 1 covers clazz and its direct superclass.
            if (level > 0 && (!definition.shouldSearchInSuperclass()
                    || (definition.getSuperLevelLimit() >= 0 && level > definition.getSuperLevelLimit()))) {
                break;
            }
            for (Field field : current.getDeclaredFields()) {
                if (!matches(field, definition)) {
                    continue;
                }
                // The skip is used before accessibility is tried, so a skipped field counts even
                // if it could not have been opened.
                if (toSkip > 0) {
                    toSkip--;
                    continue;
                }
                try {
                    field.setAccessible(true);
                } catch (RuntimeException e) {
                    continue;
                }
                found.add(field);
                if (firstOnly) {
                    return found;
                }
            }
        }
        return found;
    }

    private static boolean matches(Field field, FieldDefinition definition) {
        Class type = field.getType();
        Class typeToFind = definition.getTypeToFind();
        // With no type to find, every field type passes this check.
        if (typeToFind != null) {
            // An exact search needs the very same class; otherwise a field whose type is a subtype
            // of typeToFind also matches.
            boolean typeMatches = definition.shouldSearchForExactType()
                    ? type.equals(typeToFind) : typeToFind.isAssignableFrom(type);
            if (!typeMatches) {
                return false;
            }
        }
        int modifiers = field.getModifiers();
        // Include is all-of and exclude is any-of. For example, include STATIC|FINAL rejects a
        // field that is only static.
        if ((modifiers & definition.getModifiersToInclude()) != definition.getModifiersToInclude()
                || (modifiers & definition.getModifiersToExclude()) != 0) {
            return false;
        }
        // An ignored type also rules out its subtypes.
        for (Class ignored : definition.getTypesToIgnore()) {
            if (ignored.isAssignableFrom(type)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param target a Class to search that class, or an object to search the object's class
     * @return the first field (in the class or a superclass) whose type is exactly type, or null
     */
    public static Field getFirstFieldOfType(Object target, Class type) {
        // Passing a Class searches that class itself, not the fields of java.lang.Class. A null
        // target throws.
        Class clazz = target instanceof Class ? (Class) target : target.getClass();
        return getField(clazz, createFieldDefBuilder().setTypeToFind(type).searchInSuperclass(true).build());
    }

    /**
     * Like {@link #getFirstFieldOfType(Object, Class)}, for fields that have every modifier of
     * modifiersToInclude and none of modifiersToExclude.
     */
    public static Field getFirstFieldOfType(Class clazz, Class type, int modifiersToInclude, int modifiersToExclude) {
        return getField(clazz, createFieldDefBuilder().setTypeToFind(type).searchInSuperclass(true)
                .addModifiersToInclude(modifiersToInclude).addModifiersToExclude(modifiersToExclude).build());
    }

    /**
     * Like {@link #getFirstFieldOfType(Object, Class)}; when exactType is false, a field of any
     * subtype of type matches as well.
     */
    public static Field getFirstFieldOfType(Class clazz, Class type, boolean exactType) {
        return getField(clazz, createFieldDefBuilder().setTypeToFind(type).searchInSuperclass(true)
                .searchForExactType(exactType).build());
    }

    public static Field[] getFields(Object object) {
        return getFields(object, false);
    }

    /**
     * @return the fields declared by the object's class and, if withSuperclasses, by its
     * superclasses, made accessible; fields that cannot be made accessible are left out
     */
    public static Field[] getFields(Object object, boolean withSuperclasses) {
        List<Field> fields = new ArrayList<Field>();
        // Without withSuperclasses the loop runs once, for the object's own class only.
        for (Class clazz = object.getClass(); clazz != null; clazz = withSuperclasses ? clazz.getSuperclass() : null) {
            for (Field field : clazz.getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    fields.add(field);
                } catch (RuntimeException e) {
                    // not accessible (e.g. a JDK class's field): skipped
                }
            }
        }
        // A subclass's fields come before its superclass's fields.
        return fields.toArray(new Field[0]);
    }

    public static ObjectField getObjectField(Object root, ObjectFieldChecker checker, FieldGetter getter,
                                             List<String> excludes, int depth) {
        return getObjectField(root, checker, getter, excludes, depth, false);
    }

    /**
     * Searches the object graph under root, level by level, for a field that the checker accepts.
     * The root's own fields are level 1; the search goes down to level depth. Values whose class
     * name starts with an entry of excludes are not searched into.
     *
     * @param includeStatic whether static fields are checked and searched into as well
     * @return the field found, or null
     */
    public static ObjectField getObjectField(Object root, ObjectFieldChecker checker, FieldGetter getter,
                                             List<String> excludes, int depth, boolean includeStatic) {
        if (root == null) {
            return null;
        }
        // Identity rather than equals, so cycles end and each object is searched once, even when
        // distinct objects compare equal.
        IdentityHashMap<Object, Boolean> visited = new IdentityHashMap<Object, Boolean>();
        // The root is marked first so that a field pointing back to it is not queued.
        visited.put(root, Boolean.TRUE);
        List<Object> level = Collections.singletonList(root);
        // The search is breadth first. For example, depth 2 checks the root's fields and the
        // fields of the values they hold, and goes no deeper. A depth of 0 or less checks nothing.
        for (int i = 0; i < depth && !level.isEmpty(); i++) {
            List<Object> next = new ArrayList<Object>();
            for (Object owner : level) {
                Field[] fields = getter.get(owner);
                if (fields == null) {
                    continue;
                }
                for (Field field : fields) {
                    if (!includeStatic && Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    ObjectField objectField = new ObjectField(owner, field);
                    try {
                        // A field is checked before its value is read, so the checker also sees
                        // fields that will not be followed: null, primitive, excluded or already
                        // visited.
                        if (checker.check(objectField)) {
                            return objectField;
                        }
                    } catch (Exception e) {
                        LogUtils.LogDebug(IntegrationUtils.class.getSimpleName(), "Field check failed: " + e);
                    }
                    // Primitive values have no fields to search into.
                    if (field.getType().isPrimitive()) {
                        continue;
                    }
                    Object value = objectField.getValue();
                    // A value of an excluded class has already been checked as a field; only
                    // searching into it is skipped.
                    if (value != null && !visited.containsKey(value) && !isExcluded(value.getClass(), excludes)) {
                        // Marked when queued, so an object reached twice on the same level is
                        // searched only once.
                        visited.put(value, Boolean.TRUE);
                        next.add(value);
                    }
                }
            }
            level = next;
        }
        return null;
    }

    private static boolean isExcluded(Class clazz, List<String> excludes) {
        if (excludes != null) {
            for (String prefix : excludes) {
                // This is a plain prefix test, so "com.foo" also excludes "com.foobar.X".
                if (prefix != null && clazz.getName().startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the value of the first non-static String field of the object (or of its
     * superclasses) that the regular expression matches as a whole, or null
     */
    public static String getFirstString(Object object, String regex) {
        if (object == null) {
            return null;
        }
        // The pattern is compiled on every call, and an invalid regex throws
        // PatternSyntaxException.
        Pattern pattern = Pattern.compile(regex);
        for (Field field : getFields(object, true)) {
            if (field.getType() != String.class || Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Object value = new ObjectField(object, field).getValue();
            // matches() needs the whole string to match, not just a part of it.
            if (value != null && pattern.matcher((String) value).matches()) {
                return (String) value;
            }
        }
        return null;
    }

    // ===================== URLs and JSON =====================

    /**
     * @return the raw (still encoded) value of the query parameter name in url, "" if it has no
     * value, or null if the url has no such parameter
     */
    public static String getQueryParameter(String url, String name) {
        if (url == null || name == null) {
            return null;
        }
        // Only the first '?' starts the query; a later '?' counts as part of a value.
        int start = url.indexOf('?');
        if (start < 0) {
            return null;
        }
        // Anything after '#' is the fragment and is not searched.
        int end = url.indexOf('#', start);
        String query = end < 0 ? url.substring(start + 1) : url.substring(start + 1, end);
        // Values are not decoded. For "p?y=&z#w", y gives "", z gives "", and w gives null.
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            // When a name repeats, the first pair wins.
            if (key.equals(name)) {
                return equals < 0 ? "" : pair.substring(equals + 1);
            }
        }
        return null;
    }

    public static JSONObject copyJSONObject(JSONObject source) {
        return copyJSONObject(source, false);
    }

    /**
     * @param deep whether nested objects and arrays are copied too, rather than shared
     * @return a new object with the entries of source (empty if source is null)
     */
    public static JSONObject copyJSONObject(JSONObject source, boolean deep) {
        JSONObject copy = new JSONObject();
        // A null source gives an empty object, never null.
        if (source == null) {
            return copy;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // Without deep, nested objects and arrays are shared, so changing them shows in
                // both.
                copy.put(key, deep ? deepCopy(source.opt(key)) : source.opt(key));
            } catch (JSONException e) {
                LogUtils.LogError(IntegrationUtils.class.getSimpleName(), "JSON copy failed for " + key, e);
            }
        }
        return copy;
    }

    private static Object deepCopy(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return copyJSONObject((JSONObject) value, true);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JSONArray copy = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                copy.put(deepCopy(array.opt(i)));
            }
            return copy;
        }
        // Any value that is not an object or an array is shared as it is.
        return value;
    }

    /**
     * Puts every entry of source into destination, replacing entries under the same key.
     */
    public static void copyJSONEntries(JSONObject destination, JSONObject source) {
        if (destination == null || source == null) {
            return;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // This is shallow: nested objects and arrays end up shared between source and
                // destination.
                destination.put(key, source.opt(key));
            } catch (JSONException e) {
                LogUtils.LogError(IntegrationUtils.class.getSimpleName(), "JSON copy failed for " + key, e);
            }
        }
    }

    /**
     * Removes the entries that an EVENT_IMP_EXTRA event adds to an impression.
     */
    public static void removeImpExtraEnrtiesFromJson(JSONObject json) {
        if (json == null) {
            return;
        }
        // Only these six keys are removed; every other entry stays.
        json.remove(LocalEventConsts.EVENT_KEY_DESTINATION_URL);
        json.remove(LocalEventConsts.EVENT_KEY_FINAL_URL);
        json.remove(LocalEventConsts.EVENT_KEY_ADVERTISER_ID);
        json.remove(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE);
        json.remove(LocalEventConsts.EVENT_KEY_AD_PACKAGE);
        json.remove(LocalEventConsts.EVENT_KEY_IMP_EXTRA_SOURCE);
    }

    // ===================== Errors and settings =====================

    /**
     * Logs an integration's failure and reports it to the SDK's error reporting.
     */
    public static void sendErrorForIntegration(String tag, String message, String integration, Throwable throwable) {
        // Logging prints only while LogUtils.logDebug is on, but the report below is sent either
        // way.
        LogUtils.LogError(tag, message, throwable);
        // The integration name is appended to the message, e.g. "Load failed [name]".
        ErrorReporter.report(tag, message + " [" + integration + "]", throwable, false);
    }

    /**
     * @return the script last fetched from url (kept under key), or null if there is none yet.
     * The script is fetched again in the background; if it changed, listener is told the new one.
     */
    public static String getWebViewJs(final String key, final String url, final OnValueReceivedListener listener) {
        // The stored value is returned at once, so the fetch never delays the caller.
        final KeevaStorage settings = EventReporter.getInstance().getSettings();
        final String stored = settings.getValue(key);
        new Thread(new SafeRunnable() {
            @Override
            public void safeRun() {
                HttpResponse response = HttpHelper.get(url);
                // A missing response or any status of 400 or above leaves the stored script
                // unchanged.
                if (response == null || response.getStatus().getCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    return;
                }
                String script = HttpHelper.getBody(response);
                // The script is compared with the value read at call time, not with what is stored
                // now. listener runs on this background thread.
                if (!TextUtils.isEmpty(script) && !script.equals(stored)) {
                    settings.putValue(key, script);
                    listener.onValueReceived(key, script);
                }
            }
        }).start();
        // On first use this is null, and the script reaches the caller only through listener.
        return stored;
    }

    // ===================== Activity and view listeners =====================
    // AdWebViewIntegration watches them: see its addSetup and getLastTouch.

    public static void setupActivityListener(JSONObject config) {
        // true sets up the activity listener and false sets up the view listeners.
        AdWebViewIntegration.addSetup(config, true);
    }

    public static void setupViewListeners(JSONObject config) {
        AdWebViewIntegration.addSetup(config, false);
    }

    public static JSONObject getLastTouch() {
        return AdWebViewIntegration.getLastTouch();
    }
}
