/*
 * Prints a mountain plot of a fixed dot-bracket structure: for each 1-based position, the count of
 * '(' minus ')' seen so far, tab-separated on standard error.
 */
package brasalor.bioDoer.GarteRoToolkit.miRCoverage;

public class MountainPlot {

    public void process() {
        String foldString = "((((((.((((((((((.....(((....((((((((((((((.(((((((((((.(((((((((((((.(((((....)))))........))))))))))))).))))).)))))).))))))))))))))..))).....))))))..))))))))))";
        char[] curCharArr = foldString.toCharArray();
        int len = curCharArr.length;
        int cummuHeight = 0;
        // Dots leave the height unchanged, so "((..))" gives 1 2 2 2 1 0.
        for (int curI = 0; curI < len; curI++) {
            if (curCharArr[curI] == '(') {
                cummuHeight++;
            } else if (curCharArr[curI] == ')') {
                cummuHeight--;
            }
            System.err.println((curI + 1) + "\t" + cummuHeight);
        }
    }

    public static void main(String[] args) {
        MountainPlot mp = new MountainPlot();
        mp.process();

    }

}
