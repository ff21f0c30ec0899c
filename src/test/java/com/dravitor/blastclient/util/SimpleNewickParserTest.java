/*
 * Parses one nested Newick string with SimpleNewickParser and checks the names, branch length and
 * child order of the resulting nodes, and that extractSpeciesNames returns the leaf names in
 * order.
 */
package com.dravitor.blastclient.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dravitor.blastclient.model.PhylogeneticTreeNode;
import java.util.List;
import org.junit.jupiter.api.Test;

class SimpleNewickParserTest {

    @Test
    void nestedTreeKeepsItsParentChildLinks() {
        // R labels the root after the outer parentheses; X labels the inner clade with branch
        // length 0.4.
        PhylogeneticTreeNode root = SimpleNewickParser.parse("(A:0.1,(B:0.2,C:0.3)X:0.4)R;");
        assertEquals("R", root.getName());
        assertFalse(root.isLeaf());
        assertEquals(2, root.getChildCount());
        PhylogeneticTreeNode clade = root.getChildren().get(1);
        assertEquals("X", clade.getName());
        assertEquals(0.4, clade.getBranchLength());
        assertEquals(List.of("B", "C"), clade.getChildren().stream().map(PhylogeneticTreeNode::getName).toList());
        // Only leaves are listed, so the internal labels X and R are left out.
        assertEquals(List.of("A", "B", "C"), SimpleNewickParser.extractSpeciesNames("(A:0.1,(B:0.2,C:0.3)X:0.4)R;"));
    }
}
