package com.dravitor.blastclient.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "data" object of the GET /tree response: the Newick tree, its species and file details.
 */
public class PhylogeneticTreeData {

    @SerializedName("tree")
    private String tree;

    @SerializedName("species_list")
    private List<String> speciesList;

    @SerializedName("info")
    private PhylogeneticTreeInfo info;

    public PhylogeneticTreeData() {}
}
