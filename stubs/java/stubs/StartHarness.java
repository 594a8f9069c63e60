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
        System.out.println("== " + (device.dialog() != null ? "dialog on " : "") + device.top().getClass().getSimpleName());
        System.out.println(device.text());
        for (android.content.Intent intent : device.outside) System.out.println("[started outside the app] " + intent);
        device.outside.clear();
    }
}
