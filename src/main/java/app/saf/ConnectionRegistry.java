/*
 * Keeps one BinderConnection per key in a process-wide synchronized map. getConnection creates the
 * connection on first lookup, and removeConnection drops every key that maps to the given
 * instance.
 */
package app.saf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class ConnectionRegistry {
    public static final Map connections = Collections.synchronizedMap(new HashMap());

    public static BinderConnection getConnection(BindOptions options) {
        // With no explicit key, the component's class name is used, so two options for the same
        // class without keys share one connection.
        String key = options.key != null ? options.key : options.component.getClassName();
        BinderConnection connection = (BinderConnection) connections.get(key);
        if (connection == null) { connection = new BinderConnection(options); connections.put(key, connection); }
        return connection;
    }

    public static void removeConnection(BinderConnection connection) {
        // Matching keys are gathered first and removed afterwards, because removing through the
        // map while iterating its entry set would throw ConcurrentModificationException; one
        // connection may sit under several keys.
        ArrayList keys = new ArrayList();
        Iterator it = connections.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (entry.getValue() == connection) keys.add(entry.getKey());
        }
        Iterator keyIterator = keys.iterator();
        while (keyIterator.hasNext()) { connections.remove(keyIterator.next()); }
    }
}
