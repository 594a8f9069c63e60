/*
 * Two mutable flags that ConnectionActivity sets and reads to follow a trip to the Shizuku
 * manager.
 */
package app.saf;

/**
 * The Shizuku manager trip of ConnectionActivity: waiting once the manager was opened, departed
 * once the activity paused after that. Both together on resume mean the user came back.
 */
public final class ManagerState {
    public boolean waiting;
    public boolean departed;
}
