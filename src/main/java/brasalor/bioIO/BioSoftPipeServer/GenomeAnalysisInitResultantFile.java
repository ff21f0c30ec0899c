package brasalor.bioIO.BioSoftPipeServer;

import java.io.File;

/**
 * Class for storing output file names
 */
public class GenomeAnalysisInitResultantFile{
    /**
     * Set by GenomeAnalysisInit.process(); every file lies in its working directory.
     */
    public File cdsFile;
    public File pepFile;
    public File genomeFile;
    public File gxfFile;
}
