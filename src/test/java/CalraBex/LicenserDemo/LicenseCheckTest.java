package CalraBex.LicenserDemo;

import CalraBex.rsalicenser.LicenseVerifier;
import CalraBex.utils.JsonEncryptor;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A plugin licence stored for this machine, unexpired, is still refused: its signature cannot be
 * verified without the vendor's key. Offline (the account server's address does not resolve), the
 * local licence alone decides.
 */
class LicenseCheckTest {

    @TempDir
    static Path home;

    @Test
    void storedLicenceIsRefused() throws Exception {
        System.setProperty("user.home", home.toString());
        String pluginId = "demoPlugin";
        JsonObject data = new JsonObject();
        data.addProperty("userId", "u1");
        data.addProperty("expireTime", System.currentTimeMillis() + 86_400_000L);
        data.addProperty("machineCode", LicenseVerifier.getMachineCode());
        data.addProperty("pluginId", pluginId);
        JsonObject licence = new JsonObject();
        licence.addProperty("data", data.toString());
        licence.addProperty("signature", "c2lnbmF0dXJl");
        File licenceFile = LicenseUtils.getLicenseJsonFilePath(pluginId);
        assertTrue(licenceFile.toPath().startsWith(home));
        Files.write(licenceFile.toPath(), JsonEncryptor.compressAndEncrypt(licence.toString(), "ENCRYPTION_KEY_PLACEHOLDER"));

        assertFalse(LicenseUtils.checkLicenser(pluginId));
    }
}
