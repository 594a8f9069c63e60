/*
 * Computes the client side of the pairing key agreement. The constructor hashes the password,
 * picks a random secret and builds the outgoing message msg. key then combines the server's
 * message with that same secret and password scalar, hashes a transcript, and derives the 16-byte
 * AES key. Curve arithmetic is plain BigInteger work mod P through point, encode, add and mul.
 * Because hash, secret and scalar are per-instance, key must be called on the object that produced
 * msg.
 */
package app.saf;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The wireless-debugging pairing's key agreement in the client's (Alice's) role: SPAKE2 over
 * edwards25519 as BoringSSL's SPAKE2 does it (names "adb pair client\0"/"adb pair server\0"), then
 * HKDF-SHA256 to the AES-128-GCM key that seals the PeerInfo records. Points are affine (x, y)
 * BigInteger pairs; scalars are little-endian as on the wire.
 */
public final class PairingAuth {
    public static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    /** The order of the prime-order subgroup. */
    public static final BigInteger L = BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
    static final BigInteger D = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
    /**
     * P is 1 mod 4, so the shift equals (P - 1) / 4. The result squares to -1 mod P, which point
     * uses to repair a square root.
     */
    static final BigInteger SQRT_M1 = BigInteger.valueOf(2).modPow(P.shiftRight(2), P);
    public static final byte[] CLIENT = "adb pair client\0".getBytes(StandardCharsets.US_ASCII), SERVER = "adb pair server\0".getBytes(StandardCharsets.US_ASCII);
    /**
     * B decodes y = 4/5 mod P with the sign bit clear, so its x is even. These fields must stay
     * below P, D and SQRT_M1, because static fields initialise in textual order and point reads
     * them.
     */
    public static final BigInteger[] B = point(le(BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P), 32)), M = seed("M"), N = seed("N");

    public final byte[] hash, msg;
    public final BigInteger secret, scalar;

    /** password: the code's bytes followed by the TLS exported keying material. */
    public PairingAuth(byte[] password) throws GeneralSecurityException {
        hash = MessageDigest.getInstance("SHA-512").digest(password);
        scalar = passwordScalar(hash);
        byte[] random = new byte[64];
        new SecureRandom().nextBytes(random);
        // A multiple of the cofactor, so small-order parts of the peer's point drop out.
        secret = le(random).mod(L).shiftLeft(3);
        msg = encode(add(mul(B, secret), mul(M, scalar)));
    }

    /** The AES-128-GCM key from the server's message. */
    public byte[] key(byte[] theirs) throws GeneralSecurityException {
        BigInteger[] q = point(theirs), mask = mul(N, scalar);
        if (q == null) throw new GeneralSecurityException("SPAKE2 message is not a point");
        // Negating an Edwards point flips only x, so (P - x, y) is -mask. The shared point is
        // therefore secret * (q - scalar * N), which removes the peer's password mask.
        byte[] shared = encode(mul(add(q, new BigInteger[]{P.subtract(mask[0]), mask[1]}), secret));
        return hkdf(transcript(CLIENT, SERVER, msg, theirs, shared, hash));
    }

    /** BoringSSL's password scalar: the hash reduced mod L, plus multiples of L up to a multiple of 8. */
    public static BigInteger passwordScalar(byte[] hash) {
        // Because L is odd, adding L flips bit 0. Adding 2L keeps bit 0 and flips bit 1, and
        // adding 4L keeps bits 0 and 1 and flips bit 2. The result is still w mod L, but divisible
        // by 8.
        BigInteger w = le(hash).mod(L);
        for (int i = 0; i < 3; i++) if (w.testBit(i)) w = w.add(L.shiftLeft(i));
        return w;
    }

    /** BoringSSL's M and N: the first SHA-256 chain value from the seed that decodes to a point. */
    static BigInteger[] seed(String name) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] v = sha.digest(("edwards25519 point generation seed (" + name + ")").getBytes(StandardCharsets.US_ASCII));
            BigInteger[] point;
            while ((point = point(v)) == null) v = sha.digest(v);
            return point;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static BigInteger le(byte[] bytes) {
        byte[] big = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) big[i] = bytes[bytes.length - 1 - i];
        return new BigInteger(1, big);
    }

    public static byte[] le(BigInteger value, int size) {
        byte[] big = value.toByteArray(), out = new byte[size];
        // toByteArray is big-endian and may start with a zero sign byte. Copying from its end
        // gives little-endian and drops bytes past size, while unused high bytes stay zero. For
        // example, 300 with size 8 gives 2C 01 and six zeros.
        for (int i = 0; i < size && i < big.length; i++) out[i] = big[big.length - 1 - i];
        return out;
    }

    /** Decodes a point (y with the sign of x in the top bit); null when it is not on the curve. */
    public static BigInteger[] point(byte[] s) {
        BigInteger y = le(s).clearBit(255), yy = y.multiply(y);
        BigInteger xx = yy.subtract(BigInteger.ONE).multiply(D.multiply(yy).add(BigInteger.ONE).modInverse(P)).mod(P);
        // With P = 5 mod 8, raising to (P + 3) / 8 yields a root of xx or of -xx. Multiplying by
        // SQRT_M1 turns the second into a root of xx; if neither squares to xx, there is no point.
        BigInteger x = xx.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
        if (!x.multiply(x).subtract(xx).mod(P).equals(BigInteger.ZERO)) x = x.multiply(SQRT_M1).mod(P);
        if (!x.multiply(x).subtract(xx).mod(P).equals(BigInteger.ZERO)) return null;
        // s[31] < 0 reads the sign bit through the signed byte, and the root is negated when its
        // parity differs. s must hold at least 32 bytes.
        if (x.testBit(0) != (s[31] < 0)) x = P.subtract(x).mod(P);
        return new BigInteger[]{x, y};
    }

    public static byte[] encode(BigInteger[] point) {
        byte[] s = le(point[1], 32);
        if (point[0].testBit(0)) s[31] |= (byte) 0x80;
        return s;
    }

    /** The twisted Edwards sum (a = -1); complete, so it also doubles. */
    public static BigInteger[] add(BigInteger[] a, BigInteger[] b) {
        BigInteger t = D.multiply(a[0]).multiply(b[0]).multiply(a[1]).multiply(b[1]).mod(P);
        return new BigInteger[]{a[0].multiply(b[1]).add(a[1].multiply(b[0])).multiply(BigInteger.ONE.add(t).modInverse(P)).mod(P),
                a[1].multiply(b[1]).add(a[0].multiply(b[0])).multiply(BigInteger.ONE.subtract(t).modInverse(P)).mod(P)};
    }

    public static BigInteger[] mul(BigInteger[] a, BigInteger k) {
        BigInteger[] r = {BigInteger.ZERO, BigInteger.ONE};
        // Double-and-add from the top bit, starting at the identity (0, 1). For k = 5 (binary
        // 101), r goes a, 2a, 4a, 5a; k = 0 returns the identity.
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            r = add(r, r);
            if (k.testBit(i)) r = add(r, a);
        }
        return r;
    }

    /** SHA-512 over the parts, each after its length as eight little-endian bytes. */
    public static byte[] transcript(byte[]... parts) throws GeneralSecurityException {
        MessageDigest sha = MessageDigest.getInstance("SHA-512");
        for (byte[] part : parts) {
            sha.update(le(BigInteger.valueOf(part.length), 8));
            sha.update(part);
        }
        return sha.digest();
    }

    /** HKDF-SHA256 without salt, info "adb pairing_auth aes-128-gcm key", 16 bytes. */
    public static byte[] hkdf(byte[] material) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        // This HMAC, keyed with 32 zero bytes, is the extract step, and its output keys the next
        // one. The expand step below takes one block, HMAC(PRK, info || 0x01), and keeps its first
        // 16 of 32 bytes.
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        mac.init(new SecretKeySpec(mac.doFinal(material), "HmacSHA256"));
        mac.update("adb pairing_auth aes-128-gcm key".getBytes(StandardCharsets.US_ASCII));
        byte[] okm = mac.doFinal(new byte[]{1}), key = new byte[16];
        System.arraycopy(okm, 0, key, 0, 16);
        return key;
    }

    /** AES-128-GCM; the nonce is the message's sequence number in that direction, little-endian. */
    public static byte[] gcm(int mode, byte[] key, long sequence, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Sequence 1 gives a nonce of 01 followed by eleven zero bytes. The tag is 128 bits.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, le(BigInteger.valueOf(sequence), 12)));
        return cipher.doFinal(data);
    }
}
