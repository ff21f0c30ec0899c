/*
 * Exposes methods to page scripts through @JsAccessible, and stores a login token across runs.
 * setToken writes a one-entry HashMap, serialized to data.ser in the TBtools user home, and
 * getToken reads it back. Every bridge instance points at that same file.
 */
package brasalor.bioWeb.AiChat;

import brasalor.GUIexcutors.TBtools;

import com.teamdev.jxbrowser.js.JsAccessible;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import sybeLia.BoardUtils;

public final class JsBridge {

    File dataSer;

    public JsBridge() {
        try {
            // The file path is fixed at construction; an IOException from USERHOME() is only
            // logged.
            this.dataSer = new File(TBtools.USERHOME(), "data.ser");
        } catch (IOException ex) {
            Logger.getLogger(JsBridge.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @JsAccessible
    public void setToken(String token) {
        // 存储数据
        HashMap<String, String> map = new HashMap<>();
        map.put("token", token);
        // Each call overwrites the whole file, so only the latest token is kept; write errors are
        // printed, not passed back to the page.
        try (FileOutputStream fileOut = new FileOutputStream(this.dataSer);
                ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
            out.writeObject(map);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @JsAccessible
    public void fecthPlugin(String link) {
    }

    @JsAccessible
    public String pushMacCode() {
        // Hands the page the board ID from BoardUtils.
        return BoardUtils.getBoardID();
    }

    @JsAccessible
    public void fetchLicense(String jsonStr) {
    }

    @JsAccessible
    public String getToken() {
        // A missing file gives "" rather than null; a file without a "token" key gives null from
        // Map.get.
        if (!this.dataSer.exists()) {
            return "";
        }
        System.err.println("get Token dataSer:" + this.dataSer.getAbsolutePath());
        try (FileInputStream fileIn = new FileInputStream(this.dataSer);
                ObjectInputStream in = new ObjectInputStream(fileIn)) {
            Map<String, String> loadedMap = (Map<String, String>) in.readObject();
            return loadedMap.get("token");

        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return "";
        }

    }

}
