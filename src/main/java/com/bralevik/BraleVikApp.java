/*
 * Converts a .docx file into HTML files plus an images folder, either from the command line
 * through main and run or from calling code through convertDocument. Both paths follow the same
 * order: create the output and images directories, parse the document once, write its images
 * through ImageProcessor into the images folder, then pass the parsed elements and the
 * processed-image map to the HTML generators. The command-line path first collects its settings in
 * a CommandLineOptions object and can also write a WeChat version and a copyable version and open
 * the result. The programmatic path returns a ConversionResult listing what it wrote.
 */
package com.bralevik;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Start class for Word to WeChat HTML converter
 * Main entry point for the BraleVikPost application
 */
public class BraleVikApp {

    /**
     * Shown in the startup banner, in the -v output and in the usage text, so all three always
     * match.
     */
    private static final String VERSION = "1.0.0";
    /**
     * A relative path, so the output folder is resolved against the working directory unless -o
     * gives an absolute one.
     */
    private static final String DEFAULT_OUTPUT_DIR = "output";

    /**
     * With no arguments the usage text is printed and the program returns normally, with no error
     * status. Any exception from run, including the IllegalArgumentException thrown for bad
     * arguments, is printed with its stack trace and ends the process with status 1.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            printUsage();
            return;
        }

        try {
            BraleVikApp app = new BraleVikApp();
            app.run(args);
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * The steps must run in this order: the images directory has to exist before ImageProcessor
     * writes into it, and the processed-image map has to be built before any generator runs,
     * because every HTML version gets its images from that map.
     */
    public void run(String[] args) throws Exception {
        CommandLineOptions options = parseCommandLine(args);
        
        System.out.println("BraleVikPost v" + VERSION);
        System.out.println("Converting: " + options.inputFile.getName());
        System.out.println();

        // Create output directory
        File outputDir = new File(options.outputDirectory);
        // mkdirs also creates missing parent folders, so "-o out/a/b" works even when "out" does
        // not exist yet.
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        // Create images directory
        File imageOutputDir = new File(outputDir, "images");
        if (!imageOutputDir.exists()) {
            imageOutputDir.mkdirs();
        }

        // Parse Word document
        WordDocumentParser parser = new WordDocumentParser(options.inputFile);
        System.out.println("Parsing Word document...");
        // The single ParseResult supplies both the element list and the images, and it is reused
        // by every generator below, so the document is parsed only once however many versions are
        // written.
        WordDocumentParser.ParseResult parseResult = parser.parseDocument();
        
        System.out.println("Found " + parseResult.getElements().size() + " content elements");
        System.out.println("Found " + parseResult.getImages().size() + " images");

        // Process images
        ImageProcessor imageProcessor = new ImageProcessor(imageOutputDir);
        System.out.println("Processing images...");
        Map<String, ImageProcessor.ProcessedImageResult> processedImages = 
            imageProcessor.processAllImages(parseResult.getImages());
        
        System.out.println("Successfully processed " + processedImages.size() + " images");

        // Generate HTML
        HtmlGenerator htmlGenerator = new HtmlGenerator(options.title, options.useDataUrls);
        // The title and the data-URL choice are fixed when the generator is built; --no-data-urls
        // passes false here, and the same instance later produces the WeChat version.
        String html = htmlGenerator.generateHtml(parseResult.getElements(), processedImages);

        // Save HTML file
        File htmlFile = new File(outputDir, options.outputFileName);
        htmlGenerator.saveHtmlToFile(html, htmlFile);

        // Generate WeChat-compatible version if requested
        if (options.generateWechatVersion) {
            String wechatHtml = htmlGenerator.generateWechatCompatibleHtml(parseResult.getElements(), processedImages);
            // Every occurrence of ".html" is replaced, e.g. "a.html.html" becomes
            // "a_wechat.html_wechat.html", and a name without ".html" gets "_wechat.html" appended.
            String wechatFileName = suffixedName(options.outputFileName, "_wechat");
            File wechatFile = new File(outputDir, wechatFileName);
            htmlGenerator.saveHtmlToFile(wechatHtml, wechatFile);
            System.out.println("Generated WeChat-optimized version: " + wechatFile.getAbsolutePath());
        }

        // Generate WeChat-copyable version if requested
        if (options.generateCopyableVersion) {
            // A separate generator built with the same title and data-URL setting, reading the
            // same parsed elements and image map as the main HTML.
            WechatCopyableGenerator copyableGenerator = new WechatCopyableGenerator(options.title, options.useDataUrls);
            String copyableHtml = copyableGenerator.generateCopyableHtml(parseResult.getElements(), processedImages);
            String copyableFileName = suffixedName(options.outputFileName, "_copyable");
            File copyableFile = new File(outputDir, copyableFileName);
            copyableGenerator.saveHtmlToFile(copyableHtml, copyableFile);
            System.out.println("Generated WeChat-copyable version: " + copyableFile.getAbsolutePath());
        }

        System.out.println();
        System.out.println("Conversion completed successfully!");
        System.out.println("Output file: " + htmlFile.getAbsolutePath());
        System.out.println("Images directory: " + imageOutputDir.getAbsolutePath());
        
        // Only the main HTML file is opened, never the WeChat or copyable file.
        if (options.openOutput) {
            openFile(htmlFile);
        }
    }

