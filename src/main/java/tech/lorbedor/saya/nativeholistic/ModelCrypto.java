/*
 * Reads AES-CTR encrypted models out of one packed asset and returns the plaintext. A lazily
 * built, cached index maps each eight-byte entry id to an offset and total length in the asset.
 * readDirect seeks to that offset, checks the block header, and streams the ciphertext through a
 * Cipher into a native-order direct buffer; readBytes copies that buffer into a heap array.
 * deletePlainCopies removes a directory tree under the no-backup files directory.
 */
package tech.lorbedor.saya.nativeholistic;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CTR decryption of models packed into a single asset bundle.
 * Returns the plaintext in a direct buffer.
 */
final class ModelCrypto {

    /** Bundle entry ids. */
    static final String FACE_LANDMARKER_TASK = "8805fd95";
    static final String FACE_GEOMETRY = "079be667";
    static final String HOLISTIC_TASK = "ca7886ed";

    /** Asset holding the encrypted models. */
    static final String BUNDLE = "models.bundle";

    /** Key halves, XORed together to form the AES key (placeholders). */
    private static final byte[] MK1 = new byte[32];
    private static final byte[] MK2 = new byte[32];

    /**
     * Built once by index() and shared by all callers; each value is {offset, total block length}.
     */
    private static Map<String, long[]> index;

    private ModelCrypto() {
    }

    /**
     * Header is 16 bytes: four magic characters, then little-endian version (must be 1) at byte 4
     * and entry count (1 to 1024) at byte 8.
     */
    private static synchronized Map<String, long[]> index(AssetManager am) throws IOException {
        if (index != null) {
            return index;
        }
        try (InputStream in = am.open(BUNDLE)) {
            byte[] head = readFully(in, 16, BUNDLE);
            if (head[0] != 'S' || head[1] != 'A' || head[2] != 'Y' || head[3] != 'P') {
                throw new IOException("not a model bundle");
            }
            ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            int version = h.getInt(4);
            int count = h.getInt(8);
            if (version != 1 || count <= 0 || count > 1024) {
                throw new IOException("bad model bundle header");
            }
            // Each entry is 24 bytes: an 8-byte ASCII id, then offset and length as little-endian
            // longs; for example, 3 entries need 72 bytes.
            ByteBuffer table = ByteBuffer.wrap(readFully(in, count * 24, BUNDLE))
                .order(ByteOrder.LITTLE_ENDIAN);
            Map<String, long[]> m = new HashMap<>();
            byte[] name = new byte[8];
            for (int i = 0; i < count; i++) {
                table.get(name);
                m.put(new String(name, StandardCharsets.US_ASCII),
                    new long[] {table.getLong(), table.getLong()});
            }
            index = m;
            return m;
        }
    }

    /**
     * openFd succeeds only for assets stored uncompressed and then reads the file directly; a
     * compressed asset throws FileNotFoundException, and the plain stream is used instead.
     */
    private static InputStream openAt(AssetManager am, long offset) throws IOException {
        InputStream in;
        try {
            in = am.openFd(BUNDLE).createInputStream();
        } catch (FileNotFoundException packed) {
            in = am.open(BUNDLE);
        }
        try {
            // skip may return 0 without reaching the end; reading one byte both advances and
            // detects a truncated asset.
            while (offset > 0) {
                long skipped = in.skip(offset);
                if (skipped <= 0) {
                    if (in.read() < 0) {
                        throw new IOException("model bundle truncated");
                    }
                    skipped = 1;
                }
                offset -= skipped;
            }
        } catch (IOException e) {
            in.close();
            throw e;
        }
        return in;
    }

    /**
     * read may return fewer bytes than asked, so this loops until length bytes arrive and fails on
     * end of stream.
     */
    private static byte[] readFully(InputStream in, int length, String entry)
        throws IOException {
        byte[] out = new byte[length];
        for (int at = 0; at < length; ) {
            int got = in.read(out, at, length - at);
            if (got <= 0) {
                throw new IOException(entry + " too short");
            }
            at += got;
        }
        return out;
    }

    /** Plaintext of a bundled model as a native-order direct buffer. */
    static ByteBuffer readDirect(AssetManager am, String fragment) throws IOException {
        // Block header is 32 bytes: four magic characters, format byte 1 at offset 4,
        // little-endian plaintext length at 8, and the 16-byte CTR IV at 16.
        long[] entry = index(am).get(fragment);
        if (entry == null) {
            throw new IOException("model " + fragment + " not in bundle");
        }
        try (InputStream in = openAt(am, entry[0])) {
            byte[] head = readFully(in, 32, fragment);
            if (head[0] != 'S' || head[1] != 'A' || head[2] != 'Y' || head[3] != 'M'
                || head[4] != 1) {
                throw new IOException("bad model block: " + fragment);
            }
            long length = ByteBuffer.wrap(head, 8, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
            // The index length must equal header plus ciphertext, and the length must fit one
            // buffer.
            if (length <= 0 || length > Integer.MAX_VALUE || 32 + length != entry[1]) {
                throw new IOException("bad model length: " + fragment);
            }
            byte[] key = new byte[32];
            for (int i = 0; i < 32; i++) {
                key[i] = (byte) (MK1[i] ^ MK2[i]);
            }
            Cipher cipher;
            try {
                cipher = Cipher.getInstance("AES/CTR/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(head, 16, 32)));
            } finally {
                // The assembled key is wiped once init has run, even if init throws.
                Arrays.fill(key, (byte) 0);
            }
            ByteBuffer out = ByteBuffer.allocateDirect((int) length).order(ByteOrder.nativeOrder());
            byte[] buffer = new byte[1024 * 1024];
            long left = length;
            while (left > 0) {
                // Decrypts in 1 MiB chunks; CTR without padding emits one output byte per input
                // byte, so out fills exactly.
                int want = (int) Math.min(buffer.length, left);
                int got = in.read(buffer, 0, want);
                if (got <= 0) {
                    throw new IOException("model block truncated: " + fragment);
                }
                cipher.update(ByteBuffer.wrap(buffer, 0, got), out);
                left -= got;
            }
            // Flushes the cipher with empty input; the position check then confirms exactly length
            // bytes were written.
            cipher.doFinal(ByteBuffer.wrap(buffer, 0, 0), out);
            if (out.position() != length) {
                throw new IOException("model block size mismatch: " + fragment);
            }
            ((Buffer) out).rewind();
            return out;
        } catch (GeneralSecurityException e) {
            throw new IOException("decrypt failed: " + fragment, e);
        }
    }

    /**
     * Copies the remaining plaintext from the freshly decrypted direct buffer into a heap array.
     */
    static byte[] readBytes(AssetManager am, String fragment) throws IOException {
        ByteBuffer buffer = readDirect(am, fragment);
        byte[] out = new byte[buffer.remaining()];
        buffer.get(out);
        return out;
    }

    /** Deletes the given plain-model directory under the no-backup files dir. */
    static void deletePlainCopies(Context context, String dirFragment) {
        // Resolves dirFragment relative to the app's no-backup files directory.
        File dir = new File(context.getNoBackupFilesDir(), dirFragment);
        deleteRecursively(dir);
    }

    /**
     * Deletes children first because a directory must be empty to delete; listFiles returns null
     * for plain files, which ends the recursion.
     */
    private static void deleteRecursively(File f) {
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteRecursively(k);
            }
        }
        f.delete();
    }
}
