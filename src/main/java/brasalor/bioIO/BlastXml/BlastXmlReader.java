package brasalor.bioIO.BlastXml;

import java.io.File;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Reads the iterations of a BLAST XML file one by one; getNextIteration gives null at the end.
 */
public class BlastXmlReader {

    private BlastXmlReaderBigFile reader;

    public void setTargetFile(File blastXml) throws IOException, XMLStreamException {
        close();
        reader = new BlastXmlReaderBigFile(blastXml);
    }

    /**
     * Closes the file currently being read, if any.
     */
    public void close() throws IOException, XMLStreamException {
        if (reader != null) {
            reader.close();
        }
    }

    public Iteration getNextIteration() throws IOException, XMLStreamException {
        if (reader.hasNext()) {
            return reader.getNext();
        }
        reader.close();
        return null;
    }
}
