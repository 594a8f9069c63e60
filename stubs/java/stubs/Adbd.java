package stubs;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateEntry;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsServerProtocol;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCrypto;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import app.saf.PairingAuth;
import com.Evdenia.PairingService;

/**
 * Stand-in for the phone's adbd with wireless debugging on, and for its mDNS announcements. On
 * 127.0.0.1 it serves a pairing port while its pairing window is open (TLS 1.3, SPAKE2 in the
 * server's role keyed with its code and the exported keying material, the sealed PeerInfo
 * exchange; a wrong code leaves the window open) and a connect port (ADB protocol: CNXN, STLS, TLS
 * that takes only a client key that paired, CNXN, shell: streams). Both services are announced
 * (_adb-tls-pairing._tcp, _adb-tls-connect._tcp, host 127.0.0.1) to the discovery and resolve
 * listeners the app leaves with Robolectric's ShadowNsdManager. Running Shizuku's start script
 * starts the Shizuku stand-in as shell (uid 2000), if the manager that writes that script is
 * installed. Step words: adbd start CODE [PAIRING_PORT CONNECT_PORT] | adbd stop.
 */
public final class Adbd {
    static final String START = "sh /storage/emulated/0/Android/data/moe.shizuku.privileged.api/start.sh";
    public static Adbd current;
    /** RSA moduli of the keys that paired (adbd's adb_keys), kept across restarts. */
    static final Set<BigInteger> keys = ConcurrentHashMap.newKeySet();

    final byte[] code;
    public final ServerSocket pairing, connect;
    final KeyPair key;
    final byte[] certificate;
    final Set<Object> told = Collections.newSetFromMap(new IdentityHashMap<>());
    volatile boolean running = true;