    /** Inserts suffix before every ".html", or appends suffix + ".html" when there is none. */
    private static String suffixedName(String name, String suffix) {
        // For example, "post" with "_copyable" gives "post_copyable.html", and "post.html" gives
        // the same name.
        return name.contains(".html") ? name.replace(".html", suffix + ".html") : name + suffix + ".html";
    }

    /**
     * Arguments are read left to right. An option that takes a value consumes the next argument
     * through ++i, so the loop skips it, and that value is accepted even if it starts with "-":
     * "-t -x" sets the title to "-x". Repeating -o, -t or -f keeps the last value. -h and -v exit
     * as soon as they are reached, so arguments after them are never checked, while a bad argument
     * before them throws first.
     */
    private CommandLineOptions parseCommandLine(String[] args) {
        CommandLineOptions options = new CommandLineOptions();
        
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            
            if (arg.equals("-h") || arg.equals("--help")) {
                printUsage();
                System.exit(0);
            } else if (arg.equals("-v") || arg.equals("--version")) {
                System.out.println("BraleVikPost v" + VERSION);
                System.exit(0);
            } else if (arg.equals("-o") || arg.equals("--output")) {
                if (i + 1 < args.length) {
                    options.outputDirectory = args[++i];
                } else {
                    throw new IllegalArgumentException("Output directory not specified");
                }
            } else if (arg.equals("-t") || arg.equals("--title")) {
                if (i + 1 < args.length) {
                    options.title = args[++i];
                } else {
                    throw new IllegalArgumentException("Title not specified");
                }
            } else if (arg.equals("-f") || arg.equals("--filename")) {
                if (i + 1 < args.length) {
                    options.outputFileName = args[++i];
                } else {
                    throw new IllegalArgumentException("Output filename not specified");
                }
            } else if (arg.equals("--no-data-urls")) {
                options.useDataUrls = false;
            } else if (arg.equals("--wechat")) {
                options.generateWechatVersion = true;
            } else if (arg.equals("--copyable")) {
                options.generateCopyableVersion = true;
            } else if (arg.equals("--open")) {
                options.openOutput = true;
            } else if (!arg.startsWith("-")) {
                // Input file
                if (options.inputFile != null) {
                    // Any argument not starting with "-" counts as the input file, so a second
                    // bare argument is rejected here rather than ignored.
                    throw new IllegalArgumentException("Multiple input files specified");
                }
                options.inputFile = new File(arg);
                if (!options.inputFile.exists()) {
                    throw new IllegalArgumentException("Input file does not exist: " + arg);
                }
                // The extension check ignores case, so "Report.DOCX" is accepted; the existence
                // check above runs first.
                if (!options.inputFile.getName().toLowerCase().endsWith(".docx")) {
                    throw new IllegalArgumentException("Input file must be a .docx file: " + arg);
                }
            } else {
                throw new IllegalArgumentException("Unknown option: " + arg);
            }
        }
        
