/*
 * The host's part for the three apps: runs a class under Robolectric as the app whose manifest its
 * @Config names (src/apps/<app>/AndroidManifest.xml), with the resource package that aapt made for
 * that app (target/apps/<app>.apk).
 */
package cn.meldano.demo;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.ManifestFactory;
import org.robolectric.internal.ManifestIdentifier;

public class AppRunner extends RobolectricTestRunner {
    public static final String ELDER = "src/apps/elder/AndroidManifest.xml";
    public static final String STAFF = "src/apps/staff/AndroidManifest.xml";
    public static final String MANAGER = "src/apps/manager/AndroidManifest.xml";

    public AppRunner(Class<?> testClass) throws InitializationError { super(testClass); }

    @Override protected ManifestFactory getManifestFactory(Config config) {
        Path manifest = Paths.get(config.manifest()).toAbsolutePath();
        String app = manifest.getParent().getFileName().toString();
        Path apk = Paths.get("target", "apps", app + ".apk").toAbsolutePath();
        return c -> new ManifestIdentifier("cn.meldano." + app + ".demo", manifest, null, null,
                Collections.emptyList(), apk);
    }
}
