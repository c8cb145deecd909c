package com.amazon.client.metrics.nexus;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

/**
 * This class searches for the instance of child of an interface or abstract class T.
 * <p>
 * It will look for a class implementing or extending this interface / class in the
 * app's manifest metadata and if found, it will try to instantiate it.
 * If something goes wrong during this process, a log indicating the problem is written.
 * To ensure something is always returned, a default implementation needs to be provided.
 **/
public class CustomClassThroughReflectionProvider<T> {

    private static final String TAG =
            CustomClassThroughReflectionProvider.class.getSimpleName();
    private final Context mContext;
    private final Class<T> mBaseInterface;
    private final String mImplementationClassName;
    private final ProvidedDefaultImplementation<T> mDefaultImplementationProvider;

    /**
     * No-op; the failure paths call it but nothing is recorded.
     */
    private void addAndSendFailureCounter() {
        // No failure counter is reported yet.
    }

    // This method searches the app's manifest metadata, using the base class name
    // as a key, and returns the implementation class name found there.
    // The result is null if the key is missing and empty if the metadata can't be read.
    private String getExternalClassName(final Class<T> candidate) {
        PackageManager manager = mContext.getPackageManager();
        try {
            final ApplicationInfo appInfo;
            appInfo = manager.getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            final Bundle data = appInfo.metaData;
            if (data != null) {
                // The key is the fully qualified name of the base class.
                return data.getString(candidate.getName());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, String.format("Exception reading the external custom class of %s",
                    candidate.getName()), e);
            addAndSendFailureCounter();
        }
        // Also reached when the app has no metadata bundle. getInstance treats empty and null
        // alike.
        return "";
    }

    // This method search for the instance class that matches the interface.
    // It will return a class for the instance class.
    // Normally this class will be provided by the app as metadata.
    @SuppressWarnings("unchecked")
    private Class<T> getCustomClass(String candidate) {
        Class<T> customClass = null;
        try {
            // Loaded through this class's loader without being initialized; initialization waits
            // for newInstance.
            Class<?> customClassObj = Class.forName(candidate, false,
                    CustomClassThroughReflectionProvider.class.getClassLoader());
            // Non-assignable classes are rejected here, which keeps the unchecked cast below
            // sound.
            if (mBaseInterface.isAssignableFrom(customClassObj)) {
                customClass = (Class<T>) customClassObj;
            } else {
                Log.w(TAG, String.format("%s is not a subclass "
                        + " of base interface %s", candidate, mBaseInterface.getName()));
                addAndSendFailureCounter();
            }
        } catch (ClassNotFoundException e) {
            Log.w(TAG, String.format("%s not found for base interface %s", candidate,
                    mBaseInterface.getName()), e);
            addAndSendFailureCounter();
        }
        return customClass;
    }

    // Get an instance of the custom class, if it exists, and instantiate it.
    private T getCustomClassInstance(final Class<T> customClass) {
        T result = null;
        if (customClass != null) {
            final String classname = customClass.getName();
            try {
                // Needs an accessible no-argument constructor. Exceptions thrown by that
                // constructor itself are not caught here.
                result = customClass.newInstance();

            } catch (InstantiationException e) {
                Log.w(TAG, String.format("%s instantiation issue for base interface %s",
                        classname,
                        mBaseInterface.getName()), e);
                addAndSendFailureCounter();

            } catch (IllegalAccessException e) {
                Log.w(TAG, String.format("Access issue for %s while trying to instantiate %s", classname,
                        mBaseInterface.getName()), e);
                addAndSendFailureCounter();
            }
        }
        return result;
    }

    /**
     * Check if the interface has a class associated with it in the manifest and if so, instantiate it.
     */
    public T getInstance() {
        T instance = null;
        if (!TextUtils.isEmpty(mImplementationClassName)) {
            Class<T> implementationClass = getCustomClass(mImplementationClassName);
            instance = getCustomClassInstance(implementationClass);
        }
        // Any failure falls back to the default. A null from the default provider is returned as
        // is.
        if (instance == null) {
            instance = mDefaultImplementationProvider.getDefaultImplementation();
        }
        return instance;
    }

    /**
     * @param context                       Context to use for initialization
     * @param baseInterface                 interface class object
     * @param defaultImplementationProvider provides the default class object
     */
    private CustomClassThroughReflectionProvider(final Context context,
            final Class<T> baseInterface,
            final ProvidedDefaultImplementation<T> defaultImplementationProvider) {
        mContext = context;
        // Metadata is read once, at construction. The parameter is used because mBaseInterface is
        // assigned only after this line.
        mImplementationClassName = getExternalClassName(baseInterface);
        mBaseInterface = baseInterface;
        mDefaultImplementationProvider = defaultImplementationProvider;
    }

    public interface ProvidedDefaultImplementation<S> {
        S getDefaultImplementation();
    }

    public static class Builder<T> {
        private Class<T> mBaseClass;
        private ProvidedDefaultImplementation<T> mProvidedDefaultImplementation;

        public final Builder withBaseInterface(Class<T> baseClass) {
            mBaseClass = baseClass;
            return this;
        }

        public final Builder withDefaultImpl(
                ProvidedDefaultImplementation<T> providedDefaultImplementation) {
            mProvidedDefaultImplementation = providedDefaultImplementation;
            return this;
        }

        public final CustomClassThroughReflectionProvider<T> build(final Context context) {
            // Both are checked at build time so that getInstance always has a default to fall back
            // on.
            if (mProvidedDefaultImplementation == null) {
                throw new IllegalArgumentException("Missing default implementation");
            }

            if (mBaseClass == null) {
                throw new IllegalArgumentException("Missing base class");
            }
            return new CustomClassThroughReflectionProvider<>(context, mBaseClass,
                    mProvidedDefaultImplementation);
        }

        public Builder() {
        }
    }
}
