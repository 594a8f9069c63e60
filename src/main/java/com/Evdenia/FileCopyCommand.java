/*
 * Root-only command-line copier that places a staged, hash-checked package file into a game's mod
 * path, with stricter argument and directory checks than BridgeService.inplace. copyFile validates
 * the arguments and lstats each ancestor of the target. It then either probes the target through
 * FileCopier.tryCopy or selects a matching staged slot and copies it with FileCopier.copyVerified.
 * checkCopyResult turns any unexpected result string into a failure. main prints OK or ERROR
 * followed by the result or message, and exits with status 2 on failure.
 */
package com.Evdenia;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.IOException;

import app.saf.FileCopier;
import app.saf.GameDirUtil;
import core.GameResource;

public final class FileCopyCommand {
    /**
     * A probe succeeds only on COPY_READY_ATOMIC or COPY_READY_EXISTING, and other operations
     * succeed only on COPY_WRITTEN or COPY_UNCHANGED. Any other string, including null, throws.
     */
    public static void checkCopyResult(String operation, String result) throws IOException {
        boolean success = "probe".equals(operation)
                ? "COPY_READY_ATOMIC".equals(result) || "COPY_READY_EXISTING".equals(result)
                : "COPY_WRITTEN".equals(result) || "COPY_UNCHANGED".equals(result);
        if (!success) throw new IOException("未确认文件复制结果");
    }

    /**
     * Root only. Arguments are operation, id, userId, staged path, expected hash and input hash.
     * An empty string marks an absent value; null would throw on isEmpty.
     */
    public static String copyFile(String[] args) throws ErrnoException, IOException {
        if (android.os.Process.myUid() != 0) throw new IOException("请在 Root 模式授予 Root 权限");
        if (args == null || args.length != 6) throw new IOException("Root 文件复制参数无效");
        String operation = args[0], id = args[1], stagedPath = args[3],
                expectedHash = args[4], inputHash = args[5];
        // Accepts 0 or up to five digits without a leading zero, so 10 passes while 010 and 123456
        // fail, which keeps parseInt in range.
        if (!args[2].matches("0|[1-9][0-9]{0,4}")) throw new IOException("游戏实例无效");
        GameResource resource = new GameResource(id, Integer.parseInt(args[2]));
        File target = new File(resource.getModPath(), GameDirUtil.getPackageFileNameFor(resource));
        // A symbolic link or a missing directory above the target aborts the copy before anything
        // is read or written.
        for (File directory = target.getParentFile(); directory != null; directory = directory.getParentFile())
            if (!OsConstants.S_ISDIR(Os.lstat(directory.getAbsolutePath()).st_mode))
                throw new IOException("游戏路径中的目录不存在或不是安全目录");
        if ("probe".equals(operation)) {
            if (!stagedPath.isEmpty() || !expectedHash.isEmpty() || !inputHash.isEmpty())
                throw new IOException("文件复制检查参数无效");
            String result = FileCopier.tryCopy(target);
            checkCopyResult(operation, result);
            return result;
        }
        if (!"write".equals(operation) && !"restore".equals(operation))
            throw new IOException("文件复制操作无效");
        // Both hashes must be 64 lowercase hex characters, and inputHash may also be empty.
        if (!expectedHash.matches("[0-9a-f]{64}")
                || (!inputHash.isEmpty() && !inputHash.matches("[0-9a-f]{64}")))
            throw new IOException("文件复制校验值无效");
        // A fixed root staging directory, unlike the uid-dependent one in BridgeService.
        File staging = new File("/data/local/tmp/vstool_auto_root_v1");
        File source = null;
        // Uses the same slot selection as BridgeService.inplace: name or full path, built-in hash,
        // write operation and region must all match, and the last match wins.
        for (int index = 0; index < 9; index++) {
            File candidate = new File(staging, GameDirUtil.getPackageFileName(index));
            if ((GameDirUtil.getPackageFileName(index).equals(stagedPath)
                    || candidate.getAbsolutePath().equals(stagedPath))
                    && GameDirUtil.getPackageHash(index).equals(expectedHash)
                    && "write".equals(operation) && GameDirUtil.matchesRegion(resource, index))
                source = candidate;
        }
        if ("write".equals(operation) && !inputHash.isEmpty())
            throw new IOException("文件复制导入参数无效");
        if ("restore".equals(operation)) throw new IOException("当前文件不是已知 MOD，未覆盖");
        if (source == null) throw new IOException("复制源与所选游戏或文件校验值不匹配");
        String prefix = staging.getAbsolutePath(), sourcePath = source.getAbsolutePath();
        // A string test on the chosen source built with File.separator, equivalent to the prefix
        // and dot-segment test in BridgeService.checkCopyPath.
        if (!sourcePath.startsWith(prefix + File.separator)
                || sourcePath.contains(File.separator + ".." + File.separator)
                || sourcePath.contains(File.separator + "." + File.separator))
            throw new IOException("复制源路径无效");
        // Besides requiring real directories, this loop also checks ownership and permissions when
        // it reaches the staging directory itself.
        for (File directory = source.getParentFile(); directory != null; directory = directory.getParentFile()) {
            StructStat status = Os.lstat(directory.getAbsolutePath());
            if (!OsConstants.S_ISDIR(status.st_mode))
                throw new IOException("复制源目录不存在或不是安全目录");
            // The staging directory must be owned by root and closed to group and others
            if (directory.equals(staging)
                    && (status.st_uid != 0 || (status.st_mode & 0077) != 0))
                throw new IOException("Root 暂存目录权限无效");
        }
        String result;
        // Locking on the class object orders copies only within this process.
        synchronized (FileCopier.class) {
            result = FileCopier.copyVerified(target, source, staging, expectedHash,
                    inputHash, false);
        }
        checkCopyResult(operation, result);
        return result;
    }

    public static void main(String[] args) {
        // The status line comes first on stdout, so a caller can read the outcome before the
        // result or message.
        try {
            System.out.println("OK\n" + copyFile(args));
        } catch (Exception error) {
            System.out.println("ERROR\n" + (error.getMessage() == null
                    ? "Root 文件复制失败" : error.getMessage()));
            System.exit(2);
        }
    }
}
