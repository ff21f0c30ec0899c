package org.qualetec.algorithms.thal;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Thermodynamic parameters for Primer3's thal algorithm.
 * 
 * 
 * Parses Primer3's parameter files at runtime and stores them in arrays
 * indexed by base (0-4, where index 4 marks an invalid position).
 */
public class ThermalParameters {
	// Stacking parameters
	public double[][][][] stackEntropies;   // 5x5x5x5 array
	/**
	 * In every 3D and 4D table, entropy -1.0 paired with enthalpy positive infinity marks a
	 * disallowed combination (any index 4), or an entry for which either file gave a non-finite
	 * value.
	 */
	public double[][][][] stackEnthalpies;  // 5x5x5x5 array

	// Mismatch stacking parameters
	public double[][][][] stackint2Entropies;
	public double[][][][] stackint2Enthalpies;

	// Dangling end parameters
	public double[][][] dangleEntropies3;
	public double[][][] dangleEnthalpies3;
	public double[][][] dangleEntropies5;
	public double[][][] dangleEnthalpies5;

	// Terminal mismatch parameters
	public double[][][][] tstackEntropies;
	public double[][][][] tstackEnthalpies;
	public double[][][][] tstack2Entropies;
	public double[][][][] tstack2Enthalpies;

	// Hairpin loop parameters [loop_size] for loops 0-29
	public double[] hairpinLoopEntropies;
	/**
	 * Indexed by loop size 0-29. These values are stored as parsed, so "inf" stays positive
	 * infinity here instead of becoming the -1.0 sentinel.
	 */
	public double[] hairpinLoopEnthalpies;

	// Interior loop parameters [loop_size] for loops 0-29
	public double[] interiorLoopEntropies;
	public double[] interiorLoopEnthalpies;

	// Bulge loop parameters [loop_size] for loops 0-29
	public double[] bulgeLoopEntropies;
	public double[] bulgeLoopEnthalpies;

	// Special loop parameters (loaded from tables)
	public List<Triloop> triloopEntropies;
	/**
	 * Entropy and enthalpy lists are filled separately. Position k in one matches position k in
	 * the other only if both files list the same sequences in the same order.
	 */
	public List<Triloop> triloopEnthalpies;
	public List<Tetraloop> tetraloopEntropies;
	public List<Tetraloop> tetraloopEnthalpies;

	// Raw parameter file contents
	private String dangleDh;
	private String dangleDs;
	private String loopsDh;
	private String loopsDs;
	private String stackDh;
	private String stackDs;
	private String stackmmDh;
	private String stackmmDs;
	private String tetraloopDh;
	private String tetraloopDs;
	private String triloopDh;
	private String triloopDs;
	private String tstackTmInfDs;
	private String tstackDh;
	private String tstack2Dh;
	private String tstack2Ds;

	/**
	 * Constructor.
	 */
	public ThermalParameters() {
		initializeArrays();
	}

	/**
	 * Constructor that loads parameters from a directory.
	 * 
	 * @param configDir directory containing parameter files
	 * @throws IOException if files cannot be read
	 */
	public ThermalParameters(String configDir) throws IOException {
		// Allocation must come first because the parsers write into the existing arrays and lists.
		this();
		loadFromDirectory(configDir);
	}

	/**
	 * Allocate all parameter arrays and lists.
	 */
	private void initializeArrays() {
		// Stack parameters: 5x5x5x5 arrays
		stackEntropies = new double[5][5][5][5];
		stackEnthalpies = new double[5][5][5][5];
		stackint2Entropies = new double[5][5][5][5];
		stackint2Enthalpies = new double[5][5][5][5];

		// Terminal mismatch parameters: 5x5x5x5 arrays
		tstackEntropies = new double[5][5][5][5];
		tstackEnthalpies = new double[5][5][5][5];
		tstack2Entropies = new double[5][5][5][5];
		tstack2Enthalpies = new double[5][5][5][5];

		// Dangling end parameters: 5x5x5 arrays
		dangleEntropies3 = new double[5][5][5];
		dangleEnthalpies3 = new double[5][5][5];
		dangleEntropies5 = new double[5][5][5];
		dangleEnthalpies5 = new double[5][5][5];

		// Loop parameters: arrays for loops 0-29
		hairpinLoopEntropies = new double[30];
		hairpinLoopEnthalpies = new double[30];
		interiorLoopEntropies = new double[30];
		interiorLoopEnthalpies = new double[30];
		bulgeLoopEntropies = new double[30];
		bulgeLoopEnthalpies = new double[30];

		// Special loops
		triloopEntropies = new ArrayList<>();
		triloopEnthalpies = new ArrayList<>();
		tetraloopEntropies = new ArrayList<>();
		tetraloopEnthalpies = new ArrayList<>();
	}

