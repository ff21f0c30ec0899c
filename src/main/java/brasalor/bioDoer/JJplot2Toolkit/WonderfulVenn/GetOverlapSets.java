package brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This class will take inSetHashMap and return the overlapped parts of the sets.<br>
 * Each key of the result is a comma-joined, sorted list of set titles; its value holds
 * the members shared by exactly those sets.<br>
 * Note: the input sets are modified while computing the overlap.
 */
public class GetOverlapSets {
    /**
     * input of sets: key: sets title, value:set members (HashSet)
     */
    private HashMap<String, HashSet<String>> inSetHashMap;
    public GetOverlapSets(){
    }
    public HashMap<String, HashSet<String>> getInSetHashMap() {
        return inSetHashMap;
    }
    public void setInSetHashMap(HashMap<String, HashSet<String>> inSetHashMap) {
        this.inSetHashMap = inSetHashMap;
    }
    /**
     * do the overlap
     * @return sets title to HashSet of overlapped members
     */
    public HashMap<String, HashSet<String>> getOverlap(){ 

        Iterator<String> setNameIterator = this.inSetHashMap.keySet().iterator();
        HashMap<String, HashSet<String>> curSetMap = new HashMap<String, HashSet<String>>();

        // An empty map makes next() throw NoSuchElementException, and a map that was never set
        // gives a NullPointerException, so at least one set is needed.
        String firstSetName = setNameIterator.next();
        // The first set is stored itself, not copied, so later steps strip members from the
        // caller's own set.
        curSetMap.put(firstSetName, this.inSetHashMap.get(firstSetName));
        while (setNameIterator.hasNext()){
            String curName = setNameIterator.next();
            // Each new set splits every existing region in two and adds its own leftovers; n sets
            // end as 2^n - 1 keys, empty regions included (the four sets in main give 15).
            curSetMap = getSeveralSetOvelap(curSetMap, curName, this.inSetHashMap.get(curName));
        }
        return curSetMap;
    }

    /**
     * 
     * @param curSetMap: current iteration of sets.
     * @param newTitle: new set title.
     * @param newSet: need to overlap with curmap
     * @return: the regions after adding newSet, keyed by comma-joined set titles
     */
    private HashMap<String, HashSet<String>> getSeveralSetOvelap(HashMap<String, HashSet<String>> curSetMap, String newTitle, HashSet<String> newSet){
        HashMap<String, HashSet<String>> returnHashMap = new HashMap<String, HashSet<String>>();
        //for each set in exist sets
        for (String curSetTitle: curSetMap.keySet()){
            //get the overlap.
            PairOverlapResult curPor = getPairSetOverlap(curSetMap.get(curSetTitle), newSet);

            // This is the same set object as the region's, now without the members it shares with
            // newSet.
            returnHashMap.put(curSetTitle, curPor.returnA);  

            // Put on every pass with the same newSet object, which shrinks each time, so the final
            // value holds only members found in no earlier region.
            returnHashMap.put(newTitle, curPor.returnB);

            // Titles are split on commas, so a title holding a comma would be read as several
            // names.
            String[] names = curSetTitle.split(",");
            String[] fixedNames = new String[names.length + 1];
            int curSize = names.length;
            System.arraycopy(names, 0, fixedNames, 0, curSize);
            fixedNames[curSize] = newTitle;
            // Sorting makes the key independent of map order and matches getOverlapSetStringKey;
            // "B,A" joined with "C" becomes "A,B,C".
            Arrays.sort(fixedNames);
            StringBuilder titleSb = new StringBuilder();
            for (String iterTitle: fixedNames){
               titleSb.append(iterTitle); titleSb.append(",");
            }
            titleSb.deleteCharAt(titleSb.length() - 1);
            returnHashMap.put(titleSb.toString(), curPor.commAB);
        }
        return returnHashMap;
    }

    /**
     * returnA is A minus B, returnB is B minus A, commAB is their intersection.
     */
    class PairOverlapResult{
        HashSet<String> returnA;
        HashSet<String> returnB;
        HashSet<String> commAB;
    }

    private PairOverlapResult getPairSetOverlap(HashSet<String> inSetA, HashSet<String> inSetB){
        // The intersection is built in a fresh copy before A and B are changed below.
        HashSet<String> commAB = new HashSet<String>();
        commAB.addAll(inSetA);
        commAB.retainAll(inSetB);

        // Both inputs lose their shared members in place and are returned as the same objects.
        inSetA.removeAll(commAB);
        inSetB.removeAll(commAB);
        PairOverlapResult por = new PairOverlapResult();
        por.returnA = inSetA;
        por.returnB = inSetB;
        por.commAB = commAB;
        return por;
    }

    /**
     * 
     * @param title: titles array of a overlap. e.g. 1, 3, 4 => "1,3,4"
     * @return the sorted titles joined by commas
     */
    public static String getOverlapSetStringKey(String ... title){
            StringBuilder curSb = new StringBuilder();
            // Sorts the caller's array in place when an array is passed directly.
            Arrays.sort(title);
            for (String curTitle: title){
               curSb.append(curTitle); curSb.append(",");
            }
            // With no titles the builder is empty and deleteCharAt(-1) throws.
            curSb.deleteCharAt(curSb.length() - 1);
            return curSb.toString();
    }

    public static void main(String[] args) throws Exception{
        HashSet<String> curA = new HashSet<String>();
        curA.add("0"); curA.add("1"); curA.add("2"); curA.add("7");
        HashSet<String> curB = new HashSet<String>();
        curB.add("3"); curB.add("2"); curB.add("7"); curB.add("B");
        HashSet<String> curC = new HashSet<String>();
        curC.add("4"); curC.add("5"); curC.add("7"); curC.add("C");
        HashSet<String> curD = new HashSet<String>();
        curD.add("1"); curD.add("3"); curD.add("7"); curD.add("D");
        HashMap<String, HashSet<String>> curHashMap = new HashMap<String, HashSet<String>>();
        curHashMap.put("A", curA); curHashMap.put("B", curB); curHashMap.put("C", curC); curHashMap.put("D", curD);
        GetOverlapSets gos = new GetOverlapSets();
        gos.setInSetHashMap(curHashMap);
        // After this call curA to curD have lost their shared members.
        HashMap<String, HashSet<String>> returnHasMap = gos.getOverlap();
        for (String key: returnHasMap.keySet()){
            System.err.println(key + "\t" + returnHasMap.get(key));
        }
    }


}
