/*
 * Cancellation check that throws IOException once a file named cancel- followed by name exists in
 * dir. The name "-" never cancels.
 */
package app.saf;

import java.io.File;
import java.io.IOException;

public final class CancelCheck implements CancelToken {
    public final String name;

    public final File dir;

    public CancelCheck(File dir, String name) {
        this.name = name;
        this.dir = dir;
    }

    @Override
    public final void checkCancelled() throws IOException {
        if (!name.equals("-") && new File(dir, "cancel-" + name).exists()) {
            throw new IOException("已取消");
        }
    }
}
