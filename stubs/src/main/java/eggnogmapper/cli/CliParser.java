// Stand-in for eggNOG-mapper (not served by any registry): parses the command line options the
// program passes (-m, -i, -o, --output_dir, --data_dir, --dmnd_db, --cpu, --evalue, --override).
package eggnogmapper.cli;

/**
 * Turns eggNOG-mapper command line arguments into CliArgs.
 */
public final class CliParser {

    private CliParser() {
    }

    public static CliArgs parse(String[] args) {
        CliArgs a = new CliArgs();
        for (int i = 0; i < args.length; i++) {
            String opt = args[i];
            if (opt.equals("--override")) {
                a.override = true;
                continue;
            }
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("Missing value for " + opt);
            }
            String v = args[++i];
            // Each option must be spelled in full with its value as the next argument, whereas
            // eggNOG-mapper's argparse parser also takes forms such as --cpu=4 and unambiguous
            // prefixes of long options.
            switch (opt) {
                case "-m":
                    a.mode = v;
                    break;
                case "-i":
                    a.input = v;
                    break;
                case "-o":
                    a.outputPrefix = v;
                    break;
                case "--output_dir":
                    a.outputDir = v;
                    break;
                case "--data_dir":
                    a.dataDir = v;
                    break;
                case "--dmnd_db":
                    a.dmndDb = v;
                    break;
                case "--cpu":
                    a.cpu = Integer.parseInt(v);
                    break;
                case "--evalue":
                    a.evalue = Double.parseDouble(v);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown option " + opt);
            }
        }
        if (a.input == null || a.outputPrefix == null) {
            throw new IllegalArgumentException("-i and -o are required");
        }
        if (!"diamond".equals(a.mode)) {
            throw new IllegalArgumentException("Only -m diamond is supported");
        }
        return a;
    }
}