	/**
	 * Load parameter files from a directory.
	 * 
	 * @param configDir directory containing parameter files
	 * @throws IOException if files cannot be read
	 */
	public void loadFromDirectory(String configDir) throws IOException {
		Path configPath = Paths.get(configDir);
		
		if (!Files.isDirectory(configPath)) {
			throw new IOException("Config directory not found: " + configDir);
		}
		
		// Read files
		dangleDh = readFile(configPath.resolve("dangle.dh"));
		dangleDs = readFile(configPath.resolve("dangle.ds"));
		loopsDh = readFile(configPath.resolve("loops.dh"));
		loopsDs = readFile(configPath.resolve("loops.ds"));
		stackDh = readFile(configPath.resolve("stack.dh"));
		stackDs = readFile(configPath.resolve("stack.ds"));
		stackmmDh = readFile(configPath.resolve("stackmm.dh"));
		stackmmDs = readFile(configPath.resolve("stackmm.ds"));
		tetraloopDh = readFile(configPath.resolve("tetraloop.dh"));
		tetraloopDs = readFile(configPath.resolve("tetraloop.ds"));
		triloopDh = readFile(configPath.resolve("triloop.dh"));
		triloopDs = readFile(configPath.resolve("triloop.ds"));
		tstackTmInfDs = readFile(configPath.resolve("tstack_tm_inf.ds"));
		tstackDh = readFile(configPath.resolve("tstack.dh"));
		tstack2Dh = readFile(configPath.resolve("tstack2.dh"));
		tstack2Ds = readFile(configPath.resolve("tstack2.ds"));
		
		// Parse all parameter files
		parseAllParameters();
	}

	/**
	 * Load parameter files from classpath resources.
	 * 
	 * @param resourcePath path to resources directory (e.g., "/config")
	 * @throws IOException if resources cannot be read
	 */
	public void loadFromResource(String resourcePath) throws IOException {
		// Ensure path starts with /
		if (!resourcePath.startsWith("/")) {
			// A leading slash makes getResourceAsStream resolve from the classpath root instead of
			// from this class's package.
			resourcePath = "/" + resourcePath;
		}
		
		// Read files from classpath
		dangleDh = readResource(resourcePath + "/dangle.dh");
		dangleDs = readResource(resourcePath + "/dangle.ds");
		loopsDh = readResource(resourcePath + "/loops.dh");
		loopsDs = readResource(resourcePath + "/loops.ds");
		stackDh = readResource(resourcePath + "/stack.dh");
		stackDs = readResource(resourcePath + "/stack.ds");
		stackmmDh = readResource(resourcePath + "/stackmm.dh");
		stackmmDs = readResource(resourcePath + "/stackmm.ds");
		tetraloopDh = readResource(resourcePath + "/tetraloop.dh");
		tetraloopDs = readResource(resourcePath + "/tetraloop.ds");
		triloopDh = readResource(resourcePath + "/triloop.dh");
		triloopDs = readResource(resourcePath + "/triloop.ds");
		tstackTmInfDs = readResource(resourcePath + "/tstack_tm_inf.ds");
		tstackDh = readResource(resourcePath + "/tstack.dh");
		tstack2Dh = readResource(resourcePath + "/tstack2.dh");
		tstack2Ds = readResource(resourcePath + "/tstack2.ds");
		
		// Parse all parameter files
		parseAllParameters();
	}

	/**
	 * Default parameters are not available; always throws UnsupportedOperationException.
	 * 
	 * @throws IOException declared for API compatibility
	 */
	public void loadDefaults() throws IOException {
		throw new UnsupportedOperationException(
			"Default parameters not yet implemented. Use loadFromDirectory() instead.");
	}

