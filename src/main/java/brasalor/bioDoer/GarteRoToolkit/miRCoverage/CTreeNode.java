/*
 * Reads an RNA secondary structure in dot-bracket form, turns its base pairs into a tree of nested
 * pairs, and writes x/y drawing coordinates for the arm that holds the deepest pair. build matches
 * brackets with a stack, calcDepth numbers each node's nesting level, and getMaxDeepNode picks the
 * innermost pair. build then lays out that pair's terminal loop, and calcXYPos climbs the parent
 * chain outward, writing each pair and the gaps beside it. Every output line is "position base x
 * y", with a 0-based index into the sequence, and is also echoed to standard error. The writer
 * field is opened and closed inside build, so calcXYPos only works during a build call.
 */
package brasalor.bioDoer.GarteRoToolkit.miRCoverage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

/**
 * One node per base pair, plus a root node with no bracket of its own that holds the outermost
 * pairs as its children.
 */
public class CTreeNode {
    /**
     * Null only for the root; it is set when the closing bracket is matched, so every parent chain
     * ends at the root.
     */
    public CTreeNode parent;
    /**
     * 0-based index of the '(' in the fold string, which is also the index of that base in the
     * sequence.
     */
    public int Lpos;
    /**
     * Index of the matching ')'; the bases enclosed by this pair lie strictly between Lpos and
     * Rpos.
     */
    public int Rpos;
    /**
     * Nesting level: 0 for the root and 1 for outermost pairs; valid only after calcDepth has run.
     */
    public int depth;
    /**
     * Stays null until a first child is added, except on the root, which starts with an empty
     * list; the tree code tests for null to detect leaves.
     */
    public ArrayList<CTreeNode> children;

    /**
     * Runs build on an embedded sequence and its fold, writing coordinates to a fixed output file.
     */
    public static void main(String[] args) throws IOException {
        File outPosFile = new File("C:\\Users\\user\\Desktop\\miRFold.pos.xls");
        String inSeq = "UUCAGUCGUAAUGGGUGCUCUGAGAACGGCAUUUCAAAUGCUGGUUGAUGCURUAAAAUCAGUGCAGGAGGAGAAUACAGUGUUCCAACACCUCCUGAGAGACAUCAAAUCUACACUGGACUCUCUACAACCACUCAUAAAAAAAUAUAACGCGAAAGAGGGACUAUAAAAUUUUGCAAUACAGACAGAGGAGGGAGCAAAUCUUGUUCAAAAGUCCACACGCCAACUUUGCUGCACUUUUGAACAAGAUUUGCUCCCUCCUCCAUCUGUAUUGCAAAUUUGCAGUCCCUCUUUCGGGUUAUAUUUUUUUAUGAGUGGUUGUAGAGAGUCAAGUGUGGAUUUGAUGUUUCUGGGGAGGUGUUCGAACAUUGUAUUCUCCUCCUCAGCUGGUUUCACAGCACAAACCGCAUUUAAAAUGCCGUGACCAAAGCCACAUACAUAAUUACGAAAAGA";
        String inFold = ".....(((((((..(((((.((...(((((((((.((((((.((((..((((...((((((((..((((((((((((((((((((.((((((((((.((((((((((((((((((((.(((((((((((((((((((((((((((((((((.(((((((((((((.((((..(((((((((((((..((((((((((((((((((((((((((((...((.((.......)))).))))))))))))))))))))))))))))..))))))))))))))))).))))))))))))).))))))))))))))))))))))))))))))))).)))))))))))))))))))).)))))))))).))))))))))))))))))))..))))))))...))))..)))))))))).)))))))))...)).)).))).......))))))).....";

        CTreeNode ctn = new CTreeNode();
        ctn.build(inSeq, inFold, outPosFile);
    }

    /**
     * The parent is printed as a fixed word because printing it would print its children, this
     * node among them, and recurse without end.
     */
    public String toString() {
        return "CTreeNode{" +
                "parent=" + "NOPrintForStack" +
                ", Lpos=" + Lpos +
                ", Rpos=" + Rpos +
                ", depth=" + depth +
                ", children=" + children +
                '}';
    }


    private final float misInterval = 1.5f;
    /**
     * Shared by build and calcXYPos; it is created at the start of build and closed at its end.
     */
    private BufferedWriter bw;

