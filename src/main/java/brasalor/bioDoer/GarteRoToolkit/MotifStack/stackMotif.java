/*
 * Finds the files ending in .pcm in the directory given to setInDir and opens each with
 * BioFileReader, reading it line by line to the end and then closing it.
 */
package brasalor.bioDoer.GarteRoToolkit.MotifStack;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import sybeLia.FileReader.BioFileReader;

public class stackMotif {
    private File inDir;

    public void setInDir(File inDir) {
        this.inDir = inDir;
    }

    public void process() throws IOException {
        // setInDir must be called before process, since inDir is dereferenced here.
        File[] pcmFiles = inDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(".pcm");
            }
        });
        for (File curPcm: pcmFiles){
            BioFileReader bio = new BioFileReader(curPcm);
            String inLine;
            while ((inLine = bio.readLine()) != null){

            }
            bio.close();
        }
    }

}
