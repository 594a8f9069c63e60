/*
 * Command-line entry point that runs a directory task on a game's data directory. It validates six
 * arguments in order: operation, game id, user id, region, staging path and a cancel marker. It
 * then builds a SafeFileOps over the game root and the staging directory and passes it to
 * GameDirUtil.runDirectoryTask. Success prints BUNDLE_OK, and any failure prints a message and
 * exits with status 2.
 */
package com.Evdenia;

import java.io.File;
import java.io.IOException;

import app.saf.CancelCheck;
import app.saf.GameDirUtil;
import core.GameResource;
import app.saf.SafeFileOps;

public final class BundleCommand {
    public static void main(String[] args) {
        try {
            if (args.length != 6) throw new IOException("目录任务参数无效");
            int uid = android.os.Process.myUid();
            if (uid != 0 && uid != 2000) throw new IOException("服务身份无效");
            String operation = args[0];
            GameResource resource = new GameResource(args[1], Integer.parseInt(args[2]));
            int region = Integer.parseInt(args[3]);
            // Packages for which isLenovoPackage is true need root, so uid 2000 stops here.
            if (resource.isLenovoPackage() && uid != 0)
                throw new IOException("应用私有目录需要 Root 权限");
            if (!GameDirUtil.matchesRegion(resource, region) || !GameDirUtil.isSupportedRegion(region))
                throw new IOException("目录包与游戏不匹配");
            String stagingPath = args[4];
            // Shell may use only its own staging path, and root may use either the root path or
            // the Shizuku root path. For example, uid 0 with /data/local/tmp/vstool_auto_v1 is
            // refused.
            if (!stagingPath.equals(uid == 2000
                    ? "/data/local/tmp/vstool_auto_v1" : "/data/local/tmp/vstool_auto_root_v1")
                    && !(uid == 0 && stagingPath.equals("/data/local/tmp/vstool_auto_shizuku_root_v1")))
                throw new IOException("暂存目录无效");
            File staging = new File(stagingPath);
            String marker = args[5];
            // The marker must be "-" or exactly 32 lowercase hex characters, and it goes to
            // CancelCheck together with the staging directory.
            if (!marker.equals("-") && !marker.matches("[a-f0-9]{32}"))
                throw new IOException("任务标识无效");
            File root = new File(resource.getDataRoot());
            // For these packages the root is resolved through symbolic links. The result must
            // equal the declared root or, for user 0 only, /data/data/<package>/files.
            if (resource.isLenovoPackage()) {
                root = root.getCanonicalFile();
                String canonical = root.getAbsolutePath();
                if (!canonical.equals(resource.getDataRoot()) && (resource.userId != 0
                        || !canonical.equals("/data/data/" + resource.packageName + "/files")))
                    throw new IOException("应用私有目录解析结果无效");
            }
            SafeFileOps filesystem = new SafeFileOps(root, staging, resource.isLenovoPackage());
            GameDirUtil.runDirectoryTask(filesystem, staging, resource.getInstanceKey(),
                    region, operation, new CancelCheck(staging, marker));
            System.out.println("BUNDLE_OK");
        } catch (Exception error) {
            System.out.println("目录复制失败：" + error.getMessage());
            System.exit(2);
        }
    }
}
