package stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The start: launches the app as the launcher does, then plays the person's steps read from the
 * file named by -Dsteps (one a line, # starts a comment):
 *   tap TEXT | type HINT = VALUE | back | wait [MS] | print | shot NAME
 *   come-back (from the other app) | allow-install (on the install-sources page) | download-server start|stop
 *   shizuku installed | shizuku start root|shell | shizuku stop | shizuku allow|deny (the Shizuku server)
 *   su allow|deny|absent (the root manager's answer, or no su) | reboot (the phone restarts: boot count + 1)
 *   game PACKAGE [USER] [no-folder] (installs a game; its first start made its data folder unless no-folder)
 *   pick PATH (the system folder picker: the person picks that folder) | grant|deny PERMISSION (the permission dialog)
 *   adbd start CODE [PAIRING_PORT CONNECT_PORT] | adbd stop (wireless debugging with that pairing code; prints its ports) | reply TEXT (in the notification's reply field)
 *   wifi on|off (the phone's Wi-Fi) | recreate (a configuration change remakes the top screen)
 * Everything printed is what the app's own views show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp-xxhdpi")
public final class StartHarness {
    @Test
    public void start() throws Exception {
        String steps = System.getProperty("steps");
        Device device = Device.launch();
        print(device);
        if (steps == null) return;
        for (String line : Files.readAllLines(new File(steps).toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String word = line.split(" ", 2)[0];
            String rest = line.length() > word.length() ? line.substring(word.length()).trim() : "";
            switch (word) {
                case "tap": device.tap(rest); break;
                case "type": {
                    String[] parts = rest.split("=", 2);
                    device.type(parts[0].trim(), parts[1].trim());
                    break;
                }
                case "back": device.back(); break;
                case "recreate": device.recreate(); break;
                case "su": device.su(rest); break;
                case "reboot": device.reboot(); break;
                case "game": {
                    String[] args = rest.split(" ");
                    Games.install(args[0], args.length > 1 && !args[1].equals("no-folder") ? Integer.parseInt(args[1]) : 0, !rest.endsWith("no-folder"));
                    break;
                }
                case "pick": device.pick(rest); break;
                case "grant": case "deny": device.permission(rest, word.equals("grant")); break;
                case "come-back": device.comeBack(); break;
                case "allow-install": device.allowInstalls(); break;
                case "shizuku": ShizukuServer.step(rest); break;
                case "adbd": Adbd.step(rest); break;
                case "reply": device.reply(rest); break;
                case "wifi": device.wifi(rest.equals("on")); break;
                case "download-server": if (rest.equals("stop")) DownloadServer.stop(); else DownloadServer.start(device.app); break;
                case "wait": device.settle(rest.isEmpty() ? 1000 : Long.parseLong(rest)); break;
                case "print": print(device); break;
                case "shot": {
                    File out = new File("target", rest.endsWith(".png") ? rest : rest + ".png");
                    device.shot(out.getPath());
                    System.out.println("saved " + out);
                    break;
                }
                default: throw new IllegalArgumentException("unknown step: " + line);
            }
        }
    }

    private static void print(Device device) {
        if (device.stack.isEmpty()) System.out.println("== the app is closed (home screen)");
        else {
            System.out.println("== " + (device.dialog() != null ? "dialog on " : "") + device.top().getClass().getSimpleName());
            System.out.println(device.text());
        }
        for (android.content.Intent intent : device.outside) System.out.println("[started outside the app] " + intent + (intent.getData() != null ? " " + intent.getData() : ""));
        device.outside.clear();
        if (org.robolectric.shadows.ShadowToast.shownToastCount() > 0) System.out.println("[toast] " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        org.robolectric.shadows.ShadowToast.reset();
    }
}
