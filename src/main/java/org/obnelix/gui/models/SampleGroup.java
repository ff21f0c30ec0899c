/*
 * Keeps one condition's sample IDs in insertion order and gives each new group a display colour
 * from a fixed palette.
 */
package org.obnelix.gui.models;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * A named group of samples (one condition). The panels change it in place.
 */
public class SampleGroup {
    private static final Color[] PALETTE = {
        new Color(204, 229, 255), new Color(255, 221, 204), new Color(214, 245, 214),
        new Color(255, 240, 179), new Color(230, 214, 255), new Color(255, 214, 232)
    };
    /**
     * Shared by every group and never reset, so the colours keep cycling across all groups created
     * in the process.
     */
    private static int nextColor = 0;

    private final String name;
    private final List<String> samples = new ArrayList<>();
    private final Color color;

    public SampleGroup(String name) {
        this.name = name;
        // The class lock stops two groups built at the same time from taking the same counter
        // value; the seventh group reuses the first colour.
        synchronized (SampleGroup.class) {
            this.color = PALETTE[nextColor++ % PALETTE.length];
        }
    }

    public String getName() {
        return name;
    }

    /** The live list, in the order the samples were added. */
    public List<String> getSamples() {
        return samples;
    }

    public int getSampleCount() {
        return samples.size();
    }

    public Color getColor() {
        return color;
    }

    public boolean containsSample(String sampleId) {
        return samples.contains(sampleId);
    }

    public void addSample(String sampleId) {
        // Duplicates are not checked, and removeSample removes only the first occurrence.
        samples.add(sampleId);
    }

    public void removeSample(String sampleId) {
        samples.remove(sampleId);
    }

    @Override
    public String toString() {
        return name;
    }
}