    public void build(String inSeq, String inFold, File outPosFile) throws IOException {
        bw = new BufferedWriter(new FileWriter(outPosFile));

        // match each ')' with its '(' to build the tree of base pairs
        Stack<CTreeNode> bracketStack = new Stack<CTreeNode>();
        char[] structureArr = inFold.toCharArray();

        // The root sits at the bottom of the stack, so after a closed pair is popped, peek finds
        // its enclosing pair or the root.
        CTreeNode rootNode = new CTreeNode();
        rootNode.children = new ArrayList<CTreeNode>();
        bracketStack.push(rootNode);

        int size = structureArr.length;
        for (int curPos = 0; curPos < size; curPos++) {
            int Lpos;
            int Rpos;
            char curStatus = structureArr[curPos];
            // Dots and any other characters are skipped; only '(' and ')' shape the tree.
            if (curStatus == '.') continue;
            else if (curStatus == '(') {
                CTreeNode curNode = new CTreeNode();
                Lpos = curPos;
                curNode.Lpos = Lpos;
                bracketStack.push(curNode);
            } else if (curStatus == ')') {
                Rpos = curPos;
                // The top of the stack is the most recent unclosed '(', which is the partner of
                // this ')'.
                CTreeNode curNode = bracketStack.pop();
                curNode.Rpos = Rpos;
                CTreeNode parentNode = bracketStack.peek();
                if (parentNode.children == null) {
                    parentNode.children = new ArrayList<CTreeNode>();
                }
                parentNode.children.add(curNode);
                curNode.parent = parentNode;
            }
        }

        // Depths must be set before getMaxDeepNode, which compares them.
        calcDepth(rootNode);

        // Innermost pair of the deepest branch; when two leaves are equally deep, the first one
        // found left to right wins.
        CTreeNode deepestNode = getMaxDeepNode(rootNode);

        // unpaired bases of the terminal loop
        String baseLoopSeq = inSeq.substring(deepestNode.Lpos + 1, deepestNode.Rpos);

        String leftPart;
        String rightPart;

        // The loop is split into a left side at x = -1.5 and a right side at x = 1.5, and the
        // bases nearest the loop's middle sit at x = -1 and x = 1 on row 0. For a 4-base loop at
        // Lpos 10 the lines are 12 at (-1,0), 11 at (-1.5,1), 13 at (1,0) and 14 at (1.5,1).
        if (baseLoopSeq.length() % 2 == 0) {
            int halfLen = baseLoopSeq.length() / 2;
            leftPart = baseLoopSeq.substring(0, halfLen);
            rightPart = baseLoopSeq.substring(halfLen);

            char[] leftArr = leftPart.toCharArray();
            int leftX = -1;
            int leftY = 0;
            // The last base of the left half is index Lpos + halfLen and takes the top of the loop
            // at x = -1, y = 0.
            System.err.println(deepestNode.Lpos + halfLen + " " + leftArr[leftArr.length - 1] + " " + leftX + " " + leftY);
            bw.write(deepestNode.Lpos + halfLen + " " + leftArr[leftArr.length - 1] + " " + leftX + " " + leftY);
            bw.newLine();
            // Walks back toward the closing pair, one row higher in y with each base.
            for (int i = leftArr.length - 2; i >= 0; i--) {
                leftY++;
                System.err.println((deepestNode.Lpos + 1 + i) + " " + leftArr[i] + " " + (-1.5) + " " + leftY);
                bw.write((deepestNode.Lpos + 1 + i) + " " + leftArr[i] + " " + (-1.5) + " " + leftY);
                bw.newLine();
            }

            int rightX = 1;
            int rightY = 0;
            char[] rightArr = rightPart.toCharArray();
            // The first right-half base is index Lpos + halfLen + 1, mirrored at x = 1, y = 0.
            System.err.println(deepestNode.Lpos + halfLen + 1 + " " + rightArr[0] + " " + rightX + " " + rightY);
            bw.write(deepestNode.Lpos + halfLen + 1 + " " + rightArr[0] + " " + rightX + " " + rightY);
            bw.newLine();
            for (int i = 1; i < rightArr.length; i++) {
                rightY++;
                System.err.println(deepestNode.Lpos + halfLen + 1 + i + " " + rightArr[i] + " " + (1.5) + " " + rightY);
                bw.write(deepestNode.Lpos + halfLen + 1 + i + " " + rightArr[i] + " " + (1.5) + " " + rightY);
                bw.newLine();
            }

        } else {
            // For a 5-base loop at Lpos 10, halfLen is 2: indices 11 and 12 go left, 13 is the
            // middle, and 14 and 15 go right.
            int halfLen = baseLoopSeq.length() / 2;
            leftPart = baseLoopSeq.substring(0, halfLen);
            rightPart = baseLoopSeq.substring(halfLen + 1);  // the middle base at halfLen is written on its own at x = 0


            char[] leftArr = leftPart.toCharArray();
            int leftX = -1;
            int leftY = 0;
            System.err.println(deepestNode.Lpos + halfLen + " " + leftArr[leftArr.length - 1] + " " + leftX + " " + leftY);
            bw.write(deepestNode.Lpos + halfLen + " " + leftArr[leftArr.length - 1] + " " + leftX + " " + leftY);
            bw.newLine();
            for (int i = leftArr.length - 2; i >= 0; i--) {
                leftY++;
                System.err.println((deepestNode.Lpos + 1 + i) + " " + leftArr[i] + " " + (-1.5) + " " + leftY);
                bw.write((deepestNode.Lpos + 1 + i) + " " + leftArr[i] + " " + (-1.5) + " " + leftY);
                bw.newLine();
            }

            // The middle base, index Lpos + halfLen + 1, sits alone at x = 0, y = 0 between the
            // two halves.
            System.err.println(deepestNode.Lpos + halfLen + 1 + " " + baseLoopSeq.substring(halfLen, halfLen + 1) + " " + 0 + " " + 0);
            bw.write(deepestNode.Lpos + halfLen + 1 + " " + baseLoopSeq.substring(halfLen, halfLen + 1) + " " + 0 + " " + 0);
            bw.newLine();

            int rightX = 1;
            int rightY = 0;
            char[] rightArr = rightPart.toCharArray();
            // The right half starts one index later than in the even case because the middle base
            // comes first.
            System.err.println(deepestNode.Lpos + halfLen + 2 + " " + rightArr[0] + " " + rightX + " " + rightY);
            bw.write(deepestNode.Lpos + halfLen + 2 + " " + rightArr[0] + " " + rightX + " " + rightY);
            bw.newLine();
            for (int i = 1; i < rightArr.length; i++) {
                rightY++;
                System.err.println(deepestNode.Lpos + halfLen + 2 + i + " " + rightArr[i] + " " + (1.5) + " " + rightY);
                bw.write(deepestNode.Lpos + halfLen + 2 + i + " " + rightArr[i] + " " + (1.5) + " " + rightY);
                bw.newLine();
            }
        }

        // Each half fills rows 0 to loopLength/2 - 1, so the innermost pair goes on row
        // loopLength/2.
        calcXYPos(deepestNode, inSeq, baseLoopSeq.length() / 2);
        bw.close();
    }

