#!/bin/sh
# Stand-in for the device side of a phone: puts the programs that the app runs at the paths it
# names (/system/bin/sh and its tools, su, app_process, restorecon) and makes /data/local/tmp.
# Run as root (the build runs it before the tests). The app's child processes see
# PATH=/system/bin:/system/xbin, as on a phone.
set -e
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p /system/bin /system/xbin /data/local/tmp /data/local/stubs
for tool in grep sed mkdir chown chmod cp mv rm cat id ls touch ln stat sha256sum readlink realpath sleep; do
    ln -sf "$(command -v "$tool")" "/system/bin/$tool"
done
ln -sf /usr/bin/test /system/bin/test
ln -sf "/usr/bin/[" "/system/bin/["
# Replaced in one rename, so a program starting meanwhile still finds a shell.
install -m 755 "$here/bin/sh" /system/bin/.sh.new && mv -f /system/bin/.sh.new /system/bin/sh
install -m 755 "$here/bin/app_process" /system/bin/app_process
install -m 755 "$here/bin/restorecon" /system/bin/restorecon
# su is there unless a step of the run took it away (see bin/su).
[ -e /data/local/stubs/su.absent ] || install -m 755 "$here/bin/su" /system/xbin/su
