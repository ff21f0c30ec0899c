package brasalor.bioIO.GTF;

import brasalor.bioIO.GFF.ExtractFeaturefromGFF3andGenome;

/**
 * The GTF form of the feature extractor. GTF records get GFF3 ID/Parent keys first, so both the
 * GTF keys (transcript_id) and Parent can group features.
 */
public class ExtractFeaturefromGTFandGenome extends ExtractFeaturefromGFF3andGenome {

    public void setGtfFile(String gtfFile) {
        setGff3File(gtfFile);
    }
}
