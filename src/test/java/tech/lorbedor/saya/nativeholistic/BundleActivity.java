package tech.lorbedor.saya.nativeholistic;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * An activity whose assets, and its application context's, can come from another APK: the test
 * app's, with models.bundle replaced.
 */
public class BundleActivity extends Activity {
    static AssetManager assets;

    @Override
    public AssetManager getAssets() {
        return assets != null ? assets : super.getAssets();
    }

    @Override
    public Context getApplicationContext() {
        return assets != null ? this : super.getApplicationContext();
    }

    /** Serves this models.bundle from now on; null goes back to the test app's. */
    static void useBundle(byte[] bundle) throws Exception {
        forgetBundleIndex();
        if (bundle == null) {
            assets = null;
            return;
        }
        File apk = File.createTempFile("bundle", ".apk");
        apk.deleteOnExit();
        try (ZipFile base = new ZipFile("target/test-assets.apk");
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            for (ZipEntry entry : Collections.list(base.entries())) {
                if (!entry.getName().startsWith("assets/")) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    base.getInputStream(entry).transferTo(out);
                }
            }
            // Stored, as aapt -0 stores it, so that openFd works.
            ZipEntry entry = new ZipEntry("assets/" + ModelCrypto.BUNDLE);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(bundle.length);
            CRC32 crc = new CRC32();
            crc.update(bundle);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(bundle);
        }
        AssetManager manager = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(manager, apk.getPath());
        assets = manager;
    }

    /** ModelCrypto keeps the first index it reads; a test with another bundle drops it. */
    private static void forgetBundleIndex() throws ReflectiveOperationException {
        Field index = ModelCrypto.class.getDeclaredField("index");
        index.setAccessible(true);
        index.set(null, null);
    }
}
