/*
 * Wraps one StAX cursor over a BLAST XML file. The constructor reads forward to
 * BlastOutput_program to set the program type. hasNext moves the same cursor to the next Iteration
 * start element, and getNext consumes events up to the matching end, filling Iteration, Hit and
 * Hsp objects. All calls share that single cursor in this order, and close releases both the
 * parser and the file stream.
 */
package brasalor.bioIO.BlastXml;

import brasalor.bioIO.BlastXml.BlastConstants.BlastType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Streams the iterations (queries) of an NCBI BLAST XML file with StAX, one at a time. The DTD
 * named in the DOCTYPE is never fetched.
 */
public class BlastXmlReaderBigFile implements AutoCloseable {

    private final InputStream in;
    private final XMLStreamReader xr;
    private BlastType blastType;
    private boolean atIteration;

    public BlastXmlReaderBigFile(File blastXml) throws IOException, XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // DTD support and external entities are switched off, so the DOCTYPE reference is not
        // resolved.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        in = new FileInputStream(blastXml);
        try {
            xr = factory.createXMLStreamReader(in);
            while (xr.hasNext()) {
                // If BlastOutput_program never appears, this loop reads to the end of the
                // document. blastType then stays null and hasNext returns false.
                if (xr.next() == XMLStreamConstants.START_ELEMENT && "BlastOutput_program".equals(xr.getLocalName())) {
                    blastType = BlastType.of(xr.getElementText());
                    break;
                }
            }
        } catch (Exception e) {
            // The stream is opened before the parser, so a parser failure closes the stream here
            // and rethrows the original exception.
            try {
                in.close();
            } catch (IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
    }

    public BlastType getBlastType() {
        return blastType;
    }

    public boolean hasNext() throws IOException, XMLStreamException {
        while (!atIteration && xr.hasNext()) {
            // atIteration remembers an Iteration start that was already reached, so repeated
            // hasNext calls do not skip records.
            atIteration = xr.next() == XMLStreamConstants.START_ELEMENT && "Iteration".equals(xr.getLocalName());
        }
        return atIteration;
    }

    public Iteration getNext() throws IOException, XMLStreamException {
        if (!hasNext()) {
            return null;
        }
        atIteration = false;
        Iteration it = new Iteration();
        // hit and hsp point at the last opened Hit and Hsp, so each child element is filed under
        // its enclosing parent.
        Hit hit = null;
        Hsp hsp = null;
        while (xr.hasNext()) {
            int event = xr.next();
            if (event == XMLStreamConstants.END_ELEMENT && "Iteration".equals(xr.getLocalName())) {
                break;
            }
            if (event != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            String name = xr.getLocalName();
            switch (name) {
                case "Iteration_query-ID": it.queryId = xr.getElementText(); break;
                case "Iteration_query-def": it.queryDef = xr.getElementText(); break;
                case "Iteration_query-len": it.queryLen = xr.getElementText(); break;
                case "Hit": hit = new Hit(); it.hitArr.add(hit); break;
                case "Hit_id": hit.hitId = xr.getElementText(); break;
                case "Hit_def": hit.hitDef = xr.getElementText(); break;
                case "Hit_accession": hit.hitAccession = xr.getElementText(); break;
                case "Hit_len": hit.hitLen = xr.getElementText(); break;
                case "Hsp": hsp = new Hsp(); hit.hitHspArr.add(hsp); break;
                default:
                    // Every other Hsp_ element is stored under its name, so the Hsp getters can
                    // see any of them. Container and statistics elements are ignored.
                    if (hsp != null && name.startsWith("Hsp_")) {
                        hsp.fields.put(name, xr.getElementText());
                    }
            }
        }
        return it;
    }

    public void close() throws IOException, XMLStreamException {
        // XMLStreamReader.close does not close the underlying input source, so the stream is
        // closed separately.
        xr.close();
        in.close();
    }
}
