/*
 * Callable that makes one bridge.inplace call for a game. It passes the mode, the game's package
 * and user id, the source and the expected hash.
 */
package app.saf;

import com.Evdenia.IBridge;

import core.GameResource;

import java.util.concurrent.Callable;

/**
 * The service's in-place copy of the game's mod file. source is the staged file (name or path)
 * and expectedHash its SHA-256; both are empty for "probe".
 */
public final class ModCopyCall implements Callable<Object> {
    public final IBridge bridge;
    public final String mode;
    public final GameResource game;
    public final String source;
    public final String expectedHash;

    public ModCopyCall(IBridge bridge, String mode, GameResource game, String source, String expectedHash) {
        this.bridge = bridge;
        this.mode = mode;
        this.game = game;
        this.source = source;
        this.expectedHash = expectedHash;
    }

    @Override
    public Object call() throws Exception {
        // The last argument is always null. The bridge's result is returned as is, and its
        // exceptions propagate to whoever runs call.
        return bridge.inplace(mode, game.packageName, game.userId, source, expectedHash, null);
    }
}
