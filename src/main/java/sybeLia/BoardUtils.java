package sybeLia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

public class BoardUtils {

    /**
     * An identifier of this machine: the main board serial number (wmic on Windows,
     * /sys/class/dmi elsewhere), else the system's machine id; "" when none can be read.
     */
    public static String getBoardID() {
        try {
            if (SystemCommander.getOsType() == SystemCommander.OsType.Windows) {
                String[] lines = CommandExecutor.excuCommandWithPipe(new ArrayList<>(Arrays.asList(
                        "wmic", "baseboard", "get", "serialnumber"))).getStdout().trim().split("\\s+");
                return lines[lines.length - 1];
            }
            for (String name : new String[]{"/sys/class/dmi/id/board_serial", "/etc/machine-id"}) {
                Path p = Paths.get(name);
                if (Files.isReadable(p)) {
                    return Files.readString(p).trim();
                }
            }
        } catch (IOException | InterruptedException ex) {
            System.err.println("Cannot read board id: " + ex);
        }
        return "";
    }
}
