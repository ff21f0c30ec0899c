/*
 * Draws a NetworkInfo layout as a panel of circles and lines. Each position becomes a small circle
 * element, and each named link becomes a line between the circles of its two endpoints. A link's
 * style depends on whether its id marks a within-fragment link.
 */
package brasalor.bioDoer.GarteRoToolkit.Network;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import gartero.OtherTools.ColorPalette;
import gartero.OtherTools.Scalar;
import gartero.engine.JIGConstants;
import gartero.engine.JIGElement;
import gartero.engine.JIGSubPanel;

public class VizGFA {
    public static JIGSubPanel visualize(NetworkInfo ni, int width, int height){
        JIGSubPanel subPanel=new JIGSubPanel();
        // Each axis gets a Scalar built with 0 and the panel size as both of its range pairs,
        // matching the area the layout was fitted into.
        Scalar xScalar=new Scalar(0, width, 0, width);
        Scalar yScalar=new Scalar(0, height, 0, height);
        subPanel.setPanelScalarX(xScalar);
        subPanel.setPanelScalarY(yScalar);
        LinkedHashMap<String, double[]> node2Pos=ni.node2Pos;
        HashMap<String, JIGElement> name2Ele=new HashMap<>();
        for(String curNode:node2Pos.keySet()){
            double[] curPos=node2Pos.get(curNode);
            JIGElement curEle=new JIGElement();
            curEle.setElementType(JIGConstants.ElementType.Circle);
            // The circle is given by its bounding corners 5 units to each side of the position,
            // which is a 10x10 marker centred on the node.
            curEle.setPoints(new Point2D[]{new Point2D.Double(curPos[0]-5,curPos[1]-5),
                    new Point2D.Double(curPos[0]+5,curPos[1]+5)});
            curEle.setFillColor(Color.RED);
            curEle.setFillAlpha(0);
            subPanel.addElement(curEle);
            // Links look up their endpoint elements by node name through this map.
            name2Ele.put(curNode,curEle);
        }
        LinkedHashMap<String, String[]> nodeLinks=ni.nodeLinks;
        JIGElement interLinkStyle=new JIGElement();
        interLinkStyle.setElementType(JIGConstants.ElementType.Line);
        interLinkStyle.setDrawColor(Color.DARK_GRAY);
        interLinkStyle.setDrawStroke(5);
        interLinkStyle.setSkipSelection(false);

        JIGElement intraLinkStyle=new JIGElement();
        intraLinkStyle.setElementType(JIGConstants.ElementType.Line);
        intraLinkStyle.setDrawColor(Color.BLACK);
        intraLinkStyle.setDrawStroke(1);
        ArrayList<Color> colorArr=ColorPalette.selfdefined_26();
        int ci=0;
        HashMap<String,Color> edge2Color=new HashMap<>();
        for(String edgeId:nodeLinks.keySet()){
            String[] linkStr=nodeLinks.get(edgeId);
            // Every link's endpoints are printed to standard error.
            System.err.println("linkStr:"+linkStr[0]+" <=> "+linkStr[1]);
            // Ids containing "_seg" come from edges inside one fragment. The prefix is the
            // fragment id, so all links of one fragment share a colour: the first 26 fragments
            // take palette colours in order, later ones a random colour, with a 5-wide stroke.
            // Other ids are drawn thin and black.
            if(edgeId.contains("_seg")){
                String edgeName=edgeId.substring(0,edgeId.indexOf("_seg"));
                if(!edge2Color.containsKey(edgeName)){
                    if(ci>=26){
                        edge2Color.put(edgeName, ColorPalette.getRandColor());
                    }
                    else {
                        edge2Color.put(edgeName, colorArr.get(ci++));
                    }
                }
                interLinkStyle.setDrawColor(edge2Color.get(edgeName));
                subPanel.addLink(name2Ele.get(linkStr[0]),name2Ele.get(linkStr[1]),interLinkStyle);
            }
            else{
                subPanel.addLink(name2Ele.get(linkStr[0]),name2Ele.get(linkStr[1]),intraLinkStyle);
            }
        }
        return subPanel;
    }
}