	/**
	 * Read a file as a string.
	 */
	private String readFile(Path filePath) throws IOException {
		return Files.readString(filePath);
	}

	/**
	 * Read a resource from the classpath as a string.
	 */
	private String readResource(String resourcePath) throws IOException {
		// try-with-resources accepts a null resource, so the null check below can run inside it.
		try (InputStream is = getClass().getResourceAsStream(resourcePath)) {
			if (is == null) {
				throw new IOException("Resource not found: " + resourcePath);
			}
			// Unlike Files.readString, this constructor substitutes malformed UTF-8 bytes instead
			// of throwing.
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Parse all parameter files.
	 */
	private void parseAllParameters() throws IOException {
		// Each parser uses only its own strings. If one throws, earlier tables are already updated
		// and later ones keep their previous contents.
		parseStack(stackEntropies, stackEnthalpies, stackDs, stackDh);
		parseStackInt2(stackint2Entropies, stackint2Enthalpies, stackmmDs, stackmmDh);
		parseDangle(dangleEntropies3, dangleEnthalpies3, dangleEntropies5, dangleEnthalpies5, dangleDs, dangleDh);
		parseLoop(hairpinLoopEntropies, interiorLoopEntropies, bulgeLoopEntropies, 
				  hairpinLoopEnthalpies, interiorLoopEnthalpies, bulgeLoopEnthalpies, loopsDs, loopsDh);
		parseTStack(tstackEntropies, tstackEnthalpies, tstackTmInfDs, tstackDh);
		parseTStack2(tstack2Entropies, tstack2Enthalpies, tstack2Ds, tstack2Dh);
		parseTriloop(triloopEntropies, triloopEnthalpies, triloopDs, triloopDh);
		parseTetraloop(tetraloopEntropies, tetraloopEnthalpies, tetraloopDs, tetraloopDh);
	}

	/**
	 * Parse stack parameters from stack.ds and stack.dh.
	 */
	private void parseStack(double[][][][] entropies, double[][][][] enthalpies, 
							String entropyData, String enthalpyData) throws IOException {
		String[] entropyLines = splitIntoLines(entropyData);
		String[] enthalpyLines = splitIntoLines(enthalpyData);
		
		// Parse stacking parameters
		int entropyIdx = 0;
		int enthalpyIdx = 0;
		
		for (int i = 0; i < 5; i++) {
			for (int ii = 0; ii < 5; ii++) {
				for (int j = 0; j < 5; j++) {
					for (int jj = 0; jj < 5; jj++) {
						// Skip invalid combinations
						if(i==4 || j==4 || ii==4 || jj==4) {
							entropies[i][ii][j][jj] = -1.0;
							enthalpies[i][ii][j][jj] = Double.POSITIVE_INFINITY;
						} else {
							double entropyVal = readNextDouble(entropyLines, entropyIdx++);
							double enthalpyVal = readNextDouble(enthalpyLines, enthalpyIdx++);
							// A non-finite value in either file sends both arrays to the sentinel,
							// so the pair always agrees.
							if(!Double.isFinite(entropyVal) || !Double.isFinite(enthalpyVal)) {
								entropies[i][ii][j][jj] = -1.0;
								enthalpies[i][ii][j][jj] = Double.POSITIVE_INFINITY;
							} else {
								entropies[i][ii][j][jj] = entropyVal;
								enthalpies[i][ii][j][jj] = enthalpyVal;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Parse mismatch stacking parameters from stackmm.ds and stackmm.dh.
	 */
	private void parseStackInt2(double[][][][] entropies, double[][][][] enthalpies, 
								String entropyData, String enthalpyData) throws IOException {
		String[] entropyLines = splitIntoLines(entropyData);
		String[] enthalpyLines = splitIntoLines(enthalpyData);
		
		// Same layout as parseStack: 256 data lines per file.
		int entropyIdx = 0;
		int enthalpyIdx = 0;
		
		for (int i = 0; i < 5; i++) {
			for (int ii = 0; ii < 5; ii++) {
				for (int j = 0; j < 5; j++) {
					for (int jj = 0; jj < 5; jj++) {
						// Skip invalid combinations
						if(i==4 || j==4 || ii==4 || jj==4) {
							entropies[i][ii][j][jj] = -1.0;
							enthalpies[i][ii][j][jj] = Double.POSITIVE_INFINITY;
						} else {
							double entropyVal = readNextDouble(entropyLines, entropyIdx++);
							double enthalpyVal = readNextDouble(enthalpyLines, enthalpyIdx++);
							if(!Double.isFinite(entropyVal) || !Double.isFinite(enthalpyVal)) {
								entropies[i][ii][j][jj] = -1.0;
								enthalpies[i][ii][j][jj] = Double.POSITIVE_INFINITY;
							} else {
								entropies[i][ii][j][jj] = entropyVal;
								enthalpies[i][ii][j][jj] = enthalpyVal;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Parse terminal mismatch parameters from tstack_tm_inf.ds and tstack.dh.
	 * Entries with an invalid inner base (index 4) get a near-zero entropy and zero enthalpy.
	 */
	private void parseTStack(double[][][][] entropies, double[][][][] enthalpies,
							 String entropyData, String enthalpyData) throws IOException {
		String[] entropyLines = splitIntoLines(entropyData);
		String[] enthalpyLines = splitIntoLines(enthalpyData);
		
		int entropyIdx = 0;
		int enthalpyIdx = 0;
		
		for (int i1 = 0; i1 < 5; i1++) {
			for (int i2 = 0; i2 < 5; i2++) {
				for (int j1 = 0; j1 < 5; j1++) {
					for (int j2 = 0; j2 < 5; j2++) {
						// An index 4 in i1 or j1 gives the sentinel. Otherwise an index 4 in i2 or
						// j2 gives a fixed entry and reads no line. Either way, 256 data lines per
						// file are consumed.
						if(i1==4 || j1==4) {
							entropies[i1][i2][j1][j2] = -1.0;
							enthalpies[i1][i2][j1][j2] = Double.POSITIVE_INFINITY;
						} else if(i2==4 || j2==4) {
							entropies[i1][i2][j1][j2] = 1.0e-11;
							enthalpies[i1][i2][j1][j2] = 0.0;
						} else {
							double entropyVal = readNextDouble(entropyLines, entropyIdx++);
							double enthalpyVal = readNextDouble(enthalpyLines, enthalpyIdx++);
							if(!Double.isFinite(entropyVal) || !Double.isFinite(enthalpyVal)) {
								entropies[i1][i2][j1][j2] = -1.0;
								enthalpies[i1][i2][j1][j2] = Double.POSITIVE_INFINITY;
							} else {
								entropies[i1][i2][j1][j2] = entropyVal;
								enthalpies[i1][i2][j1][j2] = enthalpyVal;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Parse dangling end parameters from dangle.ds and dangle.dh.
	 */
	private void parseDangle(double[][][] entropy3, double[][][] enthalpy3,
							 double[][][] entropy5, double[][][] enthalpy5,
							 String entropyData, String enthalpyData) throws IOException {
		String[] entropyLines = splitIntoLines(entropyData);
		String[] enthalpyLines = splitIntoLines(enthalpyData);
		
		// The counters run on from the 3' block into the 5' block, so each file holds 64 3' values
		// followed by 64 5' values, 128 data lines in all.
		int entropyIdx = 0;
		int enthalpyIdx = 0;
		
		// 3' dangles, stored as [i][k][j]
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 5; j++) {
				for (int k = 0; k < 5; k++) {
					// Skip invalid combinations (position 4 = "None")
					if(i==4 || j==4 || k==4) {
						// The file order has k fastest, but the 3' table stores k second. For
						// example, the value read at i=0, j=1, k=2 lands in entropy3[0][2][1].
						entropy3[i][k][j] = -1.0;
						enthalpy3[i][k][j] = Double.POSITIVE_INFINITY;
					} else {
						double entropyVal = readNextDouble(entropyLines, entropyIdx++);
						double enthalpyVal = readNextDouble(enthalpyLines, enthalpyIdx++);
						if(!Double.isFinite(entropyVal) || !Double.isFinite(enthalpyVal)) {
							entropy3[i][k][j] = -1.0;
							enthalpy3[i][k][j] = Double.POSITIVE_INFINITY;
						} else {
							entropy3[i][k][j] = entropyVal;
							enthalpy3[i][k][j] = enthalpyVal;
						}
					}
				}
			}
		}
		
		// 5' dangles, stored as [i][j][k]
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 5; j++) {
				for (int k = 0; k < 5; k++) {
					// Skip invalid combinations (position 4 = "None")
					if(i==4 || j==4 || k==4) {
						entropy5[i][j][k] = -1.0;
						enthalpy5[i][j][k] = Double.POSITIVE_INFINITY;
					} else {
						double entropyVal = readNextDouble(entropyLines, entropyIdx++);
						double enthalpyVal = readNextDouble(enthalpyLines, enthalpyIdx++);
						if(!Double.isFinite(entropyVal) || !Double.isFinite(enthalpyVal)) {
							entropy5[i][j][k] = -1.0;
							enthalpy5[i][j][k] = Double.POSITIVE_INFINITY;
						} else {
							entropy5[i][j][k] = entropyVal;
							enthalpy5[i][j][k] = enthalpyVal;
						}
					}
				}
			}
		}
	}

	/**
	 * Parse triloop parameters from triloop.ds and triloop.dh.
	 */
	private void parseTriloop(List<Triloop> entropies, List<Triloop> enthalpies,
							  String entropyData, String enthalpyData) throws IOException {
		// Clearing makes a reload replace the entries instead of appending to them.
		entropies.clear();
		enthalpies.clear();
		
		// Parse entropy data - each line has: loop sequence, whitespace, entropy
		String[] entropyLines = splitIntoLines(entropyData);
		for (String line : entropyLines) {
			// Split by tabs or whitespace
			String[] parts = line.trim().split("\\s+");
			if (parts.length >= 2) {
				String sequence = parts[0].trim();
				// Keep only the first 4 characters of the sequence
				if (sequence.length() >= 4) {
					sequence = sequence.substring(0, 4);
					// "inf" in any case becomes positive infinity, and an unparsable value becomes
					// 0.0.
					double value = parseLoopValue(parts[1]);
					entropies.add(new Triloop(sequence, value));
				}
			}
		}
		
		// Parse enthalpy data
		String[] enthalpyLines = splitIntoLines(enthalpyData);
		for (String line : enthalpyLines) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length >= 2) {
				String sequence = parts[0].trim();
				if (sequence.length() >= 4) {
					sequence = sequence.substring(0, 4);
					double value = parseLoopValue(parts[1]);
					enthalpies.add(new Triloop(sequence, value));
				}
			}
		}
	}

	/**
	 * Parse tetraloop parameters from tetraloop.ds and tetraloop.dh.
	 */
	private void parseTetraloop(List<Tetraloop> entropies, List<Tetraloop> enthalpies,
								String entropyData, String enthalpyData) throws IOException {
		// Clearing makes a reload replace the entries instead of appending to them.
		entropies.clear();
		enthalpies.clear();
		
		// Parse entropy data - each line has: loop sequence, whitespace, entropy
		String[] entropyLines = splitIntoLines(entropyData);
		for (String line : entropyLines) {
			// Split by tabs or whitespace
			String[] parts = line.trim().split("\\s+");
			if (parts.length >= 2) {
				String sequence = parts[0].trim();
				// Keep only the first 5 characters of the sequence
				if (sequence.length() >= 5) {
					sequence = sequence.substring(0, 5);
					double value = parseLoopValue(parts[1]);
					entropies.add(new Tetraloop(sequence, value));
				}
			}
		}
		
		// Parse enthalpy data
		String[] enthalpyLines = splitIntoLines(enthalpyData);
		for (String line : enthalpyLines) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length >= 2) {
				String sequence = parts[0].trim();
				if (sequence.length() >= 5) {
					sequence = sequence.substring(0, 5);
					double value = parseLoopValue(parts[1]);
					enthalpies.add(new Tetraloop(sequence, value));
				}
			}
		}
	}

	/**
	 * Parse loop parameters from loops.ds and loops.dh.
	 * The first 30 lines (loop sizes 0-29) are read, each giving internal, bulge and hairpin values.
	 */
	private void parseLoop(double[] hairpinEntropies, double[] interiorEntropies, double[] bulgeEntropies,
						   double[] hairpinEnthalpies, double[] interiorEnthalpies, double[] bulgeEnthalpies,
						   String entropyData, String enthalpyData) throws IOException {
		String[] entropyLines = splitIntoLines(entropyData);
		String[] enthalpyLines = splitIntoLines(enthalpyData);
		
		int entropyIdx = 0;
		int enthalpyIdx = 0;
		
		// Loop sizes 0-29
		for (int k = 0; k < 30; k++) {
			// Read entropy line: 3 values
			double[] entropyValues = readLoopLine(entropyLines, entropyIdx++);
			// The file columns are internal, bulge, hairpin, which differs from this method's
			// parameter order (hairpin first).
			interiorEntropies[k] = entropyValues[0];
			bulgeEntropies[k] = entropyValues[1];
			hairpinEntropies[k] = entropyValues[2];
			
			// Read enthalpy line: 3 values
			double[] enthalpyValues = readLoopLine(enthalpyLines, enthalpyIdx++);
			interiorEnthalpies[k] = enthalpyValues[0];
			bulgeEnthalpies[k] = enthalpyValues[1];
			hairpinEnthalpies[k] = enthalpyValues[2];
		}
	}

	/**
	 * Parse second terminal mismatch parameters from tstack2.ds and tstack2.dh.
	 */
	private void parseTStack2(double[][][][] entropies, double[][][][] enthalpies,
							  String entropyData, String enthalpyData) throws IOException {
		String[] entropyLines = splitIntoLines(entropyData);
		String[] enthalpyLines = splitIntoLines(enthalpyData);
		
		int entropyIdx = 0;
		int enthalpyIdx = 0;
		
		// Read values in loop order:
		// i1 (outer), i2, j1, j2 (inner)
		for (int i1 = 0; i1 < 5; i1++) {
			for (int i2 = 0; i2 < 5; i2++) {
				for (int j1 = 0; j1 < 5; j1++) {
					for (int j2 = 0; j2 < 5; j2++) {
						// Skip invalid combinations (position 4 = "None")
						if(i1==4 || j1==4) {
							entropies[i1][i2][j1][j2] = -1.0;
							enthalpies[i1][i2][j1][j2] = Double.POSITIVE_INFINITY;
						} else if(i2==4 || j2==4) {
							// Dangling end configurations: near-zero entropy, zero enthalpy, no value read
							entropies[i1][i2][j1][j2] = 1.0e-11;
							enthalpies[i1][i2][j1][j2] = 0.0;
						} else {
							double entropyVal = readNextDouble(entropyLines, entropyIdx++);
							double enthalpyVal = readNextDouble(enthalpyLines, enthalpyIdx++);
							if(!Double.isFinite(entropyVal) || !Double.isFinite(enthalpyVal)) {
								entropies[i1][i2][j1][j2] = -1.0;
								enthalpies[i1][i2][j1][j2] = Double.POSITIVE_INFINITY;
							} else {
							entropies[i1][i2][j1][j2] = entropyVal;
							enthalpies[i1][i2][j1][j2] = enthalpyVal;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Parse terminal stacking parameters using the regular stack layout.
	 */
	private void parseTstack(double[][][][] entropies, double[][][][] enthalpies,
							 String entropyData, String enthalpyData) throws IOException {
		parseStack(entropies, enthalpies, entropyData, enthalpyData);
	}

	/**
	 * Split a string into non-empty, non-comment lines.
	 */
	private String[] splitIntoLines(String data) {
		List<String> lines = new ArrayList<>();
		// Trimming strips a trailing \r, so CRLF files parse the same as LF files. Blank lines and
		// lines starting with # are dropped, so parser indices count data lines only.
		for (String line : data.split("\n")) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#")) {
				lines.add(line);
			}
		}
		return lines.toArray(new String[0]);
	}

	/**
	 * Read a single double value from the line at the given index.
	 * Only the last whitespace-separated field of the line is used.
	 */
	private double readNextDouble(String[] lines, int index) throws IOException {
		// Running past the data lines throws, so a short file fails instead of leaving entries at
		// zero.
		if (index >= lines.length) {
			throw new IOException("Unexpected end of parameter file at index " + index);
		}
		String line = lines[index].trim();
		String[] parts = line.split("\\s+");
		if (parts.length == 0) {
			return 0.0;
		}
		// Take only the last part (entropy/enthalpy value)
		String valueStr = parts[parts.length - 1];
		// Handle special values
		if (valueStr.equalsIgnoreCase("inf")) {
			return Double.POSITIVE_INFINITY;
		}
		try {
			return Double.parseDouble(valueStr);
		} catch (NumberFormatException e) {
			// The 0.0 is finite, so callers store it as an ordinary value, not as the sentinel.
			return 0.0; // Default for invalid values
		}
	}

	/**
	 * Read a line of loop parameters: internal, bulge, hairpin.
	 * Format: <loop_size> <internal> <bulge> <hairpin>
	 */
	private double[] readLoopLine(String[] lines, int index) throws IOException {
		if (index >= lines.length) {
			throw new IOException("Unexpected end of loop parameter file at index " + index);
		}
		String line = lines[index].trim();
		// Format: <loop_size> <internal> <bulge> <hairpin> - we need fields 2 to 4
		String[] parts = line.split("\\s+");
		// Fields after the fourth are ignored, and field 0 (the loop size) is not compared with
		// the row index.
		if (parts.length < 4) {
			throw new IOException("Invalid loop line format (expected 4 values): " + line);
		}
		// "inf" becomes positive infinity. Anything else unparsable becomes 0.0.
		double internal = parseLoopValue(parts[1]);
		double bulge = parseLoopValue(parts[2]);
		double hairpin = parseLoopValue(parts[3]);
		return new double[]{internal, bulge, hairpin};
	}

	
	/**
	 * Helper to parse a loop parameter value, handling "inf" and unparsable values.
	 */
	private double parseLoopValue(String str) {
		str = str.trim();
		if (str.equalsIgnoreCase("inf")) {
			return Double.POSITIVE_INFINITY;
		}
		try {
			return Double.parseDouble(str);
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	/**
	 * Parse a double value, handling empty strings, "NA", "N/A", and other edge cases.
	 */
	@SuppressWarnings("UnusedDeclaration")
	private double parseDouble(String str) {
		str = str.trim();
		if (str.isEmpty() || str.equals("NA") || str.equals("N/A")) {
			return 0.0;
		}
	try {
		return Double.parseDouble(str);
	} catch (NumberFormatException e) {
		return 0.0;
	}
	}

	/**
	 * Simple triloop entry.
	 */
	public static class Triloop {
		public final String loop;
		public final double value;

		public Triloop(String loop, double value) {
			// The length is checked before upper-casing, and the stored loop is always upper case.
			if (loop.length() != 4) {
				throw new IllegalArgumentException("Triloop must be exactly 4 bases");
			}
			this.loop = loop.toUpperCase();
			this.value = value;
		}

		@Override
		public String toString() {
			return String.format("Triloop{%s: %.4f}", loop, value);
		}
	}

	/**
	 * Simple tetraloop entry.
	 */
	public static class Tetraloop {
		public final String loop;
		public final double value;

		public Tetraloop(String loop, double value) {
			// The length is checked before upper-casing, and the stored loop is always upper case.
			if (loop.length() != 5) {
				throw new IllegalArgumentException("Tetraloop must be exactly 5 bases");
			}
			this.loop = loop.toUpperCase();
			this.value = value;
		}

		@Override
		public String toString() {
			return String.format("Tetraloop{%s: %.4f}", loop, value);
		}
	}

	/**
	 * Check if the parameter arrays are allocated.
	 */
	public boolean isValid() {
		// This is true after either constructor, since initializeArrays allocates these arrays. It
		// does not show whether any file was loaded.
		return stackEntropies != null && 
			   stackEnthalpies != null &&
			   dangleEntropies3 != null &&
			   dangleEnthalpies3 != null &&
			   hairpinLoopEntropies != null &&
			   hairpinLoopEnthalpies != null;
	}

	/**
	 * Get summary information about loaded parameters.
	 */
	public String getSummary() {
		// The counts come from the entropy lists only, and the enthalpy lists may differ in size.
		return String.format("ThermalParameters{triloops=%d, tetraloops=%d, valid=%s}", 
			triloopEntropies.size(), tetraloopEntropies.size(), isValid());
	}
}
