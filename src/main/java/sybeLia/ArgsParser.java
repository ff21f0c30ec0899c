package sybeLia;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Command-line arguments given as "--name value" pairs. An argument added without a default is
 * required, unless a value was set beforehand with setValue; later command-line values replace
 * defaults and preset values.
 */
public class ArgsParser {

    private final Map<String, String> helps = new LinkedHashMap<>();
    private final Map<String, String> values = new HashMap<>();
    private String errInfo = "";

    public void addArgs(String name, String help) {
        helps.put(name, help);
    }

    public void addArgs(String name, String help, String defaultValue) {
        helps.put(name, help + " [default: " + defaultValue + "]");
        values.put(name, defaultValue);
    }

    public void setValue(String name, String value) {
        values.put(name, value);
    }

    public String getValue(String name) {
        return values.get(name);
    }

    /**
     * Returns false, with the reason in getErrInfo, on an unknown name, a name without a value or
     * a required argument that has no value.
     */
    public boolean parseArgs(String[] args) {
        for (int i = 0; i < args.length; i += 2) {
            if (!helps.containsKey(args[i])) {
                errInfo = "Unknown argument: " + args[i];
                return false;
            }
            if (i + 1 >= args.length) {
                errInfo = "No value given for " + args[i];
                return false;
            }
            values.put(args[i], args[i + 1]);
        }
        for (String name : helps.keySet()) {
            if (values.get(name) == null) {
                errInfo = "Missing required argument: " + name;
                return false;
            }
        }
        return true;
    }

    public String getErrInfo() {
        return errInfo;
    }

    public String getHelpinfo() {
        StringBuilder sb = new StringBuilder("Arguments:");
        for (Map.Entry<String, String> e : helps.entrySet()) {
            sb.append("\n  ").append(e.getKey()).append("\t").append(e.getValue());
        }
        return sb.toString();
    }
}
