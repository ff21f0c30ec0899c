package brasalor.bioIO.GTF;

import brasalor.bioIO.GFF.ExtractFeaturefromGFF3andGenome;

import java.io.IOException;

/**
 * The GTF form of the feature extractor. GTF records get GFF3 ID/Parent keys first, so both the
 * GTF keys (transcript_id) and Parent can group features. Everything is released inside process.
 */
public class ExtractFeaturefromGTFandGenome extends ExtractFeaturefromGFF3andGenome {

    public void setGtfFile(String gtfFile) {
        setGff3File(gtfFile);
    }

    @Override
    public StringBuffer process(String featureTag, String idTag, boolean retainAttr) throws IOException {
        try {
            return super.process(featureTag, idTag, retainAttr);
        } finally {
            close();
        }
    }
}
