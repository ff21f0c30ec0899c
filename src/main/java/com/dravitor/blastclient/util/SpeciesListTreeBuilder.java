/*
 * Turns a flat list of species identifiers into a two-level display tree: a root node, up to six
 * category nodes, and one leaf per species. The public builder checks the list and hands it to the
 * categorizer. The categorizer formats each name and tests it against five keyword predicates in a
 * fixed order, with "Other Plants" as the fallback. Categories are attached to the root only if
 * they received at least one species, so the root's children depend on the input.
 */
package com.dravitor.blastclient.util;

import com.dravitor.blastclient.model.PhylogeneticTreeNode;

import java.util.List;

/**
 * Utility class to build phylogenetic tree structure directly from species list.
 */
public class SpeciesListTreeBuilder {
    
    /**
     * Build a phylogenetic tree from the species list.
     * Creates a structure with species organized by category for easy selection.
     */
    public static PhylogeneticTreeNode buildTreeFromSpeciesList(List<String> speciesList) {
        // Rejecting null or empty input here means every returned root has at least one category
        // child, since each species lands in some category.
        if (speciesList == null || speciesList.isEmpty()) {
            throw new IllegalArgumentException("Species list cannot be null or empty");
        }
        
        // The third constructor argument is false for the root and category nodes and true only
        // for species leaves.
        PhylogeneticTreeNode root = new PhylogeneticTreeNode("Phylogenetic Tree (33 Species)", null, false);
        
        // Create category nodes
        addCategorizedSpecies(root, speciesList);
        
        return root;
    }
    
    
    /**
     * Organize species into categories for better UI
     */
    private static void addCategorizedSpecies(PhylogeneticTreeNode root, List<String> speciesList) {
        // Create category nodes
        PhylogeneticTreeNode fruits = new PhylogeneticTreeNode("Fruit Crops", null, false);
        PhylogeneticTreeNode vegetables = new PhylogeneticTreeNode("Vegetable Crops", null, false);
        PhylogeneticTreeNode cereals = new PhylogeneticTreeNode("Cereal Crops", null, false);
        PhylogeneticTreeNode legumes = new PhylogeneticTreeNode("Legume Crops", null, false);
        PhylogeneticTreeNode trees = new PhylogeneticTreeNode("Tree Species", null, false);
        PhylogeneticTreeNode others = new PhylogeneticTreeNode("Other Plants", null, false);
        
        // Categorize each species
        for (String species : speciesList) {
            // Only the displayed label has underscores replaced; the predicates below still
            // receive the raw string, and a null element throws a NullPointerException here.
            String displayName = formatSpeciesName(species);
            PhylogeneticTreeNode leafNode = new PhylogeneticTreeNode(displayName, null, true);
            
            // The else-if chain means the first matching predicate wins, so a name holding
            // keywords of two categories lands in the earlier one. For example "Citrus_sinensis"
            // lowercases to "citrus_sinensis", contains "citrus" and goes under Fruit Crops
            // without reaching the other tests. Duplicate entries become separate leaves.
            if (isFruitCrop(species)) {
                fruits.add(leafNode);
            } else if (isVegetableCrop(species)) {
                vegetables.add(leafNode);
            } else if (isCerealCrop(species)) {
                cereals.add(leafNode);
            } else if (isLegumeCrop(species)) {
                legumes.add(leafNode);
            } else if (isTreeSpecies(species)) {
                trees.add(leafNode);
            } else {
                others.add(leafNode);
            }
        }
        
        // Add non-empty category nodes
        if (fruits.getChildCount() > 0) root.add(fruits);
        // Together with the fruit check above, these lines keep a fixed category order under the
        // root and drop any category that received no species.
        if (vegetables.getChildCount() > 0) root.add(vegetables);
        if (cereals.getChildCount() > 0) root.add(cereals);
        if (legumes.getChildCount() > 0) root.add(legumes);
        if (trees.getChildCount() > 0) root.add(trees);
        if (others.getChildCount() > 0) root.add(others);
    }
    
    
    /**
     * Format species name: replace underscores with spaces
     */
    private static String formatSpeciesName(String species) {
        return species.replace('_', ' ');
    }
    
    /**
     * Categorize species by crop type
     */
    private static boolean isFruitCrop(String species) {
        // Each predicate lowercases its own copy, so matching ignores case. Keywords match as
        // substrings anywhere in the name, not as whole genus words.
        species = species.toLowerCase();
        return species.contains("citrus") || species.contains("malus") || 
               species.contains("prunus") || species.contains("pyrus") ||
               species.contains("fragaria") || species.contains("musa") ||
               species.contains("ananas") || species.contains("vitis") ||
               species.contains("dimocarpus") || species.contains("nephelium") ||
               species.contains("actinidia");
    }
    
    private static boolean isVegetableCrop(String species) {
        species = species.toLowerCase();
        return species.contains("solanum") || species.contains("capsicum") ||
               species.contains("daucus") || species.contains("ipomoea") ||
               species.contains("manihot");
    }
    
    private static boolean isCerealCrop(String species) {
        species = species.toLowerCase();
        return species.contains("zea") || species.contains("oryza") ||
               species.contains("triticum") || species.contains("panicum") ||
               species.contains("saccharum") || species.contains("phragmites");
    }
    
    private static boolean isLegumeCrop(String species) {
        species = species.toLowerCase();
        return species.contains("glycine") || species.contains("phaseolus") ||
               species.contains("medicago") || species.contains("pisum");
    }
    
    private static boolean isTreeSpecies(String species) {
        species = species.toLowerCase();
        return species.contains("populus") || species.contains("acer") ||
               species.contains("juglans") || species.contains("olea") ||
               species.contains("xanthoceras");
    }
}