    Adbd(String code, int pairingPort, int connectPort) throws Exception {
        pairing = new ServerSocket(pairingPort, 5, InetAddress.getLoopbackAddress());
        connect = new ServerSocket(connectPort, 5, InetAddress.getLoopbackAddress());
        this.code = code.getBytes(StandardCharsets.US_ASCII);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
        X500Name name = new X500Name("CN=adbd");
        certificate = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(0), new Date(4102444800000L), name, key.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())).getEncoded();
        thread(this::announce);
        thread(() -> serve(pairing, true));
        thread(() -> serve(connect, false));
    }

    /** Wireless debugging is turned on with the pairing window showing code. */
    public static synchronized void start(String code) throws Exception {
        start(code, 0, 0);
    }

    /** The same on those ports of 127.0.0.1 (0: a random one). */
    static synchronized void start(String code, int pairingPort, int connectPort) throws Exception {
        stop();
        current = new Adbd(code, pairingPort, connectPort);
    }

    public static synchronized void stop() throws IOException {
        if (current == null) return;
        current.running = false;
        current.pairing.close();
        current.connect.close();
        current = null;
    }

    /** A harness step: start CODE [PAIRING_PORT CONNECT_PORT] (prints the ports as the phone's screens show them) | stop. */
    public static void step(String words) throws Exception {
        String[] args = words.split(" +");
        boolean ports = args.length == 4;
        if (args[0].equals("start") && (args.length == 2 || ports)) {
            start(args[1], ports ? Integer.parseInt(args[2]) : 0, ports ? Integer.parseInt(args[3]) : 0);
            System.out.println("[wireless debugging] pairing window: WLAN 配对码 " + args[1] + " · IP 地址和端口 127.0.0.1:"
                    + current.pairing.getLocalPort() + " | wireless debugging page: IP 地址和端口 127.0.0.1:" + current.connect.getLocalPort());
        } else if (words.equals("stop")) stop();
        else throw new IllegalArgumentException("unknown adbd step: " + words);
    }

    static void thread(Runnable body) {
        Thread thread = new Thread(body, "adbd");
        thread.setDaemon(true);
        thread.start();
    }

    /** mDNS: answers the app's discovery and resolve listeners for both services. */
    void announce() {
        ShadowNsdManager nsd = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(NsdManager.class));
        while (running) {
            try {
                for (ServerSocket socket : new ServerSocket[]{pairing, connect}) {
                    if (socket.isClosed()) continue;
                    NsdServiceInfo info = new NsdServiceInfo();
                    info.setServiceName("adb-robolectric-" + socket.getLocalPort());
                    info.setServiceType(socket == pairing ? "_adb-tls-pairing._tcp." : "_adb-tls-connect._tcp.");
                    for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(info.getServiceType())) {
                        // Each listener is told at most once per Adbd, and onServiceLost is never
                        // called, even after a port closes. Android's NSD does report services
                        // that go away.
                        if (told.add(listener)) listener.onServiceFound(info);
                    }
                    for (NsdManager.ResolveListener listener : nsd.getResolveListeners(info)) {
                        if (!told.add(listener)) continue;
                        NsdServiceInfo resolved = new NsdServiceInfo();
                        resolved.setServiceName(info.getServiceName());
                        resolved.setServiceType(info.getServiceType());
                        resolved.setHost(socket.getInetAddress());
                        resolved.setPort(socket.getLocalPort());
                        listener.onServiceResolved(resolved);
                    }
                }
            } catch (RuntimeException e) {
                // The app changed its listeners meanwhile: the next round sees them.
            }
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
    }

    void serve(ServerSocket server, boolean pair) {
        while (running && !server.isClosed()) {
            // Clients are served one at a time on this thread, so a second connection waits until
            // the first ends; adbd serves connections concurrently.
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(30_000);
                if (pair) pair(socket);
                else session(socket);
            } catch (Exception e) {
                // That client is gone; the port takes the next one.
            }
        }
    }

    /** The TLS 1.3 server side; with clientKey, only a client certificate whose key paired is taken. */
    TlsServerProtocol tls(Socket socket, byte[][] exported, boolean clientKey) throws IOException {
        JcaTlsCrypto crypto = new JcaTlsCryptoProvider().setProvider(new BouncyCastleProvider()).create(new SecureRandom());
        TlsServerProtocol tls = new TlsServerProtocol(socket.getInputStream(), socket.getOutputStream());
        tls.accept(new DefaultTlsServer(crypto) {
            @Override
            protected ProtocolVersion[] getSupportedVersions() {
                return ProtocolVersion.TLSv13.only();
            }

            @Override
            public TlsCredentials getCredentials() throws IOException {
                return new JcaDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), crypto, key.getPrivate(), new Certificate(
                        TlsUtils.EMPTY_BYTES, new CertificateEntry[]{new CertificateEntry(crypto.createCertificate(certificate), null)}),
                        SignatureAndHashAlgorithm.rsa_pss_rsae_sha256);
            }

            @Override
            public CertificateRequest getCertificateRequest() throws IOException {
                return clientKey ? new CertificateRequest(TlsUtils.EMPTY_BYTES, TlsUtils.getDefaultSupportedSignatureAlgorithms(context), null, null) : null;
            }

            @Override
            public void notifyClientCertificate(Certificate chain) throws IOException {
                try {
                    if (!keys.contains(((RSAPublicKey) CertificateFactory.getInstance("X.509").generateCertificate(
                            new ByteArrayInputStream(chain.getCertificateAt(0).getEncoded())).getPublicKey()).getModulus())) throw new IOException();
                } catch (Exception e) {
                    throw new TlsFatalAlert(AlertDescription.certificate_unknown);
                }
            }

            @Override
            public void notifyHandshakeComplete() {
                if (exported != null) exported[0] = context.exportKeyingMaterial("adb-label\0", null, 64);
            }
        });
        return tls;
    }

    /** The pairing server: SPAKE2 as Bob (own mask N, unmasks with M, transcript in Alice's order). */
    void pair(Socket socket) throws Exception {
        byte[][] exported = new byte[1][];
        TlsServerProtocol tls = tls(socket, exported, false);
        DataInputStream in = new DataInputStream(tls.getInputStream());
        OutputStream out = tls.getOutputStream();
        byte[] password = Arrays.copyOf(code, code.length + 64);
        System.arraycopy(exported[0], 0, password, code.length, 64);
        byte[] hash = MessageDigest.getInstance("SHA-512").digest(password), random = new byte[64];
        new SecureRandom().nextBytes(random);
        BigInteger scalar = PairingAuth.passwordScalar(hash), secret = PairingAuth.le(random).mod(PairingAuth.L).shiftLeft(3);
        byte[] mine = PairingAuth.encode(PairingAuth.add(PairingAuth.mul(PairingAuth.B, secret), PairingAuth.mul(PairingAuth.N, scalar)));
        PairingService.packet(out, 0, mine);
        byte[] theirs = PairingService.packet(in, 0);
        BigInteger[] mask = PairingAuth.mul(PairingAuth.M, scalar);
        byte[] shared = PairingAuth.encode(PairingAuth.mul(PairingAuth.add(PairingAuth.point(theirs),
                new BigInteger[]{PairingAuth.P.subtract(mask[0]), mask[1]}), secret));
        byte[] aes = PairingAuth.hkdf(PairingAuth.transcript(PairingAuth.CLIENT, PairingAuth.SERVER, theirs, mine, shared, hash));
        byte[] guid = Arrays.copyOf(new byte[]{1}, 8192);
        System.arraycopy("adb-robolectric".getBytes(StandardCharsets.US_ASCII), 0, guid, 1, 15);
        PairingService.packet(out, 1, PairingAuth.gcm(Cipher.ENCRYPT_MODE, aes, 0, guid));
        // A wrong code: the record does not open (AEADBadTagException) and the window stays open.
        byte[] peer = PairingAuth.gcm(Cipher.DECRYPT_MODE, aes, 0, PairingService.packet(in, 1));
        if (peer[0] != 0) throw new IOException("not an RSA public key");
        String text = new String(peer, 1, 8191, StandardCharsets.US_ASCII);
        byte[] record = Base64.getDecoder().decode(text.substring(0, text.indexOf(' ')));
        // The paired key lives only in this static in-memory set. It outlasts Adbd.stop and start
        // but not the JVM, whereas adbd writes its keys to disk.
        keys.add(PairingAuth.le(Arrays.copyOfRange(record, 8, 8 + 256)));
        // Paired: the system closes its pairing dialog.
        pairing.close();
    }

    /** The connect port: CNXN, STLS, TLS, CNXN, then shell: streams. */
    void session(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        int[] head = new int[3];
        PairingService.message(in, head);
        if (head[0] != 0x4e584e43) return;
        PairingService.message(out, 0x534c5453, 0x01000000, 0, "");
        PairingService.message(in, head);
        if (head[0] != 0x534c5453) return;
        TlsServerProtocol tls = tls(socket, null, true);
        in = new DataInputStream(tls.getInputStream());
        out = tls.getOutputStream();
        PairingService.message(out, 0x4e584e43, 0x01000001, 1 << 20, "device::ro.product.name=robolectric;features=shell_v2\0");
        for (int id = 1; ; id++) {
            byte[] data = PairingService.message(in, head);
            // Messages other than OPEN, such as a client's WRTE or CLSE, are read and dropped;
            // adbd acts on each.
            if (head[0] != 0x4e45504f) continue;
            String service = new String(data, StandardCharsets.UTF_8).replace("\0", "");
            int peer = head[1];
            // Only the Shizuku start script is served; any other service is refused with CLSE.
            if (service.equals("shell:" + START)) {
                PairingService.message(out, 0x59414b4f, id, peer, "");
                String output;
                // No shell runs in this stub. The reply is a fixed line, and ShizukuServer starts
                // as uid 2000 only if the manager has a launch intent, where adbd would run the
                // script.
                if (RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(ShizukuServer.MANAGER) == null) {
                    output = "sh: can't open '" + START.substring(3) + "': No such file or directory\n";
                } else {
                    ShizukuServer.start(2000);
                    output = "info: shizuku_starter exit with 0\n";
                }
                PairingService.message(out, 0x45545257, id, peer, output);
                PairingService.message(in, head);
            }
            PairingService.message(out, 0x45534c43, id, peer, "");
        }
    }
}
