/*
 * getInfo writes one tab-separated "key, value" line per fact to the given file, replacing its
 * contents. The machine code and host name come from LicenseVerifier; the rest comes from system
 * properties, Runtime, the platform OS bean and the network interfaces. Try-with-resources closes
 * the writer even when a step throws.
 */
package Plugin;

import CalraBex.rsalicenser.LicenseVerifier;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HexFormat;

/**
 * Writes the identity of this computer to a text file the user can send to support: machine code,
 * host name, system, Java, processors, memory and network hardware addresses.
 */
public class HardwareInfo {

    public static void getInfo(File out) throws IOException, InterruptedException {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(out))) {
            bw.write("MachineCode\t" + LicenseVerifier.getMachineCode());
            bw.newLine();
            bw.write("HostName\t" + LicenseVerifier.getHostName());
            bw.newLine();
            bw.write("User\t" + System.getProperty("user.name"));
            bw.newLine();
            bw.write("OS\t" + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
            bw.newLine();
            bw.write("Java\t" + System.getProperty("java.version") + " " + System.getProperty("java.vendor") + " " + System.getProperty("java.home"));
            bw.newLine();
            bw.write("Processors\t" + Runtime.getRuntime().availableProcessors());
            bw.newLine();
            // The cast to the com.sun.management interface is what makes the physical memory size
            // available.
            com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            // Integer division twice by 1024 gives whole megabytes, e.g. 17179869184 bytes gives
            // 16384.
            bw.write("PhysicalMemoryMB\t" + os.getTotalPhysicalMemorySize() / 1024 / 1024);
            bw.newLine();
            bw.write("MaxHeapMB\t" + Runtime.getRuntime().maxMemory() / 1024 / 1024);
            bw.newLine();
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Interfaces that report no hardware address are skipped.
                if (mac == null || mac.length == 0) {
                    continue;
                }
                // Bytes 0x0A, 0x1B would be written as "0A-1B".
                bw.write("MAC\t" + ni.getName() + "\t" + HexFormat.ofDelimiter("-").withUpperCase().formatHex(mac));
                bw.newLine();
            }
        }
    }
}
