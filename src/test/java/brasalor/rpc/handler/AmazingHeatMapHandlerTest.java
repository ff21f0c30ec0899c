package brasalor.rpc.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class AmazingHeatMapHandlerTest {

    @TempDir
    Path dir;

    /** Label texts of the given names, ordered by the x (columns) or y (rows) attribute. */
    private static List<String> order(NodeList texts, List<String> names, String axis) {
        return IntStream.range(0, texts.getLength()).mapToObj(i -> (Element) texts.item(i))
            .filter(t -> names.contains(t.getTextContent()))
            .sorted(Comparator.comparingDouble(t -> Double.parseDouble(t.getAttribute(axis))))
            .map(Element::getTextContent).collect(Collectors.toList());
    }

    @Test
    void heatMapFollowsTheRowTreeClustersColumnsAndColoursGroups() throws Exception {
        Path matrix = dir.resolve("m.tsv");
        Files.writeString(matrix, "id\tS1\tS2\tS3\tS4\ng1\t1\t8\t1.2\t7.9\ng2\t5\t2\t5.1\t2.2\ng3\t9\t0\t8.8\t0.1\n");
        Path groups = dir.resolve("groups.txt");
        Files.writeString(groups, "g1\tup\ng2\tup\ng3\tdown\n");
        Path colours = dir.resolve("colours.txt");
        Files.writeString(colours, "down\t0,128,0\n");
        Path out = dir.resolve("out").resolve("heatmap.svg");
        Map<String, Object> options = new HashMap<>();
        options.put("rowNwk", "((g3:1,g1:1):1,g2:2);");
        options.put("rowGroupPath", groups.toString());
        options.put("rowColorPath", colours.toString());
        Map<String, Object> params = new HashMap<>();
        params.put("matrixPath", matrix.toString());
        params.put("outputPath", out.toString());
        params.put("options", options);

        Map<?, ?> result = (Map<?, ?>) new AmazingHeatMapHandler().handle("AmazingHeatMap.process", params);

        assertEquals(true, result.get("ok"));
        Element svg = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out.toFile()).getDocumentElement();
        NodeList texts = svg.getElementsByTagName("text");
        // Rows in the order of the tree's leaves.
        assertEquals(List.of("g3", "g1", "g2"), order(texts, List.of("g1", "g2", "g3"), "y"));
        // Without a column tree, the columns are clustered: S1 with S3, S2 with S4.
        List<String> cols = order(texts, List.of("S1", "S2", "S3", "S4"), "x");
        assertEquals(1, Math.abs(cols.indexOf("S1") - cols.indexOf("S3")), cols.toString());
        assertEquals(1, Math.abs(cols.indexOf("S2") - cols.indexOf("S4")), cols.toString());
        String body = Files.readString(out);
        // The largest value takes the top of the ramp, the "down" group its colour.
        assertTrue(body.contains("fill=\"rgb(165,0,38)\""));
        assertTrue(body.contains("fill=\"rgb(0,128,0)\""));
    }
}
