package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.Request;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lightweight multimap that is a abstraction grouping of the issued requests to the
 * ResponseHandlerMultimap.
 *
 * You can think of this class as a Map<Request, List<ResponseHandler>>.It should only be used by the
 * Overlord Thread.
 */
public final class ResponseHandlerMultimap {

    public final Map<Request<?>, List<ResponseHandler<?>>> mMap = new HashMap<>();

    /**
     * is there any value with key?
     *
     * @param key the key to lookup.
     * @return <code>true</code> if the multimap has the key key.
     */
    public boolean containsKey(final Request<?> key) {
        Preconditions.checkNotNull(key, "key");
        // A key whose handler list is empty counts as absent. A request is only treated as in
        // flight while at least one handler is waiting on it.
        if(!mMap.containsKey(key)){
            return false;
        }
        final List<ResponseHandler<?>> list = mMap.get(key);
        return !list.isEmpty();
    }

}
