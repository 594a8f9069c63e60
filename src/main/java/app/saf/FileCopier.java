/*
 * Copies a source file onto a target path through raw descriptors, accepting only single-link
 * regular files up to 64 MiB and checking inode, size and SHA-256 again and again so that a
 * swapped or edited source, target or parent directory stops the copy. copyVerified snapshots the
 * source into a private directory and backs up any existing target there. It then either stages a
 * temp file and renames it over the target, or overwrites the target in place when the directory
 * refuses new files or the rename fails; a failed check after writing restores the backup. tryCopy
 * probes which of those two commit modes the directory allows. The static deadline and
 * checksDisabled fields are read by checkCancellation, and the two synchronized entry points set
 * them at the start and reset them in finally. Descriptors and temp files come from a
 * CopyTransaction, which is finished with the failure, if any.
 */
package app.saf;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public abstract class FileCopier {
	// 打开文件时都不跟随符号链接。
	public static final int READ_FLAGS = OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW | OsConstants.O_CLOEXEC;
	/**
	 * Without O_CREAT this only opens a file that already exists, which the in-place fallback
	 * relies on; O_RDWR lets the same descriptor be hashed back after writing.
	 */
	public static final int WRITE_FLAGS = OsConstants.O_RDWR | OsConstants.O_NOFOLLOW | OsConstants.O_CLOEXEC;
	// O_EXCL 保证新建时不存在同名文件。
	public static final int CREATE_FLAGS = WRITE_FLAGS | OsConstants.O_CREAT | OsConstants.O_EXCL;
	/**
	 * One chunk size serves both the copy and hash loops; because each chunk is the minimum of
	 * this and the remaining size, the cast to int can't overflow.
	 */
	private static final int MAX_BUFFER = 128 * 1024;
	/**
	 * Thirty seconds in nanoseconds, added to System.nanoTime() to form deadline.
	 */
	private static final long OPERATION_TIMEOUT_NANOS = 30_000_000_000L;
	// 操作截止时间（System.nanoTime），0 表示未设置。
	public static long deadline;
	// 恢复原文件期间为 true，此时跳过取消和超时检查。
	public static boolean checksDisabled;

	/**
	 * lstat is used, so even a dangling symlink at the path counts as existing and stops the copy.
	 */
	public static void checkNotExists(File path) throws ErrnoException, IOException, InterruptedException {
		if (statOrNull(path) != null) {
			throw new IOException("目标文件已出现，停止复制");
		}
	}

	/**
	 * The path is checked before and after hashing, so the size and hash checked belong to the
	 * same inode at info.path for the whole read.
	 */
	public static void verifyCopy(OpenFileInfo info, long size, String sha) throws ErrnoException, IOException, InterruptedException, NoSuchAlgorithmException {
		FileDescriptor fd = info.descriptor;
		StructStat before = info.stat;
		verifyPathUnchanged(info.path, fd, before);
		if (Os.fstat(fd).st_size != size || !sha256Hex(fd, size).equals(sha)) {
			throw new IOException("私有复制副本已变化，停止复制");
		}
		verifyPathUnchanged(info.path, fd, before);
	}

	public static void checkCancellation() throws IOException, InterruptedException {
		if (checksDisabled) {
			return;
		}
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException("复制已取消");
		}
		// Comparing the difference rather than the raw values survives nanoTime wraparound: with
		// deadline = start + 30e9, the difference stays negative until 30 s have passed.
		if (deadline != 0 && System.nanoTime() - deadline >= 0) {
			throw new IOException("文件复制耗时超过 30 秒，停止提交并恢复原文件");
		}
	}

	/**
	 * pread and pwrite take explicit offsets, so the descriptors' file positions never matter and
	 * the same descriptors can be hashed or reused afterwards. With cancelOnInterrupt false,
	 * checkCancellation can still throw unless checksDisabled is set, which is why the restore
	 * paths set both.
	 */
	public static void copyContents(FileDescriptor source, FileDescriptor target, long size, boolean cancelOnInterrupt) throws ErrnoException, IOException, InterruptedException {
		byte[] buffer = new byte[MAX_BUFFER];
		long offset = 0;
		try {
			while (offset < size) {
				if (cancelOnInterrupt && Thread.currentThread().isInterrupted()) {
					throw new InterruptedException("复制已取消");
				}
				int len;
				// For example, size 300 KiB gives chunks of 128, 128 and 44 KiB.
				int chunk = (int) (Math.min(MAX_BUFFER, size - offset));
				checkCancellation();
				len = Os.pread(source, buffer, 0, chunk, offset);
				// A zero return means the source ended before the size recorded by the caller;
				// failing here keeps the loop from spinning forever.
				if (len <= 0) {
					throw new IOException("复制读取不完整");
				}
				// pwrite may write fewer bytes than asked, so this loop resumes from the bytes
				// already written until the whole chunk is out.
				for (int written = 0; written < len; ) {
					int wrote;
					checkCancellation();
					if ((wrote = Os.pwrite(target, buffer, written, len - written, offset + written)) <= 0) {
						throw new IOException("复制输出不完整");
					}
					written += wrote;
				}
				offset += len;
			}
			checkCancellation();
			// Truncating cuts off an old tail when the target was longer, e.g. overwriting a 1 MiB
			// file in place with a 10 KiB source leaves exactly 10 KiB.
			Os.ftruncate(target, size);
			checkCancellation();
			// Data is flushed before returning, so later hashing, renaming or restoring sees
			// durable content.
			Os.fsync(target);
			checkCancellation();
		} finally {
			// 清空缓冲区，避免文件内容残留在堆中。
			Arrays.fill(buffer, (byte) 0);
		}
	}

	public static StructStat statDirectory(File dir) throws ErrnoException, IOException, InterruptedException {
		checkCancellation();
		if (dir == null) {
			throw new IOException("目标目录无效");
		}
		// lstat does not follow links, so a symlink pointing to a directory fails the S_ISDIR
		// test.
		StructStat stat = Os.lstat(dir.getAbsolutePath());
		if (!OsConstants.S_ISDIR(stat.st_mode)) {
			throw new IOException("目录类型无效");
		}
		return stat;
	}

	public static void verifyDirectoryUnchanged(File dir, StructStat before) throws ErrnoException, IOException, InterruptedException {
		// Only device and inode are compared, so files being added to the directory don't trip
		// this check; replacing the directory does.
		if (!isSameFile(statDirectory(dir), before)) {
			throw new IOException("目标目录已变化，停止复制");
		}
	}

	public static String sha256Hex(FileDescriptor input, long size) throws ErrnoException, IOException, InterruptedException, NoSuchAlgorithmException {
		checkCancellation();
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] buffer = new byte[MAX_BUFFER];
		long offset = 0;
		int len;
		try {
			while (offset < size) {
				// Exactly size bytes are hashed even if the file has grown; callers compare the
				// fstat size separately where growth matters.
				int chunk = (int) (Math.min(MAX_BUFFER, size - offset));
				checkCancellation();
				if ((len = Os.pread(input, buffer, 0, chunk, offset)) <= 0) {
					throw new IOException("复制读取不完整");
				}
				digest.update(buffer, 0, len);
				offset += len;
			}
			checkCancellation();
			byte[] bytes = digest.digest();
			StringBuilder out = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// Each byte becomes two lowercase hex digits, giving 64 characters that match the
				// pattern checked in copyVerified; for example (byte) 0xA5 yields "a5".
				out.append(Character.forDigit((b >>> 4) & 0x0f, 16)).append(Character.forDigit(b & 0x0f, 16));
			}
			return out.toString();
		} finally {
			Arrays.fill(buffer, (byte) 0);
		}
	}

	public static void verifyPathUnchanged(File path, FileDescriptor fd, StructStat before) throws ErrnoException, IOException, InterruptedException {
		// statVerified first confirms that the path and the descriptor name the same regular file,
		// and then that file must still be the one recorded in before.
		if (!isSameFile(statVerified(path, fd, false), before)) {
			throw new IOException("文件路径已被替换，停止复制");
		}
	}

	// 应用私有目录内沿用原目标（或所在目录）的属主和权限，其他位置设为 0664。
	public static void applyOwnership(OpenFileInfo info, StructStat targetStat, StructStat directory) throws ErrnoException, IOException, InterruptedException {
		String path = info.path.getAbsolutePath();
		// Only paths under app data directories get the original target's owner and SELinux relabeling.
		boolean privatePath = path.startsWith("/data/user/") || path.startsWith("/data/data/");
		FileDescriptor fd = info.descriptor;
		if (privatePath) {
			if (targetStat != null) {
				directory = targetStat;
			}
			// When a target existed, directory was replaced by its stat above, so the old target's
			// owner and group carry over.
			Os.fchown(fd, directory.st_uid, directory.st_gid);
			// Masking with 0777 keeps only permission bits. Without a target stat the file gets
			// 0600 and the directory's owner and group.
			Os.fchmod(fd, targetStat != null ? (targetStat.st_mode & 0777) : 0600);
			// Runs restorecon on the path so the new inode gets the label policy gives that
			// location.
			restoreSecurityContext(info.path);
		} else {
			Os.fchmod(fd, 0664);
		}
	}

	public static StructStat statOrNull(File path) throws ErrnoException, IOException, InterruptedException {
		checkCancellation();
		try {
			return Os.lstat(path.getAbsolutePath());
		} catch (ErrnoException error) {
			// Only ENOENT becomes null, so null means absent; other errors such as EACCES
			// propagate instead of being read as "missing".
			if (error.errno != OsConstants.ENOENT) {
				throw error;
			}
			return null;
		}
	}

	/**
	 * The private root must belong to this process's uid; an existing subdirectory is accepted
	 * only if it is owned by this uid and has no group or other bits, e.g. mode 0750 gives 0750 &
	 * 0077 = 0050 and is rejected.
	 */
	public static File preparePrivateDir(File appData) throws ErrnoException, IOException, InterruptedException {
		StructStat before = statDirectory(appData);
		if (before.st_uid != android.os.Process.myUid()) {
			throw new IOException("复制备份目录所属用户无效");
		}
		File dir = new File(appData, ".vstool-copy-private");
		try {
			// EEXIST is tolerated so repeat runs reuse the directory; the checks below decide
			// whether the existing one is acceptable.
			Os.mkdir(dir.getAbsolutePath(), 0700);
		} catch (ErrnoException error) {
			if (error.errno != OsConstants.EEXIST) {
				throw error;
			}
		}
		// This confirms the private root was not swapped while mkdir ran, before the child is
		// trusted.
		verifyDirectoryUnchanged(appData, before);
		StructStat stat = statDirectory(dir);
		if (stat.st_uid != android.os.Process.myUid() || (stat.st_mode & 0077) != 0) {
			throw new IOException("复制备份目录权限无效");
		}
		return dir;
	}

	// 探测目标目录能否以新建临时文件再 rename 的方式提交；不能时退回到覆盖现有文件。
	public static synchronized String tryCopy(File target) {
		try {
			// Both shared fields are set fresh, since checkCancellation reads them on every helper
			// call.
			deadline = System.nanoTime() + OPERATION_TIMEOUT_NANOS;
			checksDisabled = false;
			CopyTransaction transaction = new CopyTransaction();
			Exception failure = null;
			try {
				File parent = target.getParentFile();
				StructStat before = statDirectory(parent);
				StructStat targetStat = statOrNull(target);
				if (targetStat != null) {
					checkRegularFile(targetStat, false);
				}
				OpenFileInfo staged;
				try {
					// A failed probe is tolerated only when the target already exists and opens
					// writable, which means in-place overwrite is still possible.
					staged = transaction.createTempFile(parent, ".vstool-copy-probe-", 0666);
				} catch (ResourceIOException createFailure) {
					if (targetStat == null) {
						throw new IOException("目标目录无法新建文件", createFailure);
					}
					try {
						verifyUnchanged(target, transaction.open(target, WRITE_FLAGS, 0), targetStat);
						verifyDirectoryUnchanged(parent, before);
					} catch (Exception existingFailure) {
						IOException combinedFailure = new IOException("目标目录无法新建文件，现有文件也无法复制覆盖", existingFailure);
						combinedFailure.addSuppressed(createFailure);
						throw combinedFailure;
					}
					// COPY_READY_EXISTING tells the caller only in-place overwrite is available;
					// COPY_READY_ATOMIC means create-and-rename worked.
					return "COPY_READY_EXISTING";
				}
				verifyDirectoryUnchanged(parent, before);
				verifyPathUnchanged(staged.path, staged.descriptor, staged.stat);
				// The probe is renamed to a fresh random name, so rename support is tested without
				// touching the real target.
				File tempFile = new File(parent, ".vstool-copy-probe-" + UUID.randomUUID() + ".bin");
				checkNotExists(tempFile);
				try {
					checkCancellation();
					Os.rename(staged.path.getAbsolutePath(), tempFile.getAbsolutePath());
					// Updating the path makes the verifications below check the file under its new
					// name.
					staged.path = tempFile;
				} catch (Exception commitFailure) {
					verifyPathUnchanged(staged.path, staged.descriptor, staged.stat);
					verifyDirectoryUnchanged(parent, before);
					if (targetStat == null) {
						throw new IOException("目标目录无法提交新文件", commitFailure);
					}
					try {
						verifyUnchanged(target, transaction.open(target, WRITE_FLAGS, 0), targetStat);
					} catch (Exception existingFailure) {
						IOException combinedFailure = new IOException("目标目录无法提交文件，现有文件也无法复制覆盖", existingFailure);
						combinedFailure.addSuppressed(commitFailure);
						throw combinedFailure;
					}
					return "COPY_READY_EXISTING";
				}
				verifyDirectoryUnchanged(parent, before);
				verifyPathUnchanged(staged.path, staged.descriptor, staged.stat);
				if (targetStat == null) {
					checkNotExists(target);
				} else {
					// Plain lstat is used here, so a target that vanished during the probe throws
					// instead of passing as absent.
					StructStat after = Os.lstat(target.getAbsolutePath());
					checkRegularFile(after, false);
					if (!isSameFile(after, targetStat) || after.st_size != targetStat.st_size) {
						throw new IOException("目标文件已变化");
					}
				}
				return "COPY_READY_ATOMIC";
			} catch (Exception error) {
				failure = error;
				throw error;
			} finally {
				try {
					// failure stays null on success, so finish can tell success from failure.
					transaction.finish(failure);
				} finally {
					deadline = 0;
					checksDisabled = false;
				}
			}
		} catch (Throwable throwable) {
			// sneakyThrow lets checked exceptions leave a method that declares none.
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Both the descriptor and the path are stat'ed; equal inode and size mean the path still names
	 * the opened file. requireNonEmpty makes a zero-length file fail.
	 */
	public static StructStat statVerified(File target, FileDescriptor descriptor, boolean requireNonEmpty) throws ErrnoException, IOException, InterruptedException {
		checkCancellation();
		StructStat fdStat = Os.fstat(descriptor);
		StructStat pathStat = Os.lstat(target.getAbsolutePath());
		checkRegularFile(fdStat, requireNonEmpty);
		checkRegularFile(pathStat, requireNonEmpty);
		if (!isSameFile(fdStat, pathStat) || fdStat.st_size != pathStat.st_size) {
			throw new IOException("文件路径或内容已变化");
		}
		return fdStat;
	}

	// 只接受单链接的普通文件，大小不超过 64 MiB。
	public static void checkRegularFile(StructStat stat, boolean requireNonEmpty) throws IOException {
		// For example, st_nlink 2 is rejected, and a size of exactly 67108864 bytes passes while
		// one byte more fails.
		if (!OsConstants.S_ISREG(stat.st_mode) || stat.st_nlink != 1 || stat.st_size < (requireNonEmpty ? 1 : 0) || stat.st_size > 64 * 1024 * 1024) {
			throw new IOException("文件类型、链接数量或大小无效");
		}
	}

	/**
	 * A missing file is a no-op; a path now naming a different inode throws and is left in place
	 * rather than removed.
	 */
	public static void removeIfUnchanged(File path, StructStat expected) {
		try {
			StructStat current = statOrNull(path);
			if (current == null) {
				return;
			}
			checkRegularFile(current, false);
			if (!isSameFile(current, expected)) {
				throw new IOException("临时文件路径已被替换，保留现场");
			}
			Os.remove(path.getAbsolutePath());
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	// 校验来源后复制到目标；失败时按私有备份恢复原目标并校验。
	public static synchronized String copyVerified(File target, File source, File privateRoot, String sourceSha256, String targetSha256, boolean allowEmptySource) {
		try {
			// The source hash must be 64 lowercase hex characters; a null or empty targetSha256
			// means the current target's hash is not pinned.
			if (sourceSha256 == null || !sourceSha256.matches("[0-9a-f]{64}")) {
				throw new IOException("文件校验值无效");
			}
			if (targetSha256 != null && !targetSha256.isEmpty() && !targetSha256.matches("[0-9a-f]{64}")) {
				throw new IOException("文件校验值无效");
			}
			deadline = System.nanoTime() + OPERATION_TIMEOUT_NANOS;
			checksDisabled = false;
			CopyTransaction transaction = new CopyTransaction();
			Exception failure = null;
			try {
				File dir = target.getParentFile();
				StructStat directory = statDirectory(dir);
				// The source is opened once, and every later source check hashes through this same
				// descriptor.
				FileDescriptor sourceFd = transaction.open(source, READ_FLAGS, 0);
				StructStat initialStat = statVerified(source, sourceFd, !allowEmptySource);
				File privateDir = preparePrivateDir(privateRoot);
				// The bytes written to the target come from this private snapshot, so later edits
				// to the source can't reach the target.
				OpenFileInfo sourceSnapshot = transaction.createTempFile(privateDir, ".payload-", 0600);
				FileDescriptor privCopy = sourceSnapshot.descriptor;
				Os.fchmod(privCopy, 0600);
				copyContents(sourceFd, privCopy, initialStat.st_size, true);
				if (!sha256Hex(privCopy, initialStat.st_size).equals(sourceSha256)) {
					throw new IOException("来源文件校验失败，未复制");
				}
				// Re-hashing the source proves it did not change while the snapshot was taken.
				verifySource(source, sourceFd, initialStat, sourceSha256);
				StructStat targetStat = statOrNull(target);
				FileDescriptor targetFd;
				String backupSha256;
				if (targetStat != null) {
					checkRegularFile(targetStat, false);
					targetFd = transaction.open(target, READ_FLAGS, 0);
					verifyUnchanged(target, targetFd, targetStat);
					backupSha256 = sha256Hex(targetFd, targetStat.st_size);
					verifyUnchanged(target, targetFd, targetStat);
					if (targetSha256 != null && !targetSha256.isEmpty() && !targetSha256.equals(backupSha256)) {
						throw new IOException("当前文件校验值已变化，未覆盖");
					}
					// Same size and same hash means there is nothing to write, so the target is
					// left as is.
					if (targetStat.st_size == initialStat.st_size && backupSha256.equals(sourceSha256)) {
						return "COPY_UNCHANGED";
					}
				} else {
					if (targetSha256 != null && !targetSha256.isEmpty()) {
						throw new IOException("当前目标文件不存在，未覆盖");
					}
					targetFd = null;
					backupSha256 = null;
				}
				OpenFileInfo temp;
				FileDescriptor inPlaceFd = null;
				ResourceIOException createFailure;
				try {
					// The temp file lives in the target's directory so the later rename stays on
					// one filesystem.
					temp = transaction.createTempFile(dir, ".vstool-copy-", 0666);
					createFailure = null;
				} catch (ResourceIOException error) {
					createFailure = error;
					temp = null;
				}
				if (temp == null && targetStat == null) {
					throw new IOException("目标目录无法新建文件", createFailure);
				}
				if (temp == null) {
					// 目录里无法新建文件时，改为直接覆盖现有目标。
					try {
						inPlaceFd = transaction.open(target, WRITE_FLAGS, 0);
						verifyTarget(target, inPlaceFd, targetStat, backupSha256);
					} catch (Exception reuseFailure) {
						IOException combinedFailure = new IOException("目标目录无法新建文件，现有文件也无法复制覆盖", reuseFailure);
						combinedFailure.addSuppressed(createFailure);
						throw combinedFailure;
					}
				}
				OpenFileInfo backup = null;
				if (targetStat != null) {
					// The backup is taken before any write in either commit mode and is the only
					// source for a restore.
					backup = transaction.createTempFile(privateDir, ".backup-", 0600);
					FileDescriptor backupFd = backup.descriptor;
					Os.fchmod(backupFd, 0600);
					copyContents(targetFd, backupFd, targetStat.st_size, true);
					verifyCopy(backup, targetStat.st_size, backupSha256);
					verifyTarget(target, targetFd, targetStat, backupSha256);
				}
				if (temp != null) {
					// The snapshot is checked again right before it feeds the temp file.
					verifyCopy(sourceSnapshot, initialStat.st_size, sourceSha256);
					copyContents(privCopy, temp.descriptor, initialStat.st_size, true);
					if (!sha256Hex(temp.descriptor, initialStat.st_size).equals(sourceSha256)) {
						throw new IOException("复制临时文件校验失败，未覆盖");
					}
					// Owner, mode and label are set before fsync and rename, so the target appears
					// with its final metadata.
					applyOwnership(temp, targetStat, directory);
					Os.fsync(temp.descriptor);
					verifySource(source, sourceFd, initialStat, sourceSha256);
					verifyDirectoryUnchanged(dir, directory);
					if (targetStat != null) {
						verifyTarget(target, targetFd, targetStat, backupSha256);
					} else {
						checkNotExists(target);
					}
					verifyPathUnchanged(temp.path, temp.descriptor, temp.stat);
					checkCancellation();
					try {
						Os.rename(temp.path.getAbsolutePath(), target.getAbsolutePath());
					} catch (Exception commitFailure) {
						// With no existing target there is nothing to overwrite in place, so a
						// failed rename ends the copy.
						if (targetStat == null) {
							throw new IOException("目标目录无法提交新文件", commitFailure);
						}
						try {
							verifyDirectoryUnchanged(dir, directory);
							verifyTarget(target, targetFd, targetStat, backupSha256);
						} catch (Exception restoreFailure) {
							throw buildRestoreFailure(backup, targetStat.st_size, backupSha256, commitFailure, restoreFailure);
						}
						verifySource(source, sourceFd, initialStat, sourceSha256);
						verifyCopy(sourceSnapshot, initialStat.st_size, sourceSha256);
						removeIfUnchanged(temp.path, temp.stat);
						// rename 失败后改为直接覆盖现有目标。
						try {
							inPlaceFd = transaction.open(target, WRITE_FLAGS, 0);
							verifyTarget(target, inPlaceFd, targetStat, backupSha256);
							// Clearing temp sends control past the rename branch into the in-place
							// section below.
							temp = null;
						} catch (Exception error) {
							IOException combinedFailure = new IOException("目标目录无法提交文件，现有文件也无法复制覆盖", error);
							combinedFailure.addSuppressed(commitFailure);
							throw combinedFailure;
						}
					}
					if (temp != null) {
						try {
							// After the rename, the target path must name the temp file's inode.
							verifyPathUnchanged(target, temp.descriptor, temp.stat);
							verifyDirectoryUnchanged(dir, directory);
							if (Os.fstat(temp.descriptor).st_size != initialStat.st_size || !sha256Hex(temp.descriptor, initialStat.st_size).equals(sourceSha256)) {
								throw new IOException("复制结果校验失败");
							}
							verifySource(source, sourceFd, initialStat, sourceSha256);
							verifyPathUnchanged(target, temp.descriptor, temp.stat);
						} catch (Exception verifyFailure) {
							// The restore path switches off cancellation and timeout checks so
							// that an interrupt or the 30-second deadline can't abort the restore
							// halfway. The finally block switches them back on.
							checksDisabled = true;
							try {
								verifyDirectoryUnchanged(dir, directory);
								verifyPathUnchanged(target, temp.descriptor, temp.stat);
								if (targetStat == null) {
									// When the target is new, the file just created is removed,
									// and the path must then be absent.
									removeIfUnchanged(target, temp.stat);
									checkNotExists(target);
								} else {
									// 用私有备份生成恢复副本，再 rename 回目标路径。
									verifyCopy(backup, targetStat.st_size, backupSha256);
									// The backup goes into a new file that is renamed over the
									// target, rather than rewriting the inode just committed.
									OpenFileInfo restoreCopy = transaction.createTempFile(dir, ".vstool-copy-restore-", 0666);
									StructStat restoreStat = restoreCopy.stat;
									FileDescriptor restoreFd = restoreCopy.descriptor;
									// cancelOnInterrupt is false here because the
									// restore must run to the end even on an interrupted thread.
									copyContents(backup.descriptor, restoreFd, targetStat.st_size, false);
									if (!sha256Hex(restoreFd, targetStat.st_size).equals(backupSha256)) {
										throw new IOException("恢复副本校验失败");
									}
									applyOwnership(restoreCopy, targetStat, directory);
									Os.fsync(restoreFd);
									verifyDirectoryUnchanged(dir, directory);
									verifyPathUnchanged(target, temp.descriptor, temp.stat);
									verifyPathUnchanged(restoreCopy.path, restoreFd, restoreStat);
									Os.rename(restoreCopy.path.getAbsolutePath(), target.getAbsolutePath());
									verifyPathUnchanged(target, restoreFd, restoreStat);
									if (Os.fstat(restoreFd).st_size != targetStat.st_size || !sha256Hex(restoreFd, targetStat.st_size).equals(backupSha256)) {
										throw new IOException("恢复结果校验失败");
									}
								}
							} catch (Exception restoreFailure) {
								if (backup != null) {
									throw buildRestoreFailure(backup, targetStat.st_size, backupSha256, verifyFailure, restoreFailure);
								}
								IOException combinedFailure = new IOException("复制失败，新增文件清理未确认；保留路径 " + target.getAbsolutePath(), verifyFailure);
								combinedFailure.addSuppressed(restoreFailure);
								throw combinedFailure;
							} finally {
								checksDisabled = false;
							}
							// Reached only when the restore completed, so the copy still fails but
							// the old target is back.
							throw new IOException("文件复制失败，原目标已恢复并校验", verifyFailure);
						}
						return "COPY_WRITTEN";
					}
				}
				// The in-place section runs with inPlaceFd opened either in the create-failure
				// branch or after the failed rename, and the target still holds its original bytes
				// here.
				verifySource(source, sourceFd, initialStat, sourceSha256);
				verifyCopy(sourceSnapshot, initialStat.st_size, sourceSha256);
				verifyDirectoryUnchanged(dir, directory);
				verifyTarget(target, inPlaceFd, targetStat, backupSha256);
				try {
					copyContents(privCopy, inPlaceFd, initialStat.st_size, true);
					// Only the inode is compared after writing, since the size may differ from the
					// original.
					verifyPathUnchanged(target, inPlaceFd, targetStat);
					verifyDirectoryUnchanged(dir, directory);
					if (Os.fstat(inPlaceFd).st_size != initialStat.st_size || !sha256Hex(inPlaceFd, initialStat.st_size).equals(sourceSha256)) {
						throw new IOException("复制结果校验失败");
					}
					verifySource(source, sourceFd, initialStat, sourceSha256);
					verifyPathUnchanged(target, inPlaceFd, targetStat);
				} catch (Exception copyFailure) {
					checksDisabled = true;
					try {
						verifyDirectoryUnchanged(dir, directory);
						verifyPathUnchanged(target, inPlaceFd, targetStat);
						// A backup exists here because in-place overwrite only happens when a
						// target existed.
						verifyCopy(backup, targetStat.st_size, backupSha256);
						// copyContents truncates to the original size, so a longer new content is
						// cut back exactly.
						copyContents(backup.descriptor, inPlaceFd, targetStat.st_size, false);
						// Unlike the earlier checks, this one also requires the original length
						// again.
						verifyUnchanged(target, inPlaceFd, targetStat);
						if (!sha256Hex(inPlaceFd, targetStat.st_size).equals(backupSha256)) {
							throw new IOException("恢复结果校验失败");
						}
					} catch (Exception restoreFailure) {
						throw buildRestoreFailure(backup, targetStat.st_size, backupSha256, copyFailure, restoreFailure);
					} finally {
						checksDisabled = false;
					}
					throw new IOException("文件复制失败，原文件和长度已恢复并校验", copyFailure);
				}
				return "COPY_WRITTEN";
			} catch (Exception error) {
				failure = error;
				throw error;
			} finally {
				try {
					transaction.finish(failure);
				} finally {
					deadline = 0;
					checksDisabled = false;
				}
			}
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	public static void restoreSecurityContext(File file) throws IOException, InterruptedException {
		// restorecon's stderr is merged into stdout, and the process gets 10 seconds before it is
		// killed.
		Process process = new ProcessBuilder("/system/bin/restorecon", "-F", file.getAbsolutePath()).redirectErrorStream(true).start();
		if (!process.waitFor(10, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new IOException("应用文件安全上下文恢复超时");
		}
		if (process.exitValue() != 0) {
			throw new IOException("无法恢复应用文件安全上下文");
		}
	}

	public static IOException buildRestoreFailure(OpenFileInfo backup, long length, String sha256, Exception copyFailure, Exception restoreFailure) {
		// 标记备份保留，不随事务清理。
		backup.detached = true;
		// The message carries the backup path, original length and hash, so the file can be
		// recovered by hand.
		IOException failure = new IOException(MessageBuilder.build(new StringBuilder("文件复制失败，自动恢复未确认；原文件备份保留在 ").append(backup.path.getAbsolutePath()).append("，原长度 ").append(length), "，SHA-256 ", sha256), copyFailure);
		failure.addSuppressed(restoreFailure);
		return failure;
	}

	// 按设备号和 inode 判断是否为同一文件。
	public static boolean isSameFile(StructStat a, StructStat b) {
		// Size and content are ignored; callers compare st_size separately where it matters.
		return a.st_dev == b.st_dev && a.st_ino == b.st_ino;
	}

	public static void verifySource(File source, FileDescriptor sourceFd, StructStat before, String sourceSha256) throws ErrnoException, IOException, InterruptedException, NoSuchAlgorithmException {
		// Hashing between two path checks ties the hash to the same unchanged inode.
		verifyUnchanged(source, sourceFd, before);
		if (!sha256Hex(sourceFd, before.st_size).equals(sourceSha256)) {
			throw new IOException("来源文件已变化，停止复制");
		}
		verifyUnchanged(source, sourceFd, before);
	}

	public static void verifyUnchanged(File path, FileDescriptor descriptor, StructStat before) throws ErrnoException, IOException, InterruptedException {
		StructStat current = statVerified(path, descriptor, false);
		if (!isSameFile(current, before) || current.st_size != before.st_size) {
			throw new IOException("文件路径或长度已变化，停止复制");
		}
	}

	/**
	 * Same pattern as verifySource, used for the existing target against its backup hash.
	 */
	public static void verifyTarget(File target, FileDescriptor descriptor, StructStat before, String expectedSha256) throws ErrnoException, IOException, InterruptedException, NoSuchAlgorithmException {
		verifyUnchanged(target, descriptor, before);
		if (!sha256Hex(descriptor, before.st_size).equals(expectedSha256)) {
			throw new IOException("当前文件正在变化，停止复制");
		}
		verifyUnchanged(target, descriptor, before);
	}

	// 不声明受检异常地重新抛出。
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the checked throwable passes unchecked; the RuntimeException
		// return type lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