    // walks from the innermost pair up to the root, placing paired bases and the unpaired gaps between them
    private void calcXYPos(CTreeNode deepestNode, String inSeq, int Y) throws IOException {
        if (deepestNode.parent != null) {
            System.err.println(deepestNode.Lpos + " " + inSeq.charAt(deepestNode.Lpos) + " " + (-1) + " " + Y);
            bw.write(deepestNode.Lpos + " " + inSeq.charAt(deepestNode.Lpos) + " " + (-1) + " " + Y);
            bw.newLine();
            System.err.println(deepestNode.Rpos + " " + inSeq.charAt(deepestNode.Rpos) + " " + (1) + " " + Y);
            bw.write(deepestNode.Rpos + " " + inSeq.charAt(deepestNode.Rpos) + " " + (1) + " " + Y);
            bw.newLine();
            Y = Y + 1;
            String LeftP = "";
            String RightP = "";
            System.err.println("Check: " + deepestNode.Lpos + " " + deepestNode.Rpos);
            System.err.println("Check: " + deepestNode.parent.Lpos + " " + deepestNode.parent.Rpos);

            // An outermost pair: every base before and after it in the sequence, paired or not, is
            // laid out as the two tails, and the climb ends here.
            if (deepestNode.parent.depth == 0) {
                System.err.println("Coming to Root:" + deepestNode.depth + " " + deepestNode.Lpos + " " + deepestNode.Rpos);
                if (deepestNode.Lpos > 0) {
                    String remainLP = inSeq.substring(0, deepestNode.Lpos);
                    for (int i = 0; i < remainLP.length(); i++) {
                        // The base just left of Lpos gets row Y and earlier bases go higher, so
                        // index 0 ends on top at Y + length - 1.
                        System.err.println(i + " " + remainLP.charAt(i) + " " + (-1.5) + " " + (Y + remainLP.length() - 1 - i));
                        bw.write(i + " " + remainLP.charAt(i) + " " + (-1.5) + " " + (Y + remainLP.length() - 1 - i));
                        bw.newLine();
                    }
                }

                if (deepestNode.Rpos < inSeq.length()) {
                    // Bases after the pair climb the right side, with Rpos + 1 on row Y; the run
                    // is empty when the pair ends the sequence.
                    String remainRP = inSeq.substring(deepestNode.Rpos + 1);
                    for (int i = 0; i < remainRP.length(); i++) {
                        System.err.println((deepestNode.Rpos + 1 + i) + " " + remainRP.charAt(i) + " " + (1.5) + " " + (Y + i));
                        bw.write((deepestNode.Rpos + 1 + i) + " " + remainRP.charAt(i) + " " + (1.5) + " " + (Y + i));
                        bw.newLine();
                    }
                }
            } else {
                // True when at least one base lies between the parent's '(' and this '('; all such
                // bases, including those of any sibling pairs, are placed as one run.
                if (deepestNode.parent.Lpos < deepestNode.Lpos - 1) {
                    LeftP = inSeq.substring(deepestNode.parent.Lpos + 1, deepestNode.Lpos);
                    // Reversed so that charAt(i) is the base i + 1 steps left of this '(': with
                    // parent Lpos 5 and Lpos 9, the gap 6, 7, 8 maps 8 to Y, 7 to Y+1 and 6 to
                    // Y+2.
                    LeftP = new StringBuilder(LeftP).reverse().toString();
                    for (int i = LeftP.length() - 1; i >= 0; i--) {
                        System.err.println((deepestNode.Lpos - 1 - i) + " " + LeftP.charAt(i) + " " + (-1.5) + " " + (Y + i));
                        bw.write((deepestNode.Lpos - 1 - i) + " " + LeftP.charAt(i) + " " + (-1.5) + " " + (Y + i));
                        bw.newLine();
                    }
                }

                if (deepestNode.Rpos < deepestNode.parent.Rpos - 1) {
                    // Right-gap bases go up from Rpos + 1 on row Y, mirroring the left gap.
                    RightP = inSeq.substring(deepestNode.Rpos + 1, deepestNode.parent.Rpos);
                    for (int i = 0; i < RightP.length(); i++) {
                        System.err.println((deepestNode.Rpos + 1 + i) + " " + RightP.charAt(i) + " " + (1.5) + " " + (Y + i));
                        bw.write((deepestNode.Rpos + 1 + i) + " " + RightP.charAt(i) + " " + (1.5) + " " + (Y + i));
                        bw.newLine();
                    }
                }
                // The parent pair goes above the longer gap: a left gap of 3 and a right gap of 1
                // put it at Y + 3.
                int maxLen = LeftP.length();
                if (maxLen < RightP.length()) {
                    maxLen = RightP.length();
                }
                calcXYPos(deepestNode.parent, inSeq, Y + maxLen);
            }
        }
    }


