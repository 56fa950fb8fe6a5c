/*
 * Stand-in for the calling SDK's listener record (the SDK is not served here): the listeners added
 * for each handle and event, so that a new wrapper of the same handle can add them again. Reading
 * them hands them over, and the wrapper's add methods record them anew, so a replay never doubles.
 */
package com.azure.android.communication.calling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ProjectedObjectEventHandlerCache {
    private static final Map<String, List<Object>> handlers = new HashMap<>();

    private ProjectedObjectEventHandlerCache() {
    }

    static synchronized void addEventHandler(Object owner, long handle, String event, Object handler) {
        handlers.computeIfAbsent(handle + event, key -> new ArrayList<>()).add(handler);
    }

    static synchronized void removeEventHandler(Object owner, long handle, String event, Object handler) {
        List<Object> list = handlers.get(handle + event);
        if (list != null) {
            list.remove(handler);
        }
    }

    static synchronized Iterable<Object> getEventHandlers(Object owner, long handle, String event) {
        List<Object> list = handlers.remove(handle + event);
        return list == null ? Collections.emptyList() : list;
    }
}
