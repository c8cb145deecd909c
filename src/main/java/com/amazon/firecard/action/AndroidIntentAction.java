/*
 * Holds a serializable description of an Android intent (action string, data URI and MIME type,
 * categories, typed extras, flags, target package or component, launch mode, broadcast permission
 * and a linked notification action) so it can be built in one place and executed on a device. The
 * nested Builder collects settings in its own mutable fields, and create() hands them to the
 * constructor taking a Builder, which gives the action its own category set and extras map. After
 * construction the action offers read access only: getCategories and getExtras return unmodifiable
 * views, and each typed extra getter casts whatever is stored under a key. Changed variants come
 * from copyWithMoreExtras and copyWithNewUri, which start from copy() and then edit only the new
 * instance.
 */
package com.amazon.firecard.action;

import com.amazon.firecard.template.utils.Maps;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * <code>AndroidIntentAction</code> defines a native action that invokes an android {@link Intent}.
 * <p>
 * This expresses the ability to construct, fill, and execute an Android intent.  As such, it has a wide variety of properties that should each be used in a
 * precise way.  See {@link Intent} for a full description of the intent system.
 *
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class AndroidIntentAction extends Action implements NotificationAction {

    /**
     * <code>LaunchMode</code> defines the different ways an Intent can be used.
     */
    public enum LaunchMode {
        /**
         * The constant chosen is stored, compared and printed but never branched on in this class.
         * equals, hashCode and toString all include it, and Builder.validate rejects a null mode,
         * so one of these must be set before an action passes validation.
         */
        ACTIVITY,
        ACTIVITY_RESULT,
        SERVICE,
        BROADCAST,
        FOREGROUND_SERVICE
    }
    
    /**
     * @see Intent#getAction()
     */
    private String intentAction;

    /**
     * @see Intent#getData()
     */
    private String uri;

    /**
     * @see Intent#getDataType()
     */
    private String type;

    /**
     * @see Intent#getCategories()
     */
    private Set<String> categories;

    /**
     * The bundle of extras to be included in the intent.  Currently this does
     * not support nested bundles, or some of the media types supported by
     * bundles (such as binder and intent).
     */
    private Map<String, Object> extras;

    /**
     * @see Intent#getFlags()
     */
    private int flags;

    /**
     * @see Intent#getPackage()
     */
    private String packageName;

    /**
     * The package in which to find the component.
     *
     * @see ComponentName#getPackageName()
     */
    private String componentPackage;

    /**
     * The class for the component to be launched.
     *
     * @see ComponentName#getClassName()
     */
    private String componentClass;
    
    /**
     * The method in which this Intent will be executed on the device.
     */
    private LaunchMode launchMode;
    
    /**
     * Carried through the builder, both constructors, equals, hashCode and toString, and read by
     * no other logic in this class.
     */
    private String appStorePackageName;
    
    /**
     * The notification associated with the deep link action.
     */
    private Action notification;
    
    /**
     * A permission required to receive this broadcast.
     */
    private String receiverPermission;

    /**
     * Convenience constructor that allows easy Jackson support.
     */
    public AndroidIntentAction() {
        // Leaves every field null, zero or unset. getCategories and getExtras still return empty
        // collections for such an instance, because they map null fields to empty ones.
        super();
    }

    /**
     * <p>
     * Returns a copy of this AndroidIntentAction instance, with the extras from
     * the intentExtras map added to (or replacing) the extras on this
     * AndroidIntentAction.
     *
     * @param intentExtras the key:value pairs to add to the action
     * @return a copy of this action with the provided extras added to the
     * existing extras
     */
    public AndroidIntentAction copyWithMoreExtras(final Map<String, Object> intentExtras) {
        // copy() goes through the copy constructor, which builds a fresh HashMap for extras, so
        // the putAll below cannot alter this instance's extras.
        AndroidIntentAction result = this.copy();

        // A null map yields an unchanged copy. An empty but non-null map still replaces a null
        // extras field with an empty HashMap.
        if (intentExtras != null) {
            if (result.extras == null) {
                result.extras = new HashMap<String, Object>();
            }

            // putAll lets incoming keys win: existing {a=1} plus {a=2, b=3} gives {a=2, b=3}.
            // Values are stored by reference, so an array placed here is the same object the
            // caller's map holds.
            result.extras.putAll(intentExtras);
        }

        return result;
    }
    
    /**
     * <p>
     * Returns a copy of this AndroidIntentAction instance, with a new URI. This
     * can be used to support the case where the intent varies by language, device
     * type, etc.
     *
     * @param uri the URI to use in the new intent action.
     * @return a copy of this action, but with the provided URI
     */
    public AndroidIntentAction copyWithNewUri(final String uri) {
        // The copy keeps every other field, including its own copy of the extras map, so only the
        // URI differs from this instance.
        AndroidIntentAction result = this.copy();

        // Assigned without checks, so passing null clears the URI on the copy.
        result.uri = uri;

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object o) {
        // Identity shortcut first. The instanceof test then also rejects null, because instanceof
        // is false for null.
        if (this == o) {
            return true;
        } else if (!(o instanceof AndroidIntentAction)) {
            return false;
        }

        // Fields held by Action are compared by its own equals before any field of this class.
        if (!super.equals(o)) {
            return false;
        }

        AndroidIntentAction that = (AndroidIntentAction) o;

        // flags and launchMode are compared directly; enum constants are singletons, so != is
        // exact for them. Extras go to Maps.deepEquals instead of Objects.equals, because
        // HashMap.equals would compare array values such as int[] by reference.
        if (flags != that.flags||launchMode != that.launchMode||!Maps.deepEquals(extras, that.extras)) {
            return false;
        } else if (!Objects.equals(intentAction, that.intentAction)) {
            return false;
        } else if (!Objects.equals(uri, that.uri)) {
            return false;
        } else if (!Objects.equals(type, that.type)) {
            return false;
        } else if (!Objects.equals(appStorePackageName, that.appStorePackageName)) {
            return false;
        } else if (!Objects.equals(categories, that.categories)) {
            return false;
        } else if (!Objects.equals(packageName, that.packageName)) {
            return false;
        } else if (!Objects.equals(componentPackage, that.componentPackage)) {
            return false;
        } else if (!Objects.equals(componentClass, that.componentClass)) {
            return false;
        } else if (!Objects.equals(receiverPermission, that.receiverPermission)) {
            return false;
        } else if (!Objects.equals(notification, that.notification)) {
            return false;
        } else {
            // Reached only when every compared field matches.
            return true;
        }
    }

    public String getAppStorePackageName() {
        return appStorePackageName;
    }
    
    /**
     * <p>
     * Retrieve extended boolean array data from the extras.
     *
     * @param key The name of the desired item.
     *
     * @return The value of the item, or {@code null} if there is no value present.
     *
     * @see Intent#getBooleanArrayExtra(String)
     * @see Intent#getBooleanExtra(String, boolean)
     */
    public boolean[] getBooleanArrayExtra(String key) {
        // getExtras never returns null, so an action with no extras map simply finds no value for
        // the key.
        Object value = getExtras().get(key);
        // An absent key and a key mapped to null both give null. A value of any type other than
        // boolean[] makes the cast throw ClassCastException.
        return value != null ? (boolean[])value : null;
    }

    /**
     * <p>
     * Retrieve extended boolean data from the intent. This method will not return any boolean array values.
     *
     * @param key The name of the desired item.
     * @param defaultValue The default value to return in case no item is associated with the key 'name'
     *
     * @return The value of the item, or default value if there is no value present.
     *
     * @see Intent#getBooleanArrayExtra(String)
     * @see Intent#getBooleanExtra(String, boolean)
     */
    public boolean getBooleanExtra(String key,  boolean defaultValue) {
        // Looked up through getExtras, so an action without any extras still falls back to the
        // default.
        Object value = getExtras().get(key);
        // The cast and unboxing require a Boolean. A stored boolean[] or String throws
        // ClassCastException instead of returning the default. Absent and null-mapped keys both
        // return defaultValue.
        return value != null ? (Boolean) value : defaultValue;
    }

    /**
     * <p>
     * Retrieve extended byte array data from the extras.
     *
     * @param key The name of the desired item.
     *
     * @return The value of the item, or {@code null} if there is no value present.
     *
     * @see Intent#getByteArrayExtra(String)
     * @see Intent#getByteExtra(String, byte)
     */
    public byte [] getByteArrayExtra(String key) {
        // Reads through the never-null view returned by getExtras.
        Object value = getExtras().get(key);
        // Only a stored byte[] passes the cast; any other non-null value throws
        // ClassCastException.
        return value != null ? (byte[])value : null;
    }

    /**
     * <p>
     * Retrieve extended byte data from the intent. 
     *
     * @param key The name of the desired item.
     * @param defaultValue The default value to return in case no item is associated with the key 'name'
     *
     * @return The value of the item, or default value if there is no value present.
     *
     * @see Intent#getByteArrayExtra(String)
     * @see Intent#getByteExtra(String, byte)
     */
    public byte getByteExtra(String key, byte defaultValue) {
        // The builder overload used to store a value decides which getter can read it back.
        Object value = getExtras().get(key);
        // Only a Byte is accepted. An Integer, such as one stored by withExtra(String, int),
        // throws ClassCastException instead of being narrowed to a byte.
        return value != null ? (Byte) value : defaultValue;
    }

    /**
     * Returns the set of categories included in this AndroidIntentAction.  This set is unmodifiable and any attempts to
     * do modify it will result in an UnsupportedOperationException.
     *
     * @return the set if categories included in this AndroidIntentAction.
     *
     * @see Intent#getCategories()
     */
    public Set<String> getCategories() {
        // Each call makes a new unmodifiable view over the same underlying set. A null field
        // yields the shared empty set, so callers never need a null check.
        return categories != null ? Collections.unmodifiableSet(categories) : Collections.<String> emptySet();
    }

    /**
     * <p>
     * Retrieve extended char array data from the extras.
     *
     * @param key The name of the desired item.
     *
     * @return The value of the item, or {@code null} if there is no value present.
     *
     * @see Intent#getCharArrayExtra(String)
     * @see Intent#getCharExtra(String, char)
     */
    public char[] getCharArrayExtra(String key) {
        // Same lookup path as the other array getters.
        Object value = getExtras().get(key);
        // Only a char[] passes; a String stored under the key is not converted and throws
        // ClassCastException.
        return value != null ? (char[])value : null;
    }

    /**
     * <p>
     * Retrieve extended char data from the intent.
     *
     * @param key The name of the desired item.
     * @param defaultValue The default value to return in case no item is associated with the key 'name'
     *
     * @return The value of the item, or default value if there is no value present.
     *
     * @see Intent#getCharArrayExtra(String)
     * @see Intent#getCharExtra(String, char)
     */
    public char getCharExtra(String key, char defaultValue) {
        // A value stored through withExtra(String, char) is boxed as a Character, which is exactly
        // what this cast expects.
        Object value = getExtras().get(key);
        // Absent and null-mapped keys return defaultValue; any other type than Character throws
        // ClassCastException.
        return value != null ? (Character) value : defaultValue;
    }

    /**
     * Returns the class for the component to launch from this intent.
     *
     * @return the class for the component to launch from this intent.
     *
     * @see ComponentName#getClassName()
     */
    public String getComponentClass() {
        return componentClass;
    }

    /**
     * Returns the package for the component to launch from this intent.
     *
     * @return the package fo the component to launch from this intent.
     *
     * @see ComponentName#getPackageName()
     */
    public String getComponentPackage() {
        return componentPackage;
    }
    
    /**
     * <p>
     * Retrieve extended double array data from the extras.
     *
     * @param key The name of the desired item.
     *
     * @return The value of the item, or {@code null} if there is no value present.
     *
     * @see Intent#getDoubleArrayExtra(String)
     * @see Intent#getDoubleExtra(String, double)
     */
    public double[] getDoubleArrayExtra(String key) {
        // Reads through getExtras, so missing extras give null.
        Object value = getExtras().get(key);
        // Only a double[] passes; a float[] is a distinct array type and throws
        // ClassCastException.
        return value != null ? (double[])value : null;
    }

    /**
     * <p>
     * Retrieve extended double data from the intent.
     *
     * @param key The name of the desired item.
     * @param defaultValue The default value to return in case no item is associated with the key 'name'
     *
     * @return The value of the item, or default value if there is no value present.
     *
     * @see Intent#getDoubleArrayExtra(String)
     * @see Intent#getDoubleExtra(String, double)
     */
    public double getDoubleExtra(String key, double defaultValue) {
        // Lookup is the same as for the other scalar getters.
        Object value = getExtras().get(key);
        // No widening takes place: a Float stored by withExtra(String, float) fails the Double
        // cast with ClassCastException.
        return value != null ? (Double)value : defaultValue;
    }

    /**
     * Retrieve the single extra value represented by the key; null if the value is not present.
     *
     * @param key the key of the extra value to be retrieved.
     * @return the retrieved extra, or null if it is not present.
     */
    public Object getExtra(String key) {
        // Returns the raw Object without a cast, so it works for any stored type. Absent keys and
        // null values both give null.
        return getExtras().get(key);
    }

    /**
     * Returns the set of extras included in this AndroidIntentAction.  This map is unmodifiable and any attempts to do
     * modify it will result in an UnsupportedOperationException.
     *
     * @return the map of extras included in this AndroidIntentAction.
     *
     * @see Intent#getExtras()
     */
    public Map<String, Object> getExtras() {
        // Callers get a read-only view. Changes go through the builder or copyWithMoreExtras,
        // which each edit their own HashMap.
        return extras != null ? Collections.unmodifiableMap(extras) : Collections.<String, Object> emptyMap();
    }

    /**
     * Returns all flags that are turned on in the intent.
     *
     * @return the intent flags currently on this Intent.
     *
     * @see Intent#getFlags()
     */
    public int getFlags() {
        // A bit mask of all flags: Builder.withFlag ORs bits in, and Builder.withFlags overwrites
        // the whole mask.
        return flags;
    }
    
    /**
     * <p>
     * Retrieve extended float array data from the extras.
     *
     * @param key The name of the desired item.
     *
     * @return The value of the item, or {@code null} if there is no value present.
     *
     * @see Intent#getFloatArrayExtra(String)
     * @see Intent#getFloatExtra(String, float)
     */
    public float[] getFloatArrayExtra(String key) {
        // Reads through the never-null extras view.
        Object value = getExtras().get(key);
        // Only a float[] passes the cast.
        return value != null ? (float[])value : null;
    }

    /**
     * <p>
     * Retrieve extended float data from the intent.
     *
     * @param key The name of the desired item.
     * @param defaultValue The default value to return in case no item is associated with the key 'name'
     *
     * @return The value of the item, or default value if there is no value present.
     *
     * @see Intent#getFloatArrayExtra(String)
     * @see Intent#getFloatExtra(String, float)
     */
    public float getFloatExtra(String key,  float defaultValue) {
        // Only a Float stored under the key can be returned.
        Object value = getExtras().get(key);
        // A Double, such as one from withExtra(String, double), throws ClassCastException rather
        // than being narrowed.
        return value != null ? (Float) value : defaultValue;
    }

    /**
     * <p>
     * Retrieve extended int array data from the extras.
     *
     * @param key The name of the desired item.
     *
     * @return The value of the item, or {@code null} if there is no value present.
     *
     * @see Intent#getIntArrayExtra(String)
     * @see Intent#getIntExtra(String, int)
     */
    public int[] getIntArrayExtra(String key) {
        // Reads through the never-null extras view.
        Object value = getExtras().get(key);
        // Only an int[] passes; an ArrayList of Integers throws ClassCastException and must be
        // read with getIntegerArrayListExtra.
        return value != null ? (int[])value : null;
    }

    /**
     * <p>
     * Retrieve extended int data from the intent.
     *
     * @param key The name of the desired item.
     * @param defaultValue The default value to return in case no item is associated with the key 'name'
     *
     * @return The value of the item, or default value if there is no value present.
     *
     * @see Intent#getIntArrayExtra(String)
     * @see Intent#getIntExtra(String, int)
     */
    public int getIntExtra(String key, int defaultValue) {
        // Values stored by withExtra(String, int) are boxed as Integer and read back here.
        Object value = getExtras().get(key);
        // Only an Integer is accepted; a Long from withExtra(String, long) throws
        // ClassCastException instead of narrowing.
        return value != null ? (Integer)value : defaultValue;
    }

    /**
     * <p>
     * Retrieve extended ArrayList&lt;Integer&gt; data from the extras.
     *
     * @param key The name of the desired item.
     *
     * @return The value of the item, or {@code null} if there is no value present.
     *
     * @see Intent#getIntegerArrayListExtra(String)
     */
    @SuppressWarnings("unchecked")
    public ArrayList<Integer> getIntegerArrayListExtra(String key) {
        // Reads through the never-null extras view.
        Object results = getExtras().get(key);
        // At runtime this unchecked cast only checks that the value is an ArrayList, because
        // generics are erased. A list of Strings passes here and fails later, when one of its
        // elements is read as an Integer.
        return results != null ? (ArrayList<Integer>)results : null;
    }

    /**
     * Retrieve the action identifier associated with this AndroidIntentAction
     *
     * @return the action identifier for this action
     *
     * @see Intent#getAction()
     */
    public String getIntentAction() {
        return this.intentAction;
    }

    /**
     * No default is supplied: the value is whatever the builder or deserialization set, and
     * Builder.validate rejects null.
     */
    public LaunchMode getLaunchMode() {
        return launchMode;
    }

    /**
     * <p>
     * Retrieve extended long array data from the extras.
     *
     * @param key The name of the desired item.
     *
     * @return The value of the item, or {@code null} if there is no value present.
     *
     * @see Intent#getLongArrayExtra(String)
     * @see Intent#getLongExtra(String, long)
     */
    public long[] getLongArrayExtra(String key) {
        // Reads through the never-null extras view.
        Object value = getExtras().get(key);
        // Only a long[] passes; an int[] is a different array type and throws ClassCastException.
        return value != null ? (long[])value : null;
    }

    /**
     * <p>
     * Retrieve extended long data from the intent.
     *
     * @param key The name of the desired item.
     * @param defaultValue The default value to return in case no item is associated with the key 'name'
     *
     * @return The value of the item, or default value if there is no value present.
     *
     * @see Intent#getLongArrayExtra(String)
     * @see Intent#getLongExtra(String, long)
     */
    public long getLongExtra(String key, long defaultValue) {
        // Values from withExtra(String, long) are stored as Long.
        Object value = getExtras().get(key);
        // An Integer stored under the key throws ClassCastException; it is not widened to long.
        return value != null ? ((Long) value) : defaultValue;
    }

    /**
     * Returns the notification that is associated with this intent action.
     *
     * @return the notification information that is associated with this intent action.
     */
    @Override
    public Action getNotificationAction() {
        // Returns the stored Action itself, not a copy; the copy constructor also reuses this same
        // reference.
        return notification;
    }
    
    /**
     * @see Intent#getPackage()
     */
    public String getPackage() {
        return packageName;
    }

    /**
     * Returns the permission required for receiving broadcasts on this intent.
     *
     * @return the permission required to receive a broadcast intent, particularly for a LaunchMode of {@link LaunchMode#BROADCAST};
     */
    public String getReceiverPermission() {
        return receiverPermission;
    }

    /**
     * <p>
     * Retrieve extended Serializable data from the extras.
     *
     * @param key The name of the desired item.
     *
     * @return The value of the item, or {@code null} if there is no value present.
     *
     * @see Intent#getSerializableExtra(String)
     */
    public Serializable getSerializableExtra(String key) {
        // Reads through the never-null extras view.
        Object value = getExtras().get(key);
        // Every value type the builder's overloads store (boxed primitives, arrays, String,
        // ArrayList) implements Serializable, so this cast succeeds for any of them. Only a
        // non-serializable object added through copyWithMoreExtras throws ClassCastException.
        return value != null ? (Serializable)value : null;
    }

    /**
     * <p>
     * Retrieve extended short array data from the extras.
     *
     * @param key The name of the desired item.
     *
     * @return The value of the item, or {@code null} if there is no value present.
     *
     * @see Intent#getShortArrayExtra(String)
     * @see Intent#getShortExtra(String, short)
     */
    public short[] getShortArrayExtra(String key) {
        // Reads through the never-null extras view.
        Object value = getExtras().get(key);
        // Only a short[] passes the cast.
        return value != null ? (short[])value : null;
    }

    /**
     * <p>
     * Retrieve extended short data from the intent.
     *
     * @param key The name of the desired item.
     * @param defaultValue The default value to return in case no item is associated with the key 'name'
     *
     * @return The value of the item, or default value if there is no value present.
     *
     * @see Intent#getShortArrayExtra(String)
     * @see Intent#getShortExtra(String, short)
     */
    public short getShortExtra(String key, short defaultValue) {
        // Values from withExtra(String, short) are boxed as Short.
        Object value = getExtras().get(key);
        // An Integer literal stored by withExtra(String, int) throws ClassCastException here, even
        // when its value fits in a short.
        return value != null ? (Short)value : defaultValue;
    }

    /**
     * <p>
     * Retrieve extended String[] data from the extras.
     *
     * @param key The name of the desired item.
     *
     * @return The value of the item, or {@code null} if there is no value present.
     *
     * @see Intent#getStringArrayExtra(String)
     */
    public String[] getStringArrayExtra(String key) {
        // Reads through the never-null extras view.
        Object results = getExtras().get(key);
        // Only a String[] passes; an ArrayList of Strings needs getStringArrayListExtra instead.
        return results != null ? (String[])results : null;
    }

    /**
     * <p>
     * Retrieve extended ArrayList&lt;String&gt; data from the extras.
     *
     * @param key The name of the desired item.
     *
     * @return The value of the item, or {@code null} if there is no value present.
     *
     * @see Intent#getStringArrayListExtra(String)
     */
    @SuppressWarnings("unchecked")
    public ArrayList<String> getStringArrayListExtra(String key) {
        // Reads through the never-null extras view.
        Object results = getExtras().get(key);
        // Like getIntegerArrayListExtra, erasure means only the ArrayList type is checked here,
        // not the element type.
        return results != null ? (ArrayList<String>)results : null;
    }

    /**
     * <p>
     * Retrieve extended String data from the intent.
     *
     * @param key The name of the desired item.
     *
     * @return The value of the item, or {@code null} if there is no value present.
     *
     * @see Intent#getStringExtra(String)
     */
    public String getStringExtra(String key) {
        // Reads through the never-null extras view.
        Object value = getExtras().get(key);
        // Only a String is accepted; other types throw ClassCastException rather than being
        // converted with toString.
        return value != null ? (String)value : null;
    }

    /**
     * @see Intent#getDataType()
     */
    public String getType() {
        return type;
    }

    /**
     * @see Intent#getData()
     */
    public String getUri() {
        return uri;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, multiplying by 31 before adding each
        // field's hash. Equal actions hash equally only if Maps.hashCode is consistent with
        // Maps.deepEquals for the extras.
        int result = super.hashCode();
        // int arithmetic wraps silently on overflow, which does not matter for a hash. For
        // example, with a parent hash of 1 and flags 4 this step gives 35.
        result = 31 * result + flags;
        // Extras are hashed by Maps.hashCode rather than HashMap.hashCode, because array values in
        // a HashMap hash by identity.
        result = 31 * result + Maps.hashCode(extras);
        result = 31 * result + Objects.hashCode(intentAction);
        result = 31 * result + Objects.hashCode(uri);
        result = 31 * result + Objects.hashCode(type);
        result = 31 * result + Objects.hashCode(appStorePackageName);
        result = 31 * result + Objects.hashCode(categories);
        result = 31 * result + Objects.hashCode(packageName);
        result = 31 * result + Objects.hashCode(componentPackage);
        result = 31 * result + Objects.hashCode(componentClass);
        // An enum's hashCode is identity based, so this result can differ between JVM runs and is
        // not suited to storage. A null mode contributes 0.
        result = 31 * result + Objects.hashCode(launchMode);
        result = 31 * result + Objects.hashCode(receiverPermission);
        result = 31 * result + Objects.hashCode(notification);

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Every field is appended in a fixed order, and null fields print as "null".
        final StringBuilder sb = new StringBuilder();
        // Extras print through HashMap.toString, so array values show as type-and-hash text rather
        // than their contents.
        sb.append("AndroidIntentAction [intentAction=").append(intentAction).append(", uri=").append(uri).append(", appStorePackageName=")
            .append(appStorePackageName).append(", packageName=").append(packageName)
            .append(", componentPackage=").append(componentPackage).append(", componentClass=")
            .append(componentClass).append(", flags=").append(flags).append(", categories=")
            .append(categories).append(", extras=").append(extras).append(", launchMode=")
            .append(launchMode).append(", receiverPermission=").append(receiverPermission)
            .append(", type=").append(type).append(", notification=").append(notification).append("]");

        return sb.toString();
    }

    /**
     * Builder-to-action constructor. Scalar fields are copied as they are, while categories and
     * extras get fresh collections, so later builder calls cannot change an action that has
     * already been created.
     */
    public AndroidIntentAction(Builder builder) {
        super(builder);

        this.intentAction      = builder.intentAction;
        this.uri               = builder.uri;
        this.appStorePackageName = builder.appStorePackageName;
        this.packageName       = builder.packageName;
        this.componentClass    = builder.componentClass;
        this.componentPackage  = builder.componentPackage;
        this.flags             = builder.flags;
        // null stays null so that getCategories can report an empty set. A copy is made only when
        // the builder collected something.
        this.categories        = (builder.categories != null) ? new HashSet<String>(builder.categories) : null;
        // The HashMap copy is shallow: the map itself is new, but array and list values are the
        // same objects the builder holds.
        this.extras            = (builder.extras != null) ? new HashMap<String, Object>(builder.extras) : null;
        this.launchMode        = builder.launchMode;
        this.receiverPermission = builder.receiverPermission;
        this.type              = builder.type;
        this.notification      = builder.notification;
    }

    /**
     * copyWithMoreExtras and copyWithNewUri rely on this going through the copy constructor, so
     * that their edits leave this instance untouched.
     */
    @Override
    public AndroidIntentAction copy() {
        return new AndroidIntentAction(this);
    }

    /**
     * Copy constructor mirroring the Builder constructor: a new category set and extras map, with
     * other fields shared, including the notification Action reference.
     */
    public AndroidIntentAction(AndroidIntentAction that) {
        super(that);

        this.intentAction      = that.intentAction;
        this.uri               = that.uri;
        this.appStorePackageName = that.appStorePackageName;
        this.packageName       = that.packageName;
        this.componentPackage  = that.componentPackage;
        this.componentClass    = that.componentClass;
        this.flags             = that.flags;
        this.categories        = (that.categories != null) ? new HashSet<String>(that.categories) : null;
        this.extras            = (that.extras != null) ? new HashMap<String, Object>(that.extras) : null;
        this.launchMode        = that.launchMode;
        this.receiverPermission = that.receiverPermission;
        this.type              = that.type;
        this.notification      = that.notification;
    }
    
    /**
     * Collects settings in mutable fields. Every with method returns getBuilder(), which is this,
     * so calls can be chained, and create() passes the builder to the action constructor. The
     * generic parameters tie the inherited Action.Builder methods to this builder type and to
     * AndroidIntentAction.
     */
    public static final class Builder extends Action.Builder<AndroidIntentAction, Builder> {
        /**
         * @see Intent#getAction()
         */
        private String intentAction;
    
        /**
         * @see Intent#getData()
         */
        private String uri;
    
        /**
         * @see Intent#getDataType()
         */
        private String type;
    
        /**
         * @see Intent#getCategories()
         */
        private Set<String> categories;
    
        /**
         * The bundle of extras to be included in the intent.  Currently this does
         * not support nested bundles, or some of the media types supported by
         * bundles (such as binder and intent).
         */
        private Map<String, Object> extras;
    
        /**
         * @see Intent#getFlags()
         */
        private int flags;

        /**
         * @see Intent#getPackage()
         */
        private String packageName;
    
        /**
         * The package in which to find the component.
         *
         * @see ComponentName#getPackageName()
         */
        private String componentPackage;
    
        /**
         * The class for the component to be launched.
         *
         * @see ComponentName#getClassName()
         */
        private String componentClass;
        
        /**
         * The method in which this Intent will be executed on the device.
         */
        private LaunchMode launchMode;
    
        /**
         * Set only by withAppStorePackageName, and read once by the action constructor.
         */
        private String appStorePackageName;
        
        /**
         * The notification associated with the deep link action.
         */
        private Action notification;
        
        /**
         * A permission required to receive this broadcast.
         */
        private String receiverPermission;

        /**
         * Creates the set lazily, so a builder that never adds categories produces a null field,
         * which the action reports as an empty set.
         */
        private void ensureCategories() {
            if (categories == null) {
                categories = new HashSet<String>();
            }
        }
        
        /**
         * Only the intent action and launch mode are taken here; everything else is optional and
         * is set by the with methods. A null launch mode is accepted at this point and rejected
         * only by validate.
         */
        public Builder(String actionName, LaunchMode launchMode, String displayText) {
            super(displayText);
        
            this.intentAction = actionName;
            this.launchMode = launchMode;
        }
        
        /**
         * Shared by every withExtra overload. The map is created on first use, and put replaces
         * any earlier value for the same key, so the last call wins even across types: an int
         * followed by a String under one key leaves only the String.
         */
        private Builder putExtra(final String key, final Object value) {
            if (this.extras == null) {
                this.extras = new HashMap<String, Object>();
            }
            
            this.extras.put(key, value);
            
            return getBuilder();
        }
        
        /** Clear any categories on this.  This is a convenience equivalent to setting the categories parameter to null.
         *
         * @return the builder for use in chaining.
         * @see #withCategories(Collection)
         */
        public Builder clearCategories() {
            // Routes through withCategories, so its null handling applies and the field ends up
            // null.
            return withCategories(null);
        }
    
        /**
         * Resets all flags on the intent to zero.
         *
         * @return the builder for use in chaining.
         */
        public Builder clearFlags() {
            // Has the same effect as withFlags(0); any bits added earlier by withFlag are gone.
            this.flags = 0;
        
            return getBuilder();
        }
    
        /**
         * Sets the app store package name of this action.
         *
         * @param name the app store package name.
         * @return the builder for further use.
         */
        public Builder withAppStorePackageName(final String name) {
            this.appStorePackageName = name;
        
            return getBuilder();
        }
    
        /**
         * Replaces any existing categories with the provided set of categories.  A null or empty collection clears the categories.
         * <p>
         * A {@link Collection} is used as the source of the categories (rather than a {@link Set}), in order to support a wide range of
         * client needs.  Because the categories are kept in a set, any categories added to
         * this action via this method or {@link #withCategory(String)} may be silently removed if they represent a duplicate.
         *
         * @param categories the set of categories to include on the action.
         * @return the updated {@link Builder}
         */
        public Builder withCategories(final Collection<String> categories) {
            // Both null and empty input set the field to null rather than to an empty set, keeping
            // a single representation for having no categories.
            if (categories == null || categories.isEmpty()) {
                this.categories = null;
            } else {
                ensureCategories();
        
                // Clearing before addAll makes this a replacement rather than a merge. Duplicates
                // in the input collapse because the target is a HashSet: [A, B, A] is stored as
                // {A, B}.
                this.categories.clear();
                this.categories.addAll(categories);
            }
        
            return getBuilder();
        }
    
        /**
         * Adds a category to the list of categories on this intent action.  If the category already exists, the existing category will not be removed.
         *
         * @param category the category to add to the set of categories on this action.
         * @return the builder for use in chaining.
         */
        public Builder withCategory(final String category) {
            // Adds to any existing set, including one set by withCategories. Adding a category
            // that is already present leaves the set unchanged.
            ensureCategories();
        
            // HashSet accepts null, so a null category is stored as an element.
            this.categories.add(category);
        
            return getBuilder();
        }
    
        /**
         * Sets the component used by this intent directly.
         *
         * @param packageName the name of the package that contains the component to be used.
         * @param componentClass the class base name used to find the component; this value is shown as the component's class name in package manager.
         * @return the builder for use in chaining.
         * @see ComponentName#getPackageName()
         * @see ComponentName#getClassName()
         */
        public Builder withComponent(final String packageName, final String componentClass) {
            // Sets only the component package and class; packageName is set separately by
            // withPackage.
            this.componentPackage = packageName;
            this.componentClass   = componentClass;
        
            return getBuilder();
        }
    
        /**
         * <p>
         * Add extended data to the extras.  The name must include a package prefix, for
         * example the app com.android.contacts would use names like "com.android.contacts.ShowAll".
         *
         * @param name The name of the extra data, with package prefix.
         * @param value The byte data value.
         * @return the builder for use in chaining.
         *
         * @see Intent#putExtra(String, byte)
         */
        public Builder withExtra(String name, byte value) {
            // Primitives are boxed with valueOf so the matching typed getter, getByteExtra here,
            // can cast them back. The box type chosen decides which getter can read the value.
            return putExtra(name, Byte.valueOf(value));
        }
    
        /**
         * <p>
         * Add extended data to the extras.  The name must include a package prefix, for
         * example the app com.android.contacts would use names like "com.android.contacts.ShowAll".
         *
         * @param name The name of the extra data, with package prefix.
         * @param value The byte array data value.
         * @return the builder for use in chaining.
         *
         * @see Intent#putExtra(String, byte[])
         */
        public Builder withExtra(String name, byte[] value) {
            // Arrays are stored by reference. Changing the caller's array later also changes the
            // extra, both here and in built actions, because the action's map copy is shallow.
            return putExtra(name, value);
        }
    
        /**
         * <p>
         * Add extended data to the extras.  The name must include a package prefix, for
         * example the app com.android.contacts would use names like "com.android.contacts.ShowAll".
         *
         * @param name The name of the extra data, with package prefix.
         * @param value The char data value.
         * @return the builder for use in chaining.
         *
         * @see Intent#putExtra(String, char)
         */
        public Builder withExtra(String name, char value) {
            // Boxed as a Character, which only getCharExtra reads back.
            return putExtra(name, Character.valueOf(value));
        }
    
        /**
         * <p>
         * Add extended data to the extras.  The name must include a package prefix, for
         * example the app com.android.contacts would use names like "com.android.contacts.ShowAll".
         *
         * @param name The name of the extra data, with package prefix.
         * @param value The char array data value.
         * @return the builder for use in chaining.
         *
         * @see Intent#putExtra(String, char[])
         */
        public Builder withExtra(String name, char[] value) {
            return putExtra(name, value);
        }
    
        /**
         * <p>
         * Add extended data to the extras.  The name must include a package prefix, for
         * example the app com.android.contacts would use names like "com.android.contacts.ShowAll".
         *
         * @param name The name of the extra data, with package prefix.
         * @param value The float data value.
         * @return the builder for use in chaining.
         *
         * @see Intent#putExtra(String, float)
         */
        public Builder withExtra(String name, float value) {
            // Boxed as a Float, so getDoubleExtra cannot read it; only getFloatExtra can.
            return putExtra(name, Float.valueOf(value));
        }
    
        /**
         * <p>
         * Add extended data to the extras.  The name must include a package prefix, for
         * example the app com.android.contacts would use names like "com.android.contacts.ShowAll".
         *
         * @param name The name of the extra data, with package prefix.
         * @param value The float array data value.
         * @return the builder for use in chaining.
         *
         * @see Intent#putExtra(String, float[])
         */
        public Builder withExtra(String name, float[] value) {
            return putExtra(name, value);
        }
    
        /**
         * <p>
         * Add extended data to the extras.  The name must include a package prefix, for
         * example the app com.android.contacts would use names like "com.android.contacts.ShowAll".
         *
         * @param name The name of the extra data, with package prefix.
         * @param value The int data value.
         * @return the builder for use in chaining.
         *
         * @see Intent#putExtra(String, int)
         */
        public Builder withExtra(String name, int value) {
            // Boxed as an Integer, which getLongExtra and getShortExtra reject with
            // ClassCastException.
            return putExtra(name, Integer.valueOf(value));
        }
    
        /**
         * <p>
         * Add extended data to the extras.  The name must include a package prefix, for
         * example the app com.android.contacts would use names like "com.android.contacts.ShowAll".
         *
         * @param name The name of the extra data, with package prefix.
         * @param value The int array data value.
         * @return the builder for use in chaining.
         *
         * @see Intent#putExtra(String, int[])
         */
        public Builder withExtra(String name, int[] value) {
            return putExtra(name, value);
        }
    
        /**
         * <p>
         * Add extended data to the extras.  The name must include a package prefix, for
         * example the app com.android.contacts would use names like "com.android.contacts.ShowAll".
         *
         * @param name The name of the extra data, with package prefix.
         * @param value The long data value.
         * @return the builder for use in chaining.
         *
         * @see Intent#putExtra(String, long)
         */
        public Builder withExtra(String name, long value) {
            // Boxed as a Long, which only getLongExtra reads back.
            return putExtra(name, Long.valueOf(value));
        }
    
        /**
         * <p>
         * Add extended data to the extras.  The name must include a package prefix, for
         * example the app com.android.contacts would use names like "com.android.contacts.ShowAll".
         *
         * @param name The name of the extra data, with package prefix.
         * @param value The long array data value.
         * @return the builder for use in chaining.
         *
         * @see Intent#putExtra(String, long[])
         */
        public Builder withExtra(String name, long[] value) {
            return putExtra(name, value);
        }
    
        /**
         * <p>
         * Add extended data to the extras.  The name must include a package prefix, for
         * example the app com.android.contacts would use names like "com.android.contacts.ShowAll".
         *
         * @param name The name of the extra data, with package prefix.
         * @param value The short data value.
         * @return the builder for use in chaining.
         *
         * @see Intent#putExtra(String, short)
         */
        public Builder withExtra(String name, short value) {
            // Boxed as a Short, which only getShortExtra reads back.
            return putExtra(name, Short.valueOf(value));
        }
    
        /**
         * <p>
         * Add extended data to the extras.  The name must include a package prefix, for
         * example the app com.android.contacts would use names like "com.android.contacts.ShowAll".
         *
         * @param name The name of the extra data, with package prefix.
         * @param value The short array data value.
         * @return the builder for use in chaining.
         *
         * @see Intent#putExtra(String, short[])
         */
        public Builder withExtra(String name, short[] value) {
            return putExtra(name, value);
        }
    
        /**
         * <p>
         * Add extended data to the extras.  The name must include a package prefix, for
         * example the app com.android.contacts would use names like "com.android.contacts.ShowAll".
         *
         * @param name The name of the extra data, with package prefix.
         * @param value The boolean data value.
         * @return the builder for use in chaining.
         *
         * @see Intent#putExtra(String, boolean)
         */
        public Builder withExtra(String name, boolean value) {
            // Boxed as a Boolean, which getBooleanExtra unboxes.
            return putExtra(name, Boolean.valueOf(value));
        }
    
        /**
         * <p>
         * Add extended data to the extras.  The name must include a package prefix, for
         * example the app com.android.contacts would use names like "com.android.contacts.ShowAll".
         *
         * @param name The name of the extra data, with package prefix.
         * @param value The boolean array data value.
         * @return the builder for use in chaining.
         *
         * @see Intent#putExtra(String, boolean[])
         */
        public Builder withExtra(String name, boolean[] value) {
            return putExtra(name, value);
        }
    
        /**
         * <p>
         * Add extended data to the extras.  The name must include a package prefix, for
         * example the app com.android.contacts would use names like "com.android.contacts.ShowAll".
         *
         * @param name The name of the extra data, with package prefix.
         * @param value The double data value.
         * @return the builder for use in chaining.
         *
         * @see Intent#putExtra(String, double)
         */
        public Builder withExtra(String name, double value) {
            // Boxed as a Double, which only getDoubleExtra reads back.
            return putExtra(name, Double.valueOf(value));
        }
    
        /**
         * <p>
         * Add extended data to the extras.  The name must include a package prefix, for
         * example the app com.android.contacts would use names like "com.android.contacts.ShowAll".
         *
         * @param name The name of the extra data, with package prefix.
         * @param value The double array data value.
         * @return the builder for use in chaining.
         *
         * @see Intent#putExtra(String, double[])
         */
        public Builder withExtra(String name, double[] value) {
            return putExtra(name, value);
        }
    
        /**
         * <p>
         * Add extended data to the extras.  The name must include a package prefix, for
         * example the app com.android.contacts would use names like "com.android.contacts.ShowAll".
         *
         * @param name The name of the extra data, with package prefix.
         * @param value The String data value.
         * @return the builder for use in chaining.
         *
         * @see Intent#putExtra(String, String)
         */
        public Builder withExtra(String name, String value) {
            // A null String is stored as a null mapping, which the getters treat the same as an
            // absent key.
            return putExtra(name, value);
        }
    
        /**
         * <p>
         * Add extended data to the extras.  The name must include a package prefix, for
         * example the app com.android.contacts would use names like "com.android.contacts.ShowAll".
         *
         * @param name The name of the extra data, with package prefix.
         * @param value The String array data value.
         * @return the builder for use in chaining.
         *
         * @see Intent#putExtra(String, String[])
         */
        public Builder withExtra(String name, String[] value) {
            return putExtra(name, value);
        }
    
        /**
         * <p>
         * Add extended data to the extras.  The name must include a package prefix, for
         * example the app com.android.contacts would use names like "com.android.contacts.ShowAll".
         *
         * @param name The name of the extra data, with package prefix.
         * @param value The Serializable data value.
         * @return the builder for use in chaining.
         *
         * @see Intent#putExtra(String, Serializable)
         */
        public Builder withExtra(String name, Serializable value) {
            // Java picks the most specific overload at compile time, so String and array arguments
            // go to their own overloads. This one receives other Serializable objects, including
            // boxed wrapper objects passed without unboxing, and stores them unchanged.
            return putExtra(name, value);
        }
    
        /**
         * <p>
         *  Inserts an ArrayList&lt;Integer&gt; value into the extras.
         *
         * @param name The name of the extra data, with package prefix.
         * @param value ArrayList&lt;Integer&gt; object, or null
         * @return the builder for use in chaining.
         *
         * @see Intent#putIntegerArrayListExtra(String, ArrayList)
         */
        public Builder withIntegerArrayListExtra(String name, ArrayList<Integer> value) {
            // Needs a distinct name because ArrayList<Integer> and ArrayList<String> erase to the
            // same type, so two withExtra overloads taking them would clash.
            return putExtra(name, value);
        }
    
        /**
         * <p>
         *  Inserts an ArrayList&lt;String&gt; value into the extras.
         *
         * @param name The name of the extra data, with package prefix.
         * @param value ArrayList&lt;String&gt; object, or null
         * @return the builder for use in chaining.
         *
         * @see Intent#putStringArrayListExtra(String, ArrayList)
         */
        public Builder withStringArrayListExtra(String name, ArrayList<String> value) {
            // Stored by reference, as with arrays; read back with getStringArrayListExtra.
            return putExtra(name, value);
        }
    
        /**
         * Adds the provided flags to the set of flags currently on this action.
         *
         * @param flag the flag to add to the set of flags.
         * @return the updated {@link Builder}
         *
         * @see Intent#addFlags(int)
         */
        public Builder withFlag(final int flag) {
            // Bitwise OR adds bits without removing any: flags 0x4 followed by withFlag(0x10)
            // gives 0x14, and repeating a flag changes nothing.
            this.flags = this.flags | flag;
        
            return getBuilder();
        }
    
        /**
         * Set the set of flags that should be on this action, replacing any existing flags turned on
         * on the intent.
         *
         * @param flags the set of flags to be turned on for this intent.
         * @return the builder for use in chaining.
         *
         * @see Intent#setFlags(int)
         */
        public Builder withFlags(final int flags) {
            // Overwrites the whole mask: after withFlag(0x4), calling withFlags(0x10) leaves 0x10.
            this.flags = flags;
        
            return getBuilder();
        }
    
        /**
         * @param app the package the intent is limited to.
         * @return the builder for further use.
         * @see Intent#setPackage(String)
         */
        public Builder withPackage(final String app) {
            this.packageName = app;
        
            return getBuilder();
        }
        
        /**
         * Sets the notification action associated with this intent action.
         *
         * @param action the notification action.
         * @return the builder for further use.
         */
        public Builder withNotificationAction(final Action action) {
            // The Action is stored by reference and is not checked here.
            this.notification = action;
            
            return getBuilder();
        }

        /**
         * Set the permission required for receiving broadcasts of this intent.
         *
         * @param permission the permission a receiver must hold.
         * @return the builder for further use.
         *
         * @see LaunchMode#BROADCAST
         */
        public Builder withReceiverPermission(final String permission) {
            this.receiverPermission = permission;

            return getBuilder();
        }

        /**
         * Set the URI for this IntentAction.
         *
         * @param uri the URI to set for this action.
         * @return the builder for use in chaining.
         * @see Intent#setData(android.net.Uri)
         */
        public Builder withUri(final String uri) {
            this.uri = uri;
        
            return getBuilder();
        }
    
        /**
         * Builds straight from the builder's fields; validate is separate and is not called here.
         */
        @Override
        public AndroidIntentAction create() {
            return new AndroidIntentAction(this);
        }
    
        /**
         * Set the type that applies to this IntentAction.
         *
         * @param type the type of the intent action.
         * @return the builder for use in chaining.
         * @see Intent#setType(String)
         */
        public Builder withType(final String type) {
            this.type = type;
        
            return getBuilder();
        }
    
        /**
         * The with methods return this so that chained calls keep the concrete Builder type.
         */
        @Override
        public Builder getBuilder() {
            return this;
        }
    
        @Override
        public void validate(final AndroidIntentAction action) throws ValidationException {
            // The parent builder's Action-level checks run first, then the launch mode check.
            super.validate(action);
        
            // Only the launch mode is required here; the intent action, URI, component and the
            // rest may all be null.
            ValidationUtils.checkNotNull(action.getLaunchMode(), "launch mode");
        }
    }


}