    /**
     * Sets depth top-down from the root, one more than the parent. Leaves are set directly,
     * because their children list is null and could not be iterated, so call this only on a node
     * with a non-null list, such as the root.
     */
    private void calcDepth(CTreeNode curNode) {
        if (curNode.parent == null) {
            curNode.depth = 0;
        } else {
            curNode.depth = curNode.parent.depth + 1;
        }

        for (CTreeNode inNode : curNode.children) {
            if (inNode.children != null) {
                calcDepth(inNode);
            } else {
                inNode.depth = curNode.depth + 1;
            }
        }
    }


    private void printTrace(CTreeNode curNode, String inFold) {
        for (CTreeNode inNode : curNode.children) {
            System.err.println(inFold.substring(inNode.Lpos, inNode.Rpos + 1));
            if (inNode.children != null) {
                printTrace(inNode, inFold);
            }
        }
    }

    /**
     * Returns the deepest leaf under curNode by asking each child subtree for its deepest leaf and
     * keeping the one with the greatest depth. A node whose children list is null is its own
     * answer, and the strict comparison keeps the leftmost leaf on ties.
     */
    private CTreeNode getMaxDeepNode(CTreeNode curNode) {
        if (curNode.children == null) {
            return curNode;
        } else {
            ArrayList<CTreeNode> allLeafNode = new ArrayList<CTreeNode>();
            for (CTreeNode inNode : curNode.children) {
                if (inNode.children != null) {
                    allLeafNode.add(getMaxDeepNode(inNode));
                } else {
                    allLeafNode.add(inNode);
                }
            }

            int maxDepth = 0;
            CTreeNode maxNode = new CTreeNode();
            for (CTreeNode curLeafNode : allLeafNode) {
                if (maxDepth < curLeafNode.depth) {
                    maxDepth = curLeafNode.depth;
                    maxNode = curLeafNode;
                }
            }
            return maxNode;
        }
    }
}
