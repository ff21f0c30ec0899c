// Stand-in for eggNOG-mapper (not served by any registry): the arguments of a DIAMOND-mode run.
package eggnogmapper.cli;

/**
 * The options of one run, as parsed by CliParser.
 */
public final class CliArgs {

    public String mode = "diamond";
    public String input;
    public String outputPrefix;
    public String outputDir = ".";
    public String dataDir;
    public String dmndDb;
    public int cpu = 1;
    public double evalue = 0.001;
    public boolean override;
}
