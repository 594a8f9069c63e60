/*
 * IOException that carries the game whose data folder is missing, so callers can tell this case
 * apart and name the game.
 */
package app.saf;

import core.GameResource;

import java.io.IOException;

/**
 * The game's data folder does not exist yet: the game must be started once.
 */
public final class GameDirException extends IOException {
    public final GameResource instance;

    public GameDirException(GameResource instance) {
        super("未找到游戏数据目录，请先启动一次游戏：" + instance.getDataRoot());
        this.instance = instance;
    }
}