        // Options alone, such as "--wechat" with no file, reach this check and fail.
        if (options.inputFile == null) {
            throw new IllegalArgumentException("No input file specified");
        }
        
        // Set defaults
        if (options.title == null) {
            String fileName = options.inputFile.getName();
            // The .docx check guarantees a dot, so lastIndexOf never returns -1 here; "notes.docx"
            // gives the title "notes".
            options.title = fileName.substring(0, fileName.lastIndexOf('.'));
        }
        
        // Without -f the output name is the input base name plus ".html", e.g. "notes.html". A
        // name given with -f is used exactly as typed.
        if (options.outputFileName == null) {
            String baseName = options.inputFile.getName();
            baseName = baseName.substring(0, baseName.lastIndexOf('.'));
            options.outputFileName = baseName + ".html";
        }
        
        return options;
    }

    private void openFile(File file) {
        try {
            // The launcher is chosen from os.name: names containing "win" use cmd's start, names
            // containing "mac" use open, and all others use xdg-open. The empty quoted argument
            // after start fills the window-title slot, so the quoted path is treated as the file
            // to open.
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                Runtime.getRuntime().exec("cmd /c start \"\" \"" + file.getAbsolutePath() + "\"");
            } else if (System.getProperty("os.name").toLowerCase().contains("mac")) {
                Runtime.getRuntime().exec(new String[] {"open", file.getAbsolutePath()});
            } else {
                // Linux
                Runtime.getRuntime().exec(new String[] {"xdg-open", file.getAbsolutePath()});
            }
        } catch (IOException e) {
            // A failed launch is only reported; the conversion still counts as successful and the
            // process does not exit with an error.
            System.err.println("Could not open output file: " + e.getMessage());
        }
    }

    /**
     * Static, so main can print it before any instance exists.
     */
    private static void printUsage() {
        System.out.println("BraleVikPost v" + VERSION);
        System.out.println("Convert Word documents to HTML for WeChat and web publishing");
        System.out.println();
        System.out.println("Usage: java -jar BraleVikPost.jar [OPTIONS] <input.docx>");
        System.out.println();
        System.out.println("Options:");
        System.out.println("  -h, --help              Show this help message");
        System.out.println("  -v, --version           Show version information");
        System.out.println("  -o, --output <dir>      Output directory (default: " + DEFAULT_OUTPUT_DIR + ")");
        System.out.println("  -t, --title <title>     Document title (default: filename)");
        System.out.println("  -f, --filename <name>   Output HTML filename (default: input_name.html)");
        System.out.println("  --no-data-urls          Use file references instead of embedded images");
        System.out.println("  --wechat                Generate WeChat-optimized version");
        System.out.println("  --copyable              Generate WeChat-copyable version (inline styles)");
        System.out.println("  --open                  Open output file after conversion");
        System.out.println();
        System.out.println("Examples:");
        System.out.println("  java -jar BraleVikPost.jar document.docx");
        System.out.println("  java -jar BraleVikPost.jar -o /path/to/output --wechat document.docx");
        System.out.println("  java -jar BraleVikPost.jar --copyable document.docx");
        System.out.println("  java -jar BraleVikPost.jar -t \"My Article\" --open document.docx");
    }

    /**
     * title and outputFileName stay null during parsing and are filled from the input name
     * afterwards; useDataUrls starts true and is turned off only by --no-data-urls.
     */
    private static class CommandLineOptions {
        File inputFile;
        String outputDirectory = DEFAULT_OUTPUT_DIR;
        String title;
        String outputFileName;
        boolean useDataUrls = true;
        boolean generateWechatVersion = false;
        boolean generateCopyableVersion = false;
        boolean openOutput = false;
    }

    // Public API methods for programmatic use

    /**
     * Convert a Word document to HTML programmatically
     */
    public ConversionResult convertDocument(File inputFile, File outputDirectory) throws Exception {
        // Passes a null title so the title comes from the file name, keeps images embedded as data
        // URLs and skips the WeChat version.
        return convertDocument(inputFile, outputDirectory, null, true, false);
    }

    /**
     * Convert a Word document to HTML programmatically with options
     */
    public ConversionResult convertDocument(File inputFile, File outputDirectory, 
                                          String title, boolean useDataUrls, 
                                          boolean generateWechatVersion) throws Exception {
        
        // Create output directory
        if (!outputDirectory.exists()) {
            // This path prints no progress messages, and nothing here checks that the input file
            // exists or ends in .docx before parsing.
            outputDirectory.mkdirs();
        }

        // Create images directory
        File imageOutputDir = new File(outputDirectory, "images");
        if (!imageOutputDir.exists()) {
            imageOutputDir.mkdirs();
        }

        // Parse Word document
        WordDocumentParser parser = new WordDocumentParser(inputFile);
        WordDocumentParser.ParseResult parseResult = parser.parseDocument();

        // Process images
        ImageProcessor imageProcessor = new ImageProcessor(imageOutputDir);
        Map<String, ImageProcessor.ProcessedImageResult> processedImages = 
            imageProcessor.processAllImages(parseResult.getImages());

        // Use provided title or derive from filename
        // Unlike the command-line path, nothing here checks the name, so a file name without a
        // dot is used whole as the title and base name.
        String fileName = inputFile.getName();
        int dotIndex = fileName.lastIndexOf('.');
        String baseName = dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName;
        String documentTitle = title != null ? title : baseName;

        // Generate HTML
        HtmlGenerator htmlGenerator = new HtmlGenerator(documentTitle, useDataUrls);
        // The title here comes from the argument or the base name; no filename override or
        // copyable version is available in this path.
        String html = htmlGenerator.generateHtml(parseResult.getElements(), processedImages);

        // Save HTML file
        // The output name always comes from the input file name, with no filename override and no
        // copyable version as on the command line.
        File htmlFile = new File(outputDirectory, baseName + ".html");
        htmlGenerator.saveHtmlToFile(html, htmlFile);

        // Generate WeChat version if requested
        File wechatFile = null;
        // wechatFile stays null when no WeChat version is requested, which is what
        // hasWechatVersion reports.
        if (generateWechatVersion) {
            String wechatHtml = htmlGenerator.generateWechatCompatibleHtml(parseResult.getElements(), processedImages);
            wechatFile = new File(outputDirectory, baseName + "_wechat.html");
            htmlGenerator.saveHtmlToFile(wechatHtml, wechatFile);
        }

        // The counts are the parsed element count and the size of the processed-image map, not the
        // number of images found in the document.
        return new ConversionResult(htmlFile, wechatFile, imageOutputDir, 
                                  parseResult.getElements().size(), 
                                  processedImages.size());
    }

    /**
     * Result of document conversion
     */
    public static class ConversionResult {
        /**
         * All fields are final and set only in the constructor, so a result never changes after it
         * is returned.
         */
        private final File htmlFile;
        private final File wechatFile;
        private final File imageDirectory;
        private final int elementCount;
        private final int imageCount;

        public ConversionResult(File htmlFile, File wechatFile, File imageDirectory, 
                              int elementCount, int imageCount) {
            this.htmlFile = htmlFile;
            this.wechatFile = wechatFile;
            this.imageDirectory = imageDirectory;
            this.elementCount = elementCount;
            this.imageCount = imageCount;
        }

        public File getHtmlFile() { return htmlFile; }
        public File getWechatFile() { return wechatFile; }
        public File getImageDirectory() { return imageDirectory; }
        public int getElementCount() { return elementCount; }
        public int getImageCount() { return imageCount; }
        /**
         * True only when convertDocument was asked for a WeChat version and wrote one.
         */
        public boolean hasWechatVersion() { return wechatFile != null; }
    }
}
