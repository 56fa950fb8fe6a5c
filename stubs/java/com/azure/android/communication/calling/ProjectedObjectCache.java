/*
 * Stand-in for the calling SDK's wrapper cache (the SDK is not served here): the live Java wrapper
 * of each native handle, held weakly; a handle without one gets a new wrapper from
 * ProjectedObjectFactory.
 */
package com.azure.android.communication.calling;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

final class ProjectedObjectCache {
    private static final Map<Long, WeakReference<Object>> wrappers = new HashMap<>();

    private ProjectedObjectCache() {
    }

    static synchronized void add(Object wrapper, long handle) {
        wrappers.put(handle, new WeakReference<>(wrapper));
    }

    static <T> T getOrCreate(long handle, ModelClass projectedClass, Class<T> type, boolean released) {
        Object wrapper;
        synchronized (ProjectedObjectCache.class) {
            WeakReference<Object> ref = wrappers.get(handle);
            wrapper = ref == null ? null : ref.get();
        }
        // Built outside the lock: the constructor calls into the engine, which may be raising an
        // event that looks a wrapper up here.
        if (!type.isInstance(wrapper)) {
            wrapper = ProjectedObjectFactory.create(handle, projectedClass, released);
        }
        return type.cast(wrapper);
    }
}
