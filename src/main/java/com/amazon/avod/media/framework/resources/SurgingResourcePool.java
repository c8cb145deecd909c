package com.amazon.avod.media.framework.resources;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Provider;

/**
 * A resource pool is little different from an object pool except it "surges" in size when the free
 * resources are exhausted.
 * 
 * It also follows a contract to never return the same resource to concurrent (but independent threads).
 *
 */
public class SurgingResourcePool<T> {
    /**
     * Every read or change of mFreeResources and mClaimedResources happens while holding this
     * monitor.
     */
    public final Object mPoolMutex = new Object();
    
    /**
     * Provides new instances of the resource stored in this pool.
     */
    public final Provider<T> mResourceProvider;
/**
     * A list of all the free resources allocated by the thread that owns this pool.
     */
    public final List<T> mFreeResources;
    /**
     * A list of all the claimed resources allocated by the thread that owns this pool.
     */
    public final List<T> mClaimedResources;
    /**
     * The maximum number of free resources to be stored in this pool.
     */
    public final int mPoolSize;
    
    /**
     * 
     * @param poolSize The pool to keep available for free resources
     * @param resourceProvider Provider to supply new resources when available pool is empty
     * @throws IllegalStateException if poolSize < 0
     */
    public SurgingResourcePool(final int poolSize, final Provider<T> resourceProvider) {
        // A poolSize of 0 is accepted. Nothing is preallocated, every request creates a resource,
        // and every release drops it.
        Preconditions.checkState(poolSize >= 0, "initialCapacity cannot be negative");
        mResourceProvider = resourceProvider;
        
        mFreeResources = new LinkedList<T>();
        mClaimedResources = new LinkedList<T>();

        mPoolSize = poolSize;

        // The pool is filled eagerly, so construction costs poolSize provider calls.
        for (int i = 0; i < mPoolSize; i++) {
            mFreeResources.add(mResourceProvider.get());
        }
    }
    
    /**
     * Returns the number of resources currently claimed from the pool.
     */
    public int getClaimedCapacity() {
        int claimedCapacity;
        
        synchronized (mPoolMutex) {
            claimedCapacity = mClaimedResources.size();
        }
        
        return claimedCapacity;
    }
    
    /**
     * Returns the number of resources currently available in the pool.
     */
    public int getFreeCapacity() {
        int freeCapacity;
        
        synchronized (mPoolMutex) {
            freeCapacity = mFreeResources.size();
        }
        
        return freeCapacity;
    }
    
    /**
     * Adds a provisional previously claimed resource back to the resource pool.
     * Caller must give up holding any references to this resource (or after the method returns check if resource is available
     * or by calling {@link #requestResource()}).
     * @param resource a resource previously obtained from {@link #requestResource()}
     * @throws IllegalStateException if resource is not currently claimed
     */
    public void releaseResource(final T resource) {
        synchronized (mPoolMutex) {
            // The lookup uses equals() and scans the claimed list. Releasing the same resource
            // twice throws on the second call.
            if(!mClaimedResources.contains(resource)) {
                throw new IllegalStateException("Tried to release an unclaimed resource.");
            }
            
            mClaimedResources.remove(resource);
            
            // At most mPoolSize free resources are kept. Extras created during a surge are no
            // longer referenced by the pool after release.
            if(mFreeResources.size() < mPoolSize) {
                mFreeResources.add(resource);
            } else {
                DLog.logf("Surplus resource put back in resource pool");                
            }
        }
        
        return;
    }
    
    /**
     * Provides an available resource and adds the resource to the claimed resources pool.
     * Will try to provide the oldest resource (FIFO) or create a new one if available pool is 
     * empty.
     * @return a pooled resource.
     */
    public T requestResource() {
        T resource;
        
        synchronized (mPoolMutex) {
            if(mFreeResources.isEmpty()) {
                // The logged count is claimed + 1, e.g. 3 claimed logs 4. The provider runs while
                // the mutex is held, so a slow provider also blocks releases.
                DLog.logf("Increased the capacity of the pool to %d objects", mClaimedResources.size() + 1);
                mFreeResources.add(mResourceProvider.get());
            }

            // Releases append to the tail and requests take the head, which makes reuse first-in
            // first-out.
            resource = mFreeResources.remove(0);
            mClaimedResources.add(resource);
        }
        
        return resource;
    }

}
