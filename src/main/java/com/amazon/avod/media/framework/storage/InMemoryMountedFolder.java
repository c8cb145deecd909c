package com.amazon.avod.media.framework.storage;

import android.content.Context;
import android.os.storage.StorageManager;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Objects;

/**
 * This class provides the ability to mount a point on the disk to an area in memory.
 * If an attempt is made to write to a file underneath the mount point then
 * the data will be stored in memory instead of writing to the disk.
 *
 */
public class InMemoryMountedFolder {

    /**
     * getMethod finds public methods only. Both fields stay null when StorageManager lacks the
     * method, and mounting is then unavailable.
     */
    public static final Method MOUNT_TMPFS_METHOD;
    public static final Method UNMOUNT_TMPFS_METHOD;
    
    static {
        Method mountTmpfsMethod = null;
        try {
            // Any lookup failure, such as NoSuchMethodException or SecurityException, leaves the
            // field null instead of failing class initialization.
            mountTmpfsMethod = StorageManager.class.getMethod("mountTmpfs", String.class, int.class);
        } catch (Exception e) {
            // ignore
        }
        if (mountTmpfsMethod != null) {
            DLog.logf("Function mountTmpfs available for InMemoryMappedFolder");
        } else {
            DLog.logf("Function mountTmpfs not available for InMemoryMappedFolder");
        }
        
        MOUNT_TMPFS_METHOD = mountTmpfsMethod;
    }
    
    static {
        Method unmountTmpfsMethod = null;
        
        try {
            // The name is matched exactly, case included.
            unmountTmpfsMethod = StorageManager.class.getMethod("unMountTmpfs", String.class);
        } catch (Exception e) {
            // ignore
        }
        if (unmountTmpfsMethod != null) {
            DLog.logf("Function unMountTmpfs available for InMemoryMappedFolder");
        } else {
            DLog.logf("Function unMountTmpfs not available for InMemoryMappedFolder");
        }
        
        UNMOUNT_TMPFS_METHOD = unmountTmpfsMethod;
    }
    
    public final StorageManager mStorageManager;
    /**
     * Guards mPath and mPathIsMounted; both are read and changed only while holding it.
     */
    public final Object mSyncObject = new Object();
    
    public String mPath;
    
    /**
     * Flag that keeps track of whether the path is mounted
     */
    public boolean mPathIsMounted = false;
    
    /**
     * Create a new instance of the InMemoryMountedFolder class
     * 
     * @param context a handle of Android context
     */
    public InMemoryMountedFolder(final Context context) {
        // A null context fails immediately with NullPointerException.
        Objects.requireNonNull(context);
        
        DLog.logf("Retrieving the storage manager from storage service");
        // May be null; every later use checks it first.
        mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        
        if (mStorageManager == null) {
            DLog.warnf("Failed to retrieve an instance of the storage manager. Tmpfs optimization is not supported or disabled");
        } else {
            DLog.logf("Successfully retrieved an instance of the storage manager");
        }
    }
    
    public static void ensurePathExists(final String path) throws FileNotFoundException {
        File file = new File(path);
        
        // An existing regular file at the path also passes, because only exists() is checked.
        if (!file.exists() && !file.mkdirs()) {
            String errorMessage = String.format(Locale.US, "Could not create all subdirectories for %s", path);
            DLog.errorf(errorMessage);
            
            throw new FileNotFoundException(errorMessage);
        }
    }
    
    /**
     * Undo the mount and release all resources
     */
    public void unmount() {
        synchronized (mSyncObject) {
            // Nothing happens unless all three hold, so calling this repeatedly is harmless.
            if ((mStorageManager != null) && (UNMOUNT_TMPFS_METHOD != null) && mPathIsMounted) {
                // A mounted flag with no path throws IllegalStateException.
                Preconditions.checkState(mPath != null, "path");
                
                try {
                    // Reflective failures, including InvocationTargetException, are only logged.
                    UNMOUNT_TMPFS_METHOD.invoke(mStorageManager, mPath);
                } catch (Exception e) {
                    DLog.exceptionf(e);
                }
                // The flag is cleared even when the unmount call failed, so it is never attempted
                // again.
                mPathIsMounted = false;
            }
        }
    }
    
}
