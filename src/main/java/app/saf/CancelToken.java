/*
 * One check that throws IOException when work should stop.
 */
package app.saf;

public interface CancelToken {
    void checkCancelled() throws java.io.IOException;
}
