package CalraBex.rsalicenser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

/**
 * Plugin licence check. A licence is a signed JSON text; checking the signature needs the
 * vendor's public key, which is not part of this source tree. So no licence can be verified here:
 * verifyLicense always refuses. The machine code and host name are read from this machine.
 */
public class LicenseVerifier {

    public static void verifyLicense(String licenceJson, String pluginId) throws GeneralSecurityException {
        throw new GeneralSecurityException("Licence for plugin [" + pluginId
                + "] refused: the vendor's verification key is not available, so its signature cannot be checked.");
    }

    /**
     * Hex SHA-256 (first 32 characters, upper case) of the sorted hardware addresses of the network
     * interfaces, the system machine id when there is one, the OS name and the architecture.
     */
    public static String getMachineCode() {
        StringBuilder identity = new StringBuilder();
        List<String> macs = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac != null && mac.length > 0 && !ni.isLoopback()) {
                    macs.add(HexFormat.of().withUpperCase().formatHex(mac));
                }
            }
        } catch (IOException ex) {
            // no interface list: the other parts still identify the machine
        }
        Collections.sort(macs);
        identity.append(String.join(",", macs));
        for (String idFile : new String[]{"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
            try {
                identity.append('|').append(new String(Files.readAllBytes(Paths.get(idFile)), StandardCharsets.UTF_8).trim());
                break;
            } catch (IOException ex) {
                // try the next place
            }
        }
        identity.append('|').append(System.getProperty("os.name")).append('|').append(System.getProperty("os.arch"));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(identity.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().withUpperCase().formatHex(digest, 0, 16);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException ex) {
            String name = System.getenv("COMPUTERNAME");
            return name != null ? name : System.getenv("HOSTNAME");
        }
    }
}
