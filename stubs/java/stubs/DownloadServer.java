package stubs;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

/**
 * Stands in for the download site of the Shizuku manager APK: an HTTP server on 127.0.0.1 that
 * serves a placeholder file it makes, at the pace of a slow link, and the app's `wireless` setting
 * download_url pointed at it (as the person's network and the site would be).
 */
public final class DownloadServer {
    private static HttpServer server;
    /** The file being served. */
    public static File file;

    public static synchronized void start(Context app) throws IOException {
        stop();
        file = File.createTempFile("shizuku", ".apk");
        file.deleteOnExit();
        byte[] data = new byte[160 * 1024];
        new Random().nextBytes(data);
        Files.write(file.toPath(), data);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/shizuku.apk", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = 0; at < data.length; at += 8192) {
                    out.write(data, at, Math.min(8192, data.length - at));
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        app.getSharedPreferences("wireless", Context.MODE_PRIVATE).edit().putString("download_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/shizuku.apk").commit();
    }

    /** The site goes away; the setting still names it. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }
}
