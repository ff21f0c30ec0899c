/*
 * Loads a GO ontology file into a hash of integer GO ids to terms, then builds a level getter and
 * an enrichment object over that hash. It reads a gene-to-GO annotation file into the enrichment
 * object and parses it into gene-to-GO, GO-to-gene and per-level maps. The writers turn these maps
 * into tab-separated tables and look up each term's namespace and name in the same hash. init()
 * must run before any getter or writer, because curEnrich and GOdb stay null until then.
 */
package brasalor.bioDoer.GeneOntology.littleTools;

import brasalor.bioIO.GeneOntology.EnrichMent.GOLevelGetter;
import brasalor.bioIO.GeneOntology.EnrichMent.GOTermEnrichment;
import brasalor.bioIO.GeneOntology.EnrichMent.GObasicOboDatabase;
import brasalor.bioIO.GeneOntology.EnrichMent.GOoboTerm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import sybeLia.ArgsParser;

public class GOtermParser {

    
    private String oboFile;
    private String gene2GOFile;
    /**
     * Filled by init(); every getter reads its parsed maps from here.
     */
    private GOTermEnrichment curEnrich;
    /**
     * Kept after init() so the writers can turn an integer GO id into its namespace and name.
     */
    private GObasicOboDatabase GOdb;

    public String getOboFile() {
        return oboFile;
    }

    public void setOboFile(String oboFile) {
        this.oboFile = oboFile;
    }

    public String getGene2GOFile() {
        return gene2GOFile;
    }

    public void setGene2GOFile(String gene2GOFile) {
        this.gene2GOFile = gene2GOFile;
    }


    /**
     * The order matters: the database file is set before makeDB(), and readGene2GoFile() runs
     * before parseAllGO(), so the parse works on the annotations just read.
     */
    public void init() throws IOException {
        GOdb = new GObasicOboDatabase();
        
        GOdb.setDatabaseFile(oboFile);
        HashMap<Integer,GOoboTerm> goHashDb = GOdb.makeDB().getDbHash();
        GOLevelGetter glg = new GOLevelGetter(goHashDb);
        
        curEnrich=new GOTermEnrichment(glg);
        curEnrich.readGene2GoFile(gene2GOFile);
        curEnrich.parseAllGO();
        
    }
    public HashMap<String,HashSet<Integer>> getParsedGene2Go(){
        return curEnrich.getParsedGene2Go();
    }
    public HashMap<Integer,HashSet<String>> getParsedGo2Gene(){
        return curEnrich.getParsedGo2Genes();

    }
    public HashMap<Integer,HashSet<String>> getParsedGoAtLevel(int GoLevel){
        return curEnrich.getParsedLevelAt(GoLevel);
    }
    /**
     * Writes one row per (gene, GO id) pair in HashMap iteration order, so rows are not sorted;
     * every GO id must exist in the obo hash, because its term is used without a null check.
     */
    public void writeParsedGene2Go(File outFile) throws IOException{
        BufferedWriter bw=new BufferedWriter(new FileWriter(outFile));
        try {
        bw.write("GeneId\tGoId\tGoNameSpace\tGoName\n");
        HashMap<String,HashSet<Integer>> gene2Go=this.getParsedGene2Go();
        for (String geneId:gene2Go.keySet()){
            HashSet<Integer> GOs=gene2Go.get(geneId);
            for (int GoId:GOs){
                String nameSpace=GOdb.getDbHash().get(GoId).getNameSpace();
                String name=GOdb.getDbHash().get(GoId).getName();
                bw.write(geneId+"\t"+getGOFullId(GoId)+"\t"+nameSpace+"\t"+name+"\t"+"\n");
            }
        }
        bw.flush();
        } finally {
        bw.close();
        }
    }
    /**
     * Writes one row per (GO id, gene) pair; the namespace, name and padded id are computed once
     * per term, outside the gene loop.
     */
    public void writeParsedGo2Gene(File outFile) throws IOException{
        BufferedWriter bw=new BufferedWriter(new FileWriter(outFile));
        bw.write("GoId\tGoNameSpace\tGoName\tGeneId\n");
        HashMap<Integer,HashSet<String>> go2Gene=getParsedGo2Gene();
        for (int goId:go2Gene.keySet()){
            String nameSpace=GOdb.getDbHash().get(goId).getNameSpace();
            String name=GOdb.getDbHash().get(goId).getName();
            HashSet<String> Genes=go2Gene.get(goId);
            String GoId=getGOFullId(goId);
            for (String geneId:Genes){
                bw.write(GoId+"\t"+nameSpace+"\t"+name+"\t"+geneId+"\n");
            }
        }
        bw.flush();
        bw.close();
    }

    /**
     * Same layout as writeParsedGo2Gene, but the map comes from getParsedGoAtLevel for the given
     * level.
     */
    public void writeParsedGo2GeneAtLevels(File outFile, int GoLevels) throws IOException{
        BufferedWriter bw=new BufferedWriter(new FileWriter(outFile));
        bw.write("GoId\tGoNameSpace\tGoName\tGeneId\n");
        HashMap<Integer,HashSet<String>> go2Gene=getParsedGoAtLevel(GoLevels);
        for (int goId:go2Gene.keySet()){
            String nameSpace=GOdb.getDbHash().get(goId).getNameSpace();
            String name=GOdb.getDbHash().get(goId).getName();
            HashSet<String> Genes=go2Gene.get(goId);
            String GoId=getGOFullId(goId);
            for (String geneId:Genes){
                bw.write(GoId+"\t"+nameSpace+"\t"+name+"\t"+geneId+"\n");
            }
        }
        bw.flush();
        bw.close();
    }


    /**
     * Left-pads the number with zeros to seven digits, so 8150 becomes "GO:0008150"; ids of seven
     * or more digits get no padding, because 7-len is then zero or negative.
     */
    private String getGOFullId(int goId){
        StringBuilder sb = new StringBuilder();
        sb.append("GO:");
        String GoId = Integer.toString(goId);
        int len = GoId.length();
        for (int count = 0; count < 7-len; count++)
        {
            sb.append("0");
        }
        return sb.append(GoId).toString();
    }
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws IOException {
        
        ArgsParser ap=new ArgsParser();
        ap.addArgs("--oboFile", "Set the path to go-basic.obo file");
        ap.addArgs("--gene2Go", "Set input Gene2Go file, format as 'geneIdsepByComma\tgoIdsepByComma'");
        // The default "0" keeps the level-specific table turned off unless the option is given.
        ap.addArgs("--level", "Set if u want to get additional ParsedGo2GeneId File, should bigger than 1","0");
        if (ap.parseArgs(args)){
            String oboFileName=ap.getValue("--oboFile");
            String gene2Go=ap.getValue("--gene2Go");
            int level=Integer.parseInt(ap.getValue("--level"));
            
            // Output names are the input path plus fixed suffixes, so the files land beside the
            // gene2Go input.
            String outGene2Go=gene2Go+".TBtools.Parsed.Gene2Go.xls";
            String outGo2Gene=gene2Go+".TBtools.Parsed.Go2Gene.xls";
            String outGo2GeneAtLevel=gene2Go+".TBtools.Parsed.Go2Gene.Level"+Integer.toString(level)+".xls";
            
            GOtermParser gp=new GOtermParser();
            gp.setOboFile(oboFileName);
            gp.setGene2GOFile(gene2Go);
            gp.init();
            gp.writeParsedGene2Go(new File(outGene2Go));
            gp.writeParsedGo2Gene(new File(outGo2Gene));
            // Only levels of 2 or more produce the extra table, so the default 0 and a level of 1
            // both skip it.
            if (level>=2)
            {
                gp.writeParsedGo2GeneAtLevels(new File(outGo2GeneAtLevel), level);
            }
        }else{
            // When parsing fails, the error and the usage text go to stderr and nothing is
            // written.
            System.err.println(ap.getErrInfo());
            System.err.println(ap.getHelpinfo());
        }
        
    }
    
}
