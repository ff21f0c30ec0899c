/*
 * Describes one gene by name, the molecule it lies on and its order position there, with a numeric
 * id, and defines how genes sort and when they are equal.
 */
package org.lantaren.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Gene representation
 */
public class Gene implements Comparable<Gene> {
    
    /**
     * Starts as an empty list and the getter hands out this same list, so callers can add to it in
     * place.
     */
    private List<Integer> cursor = new ArrayList<>();
    private String name;  // Gene name
    private String mol;  // molecule
    private int mid;  // gene order
    private int geneId;
    
    public Gene() {
    }
    
    public Gene(String name, String mol, int mid) {
        this();
        this.name = name;
        this.mol = mol;
        this.mid = mid;
    }
    
    public Gene(String name, String mol, int mid, int geneId) {
        this(name, mol, mid);
        this.geneId = geneId;
    }
    
    // Getters and setters
    public List<Integer> getCursor() {
        return cursor;
    }
    
    public void setCursor(List<Integer> cursor) {
        this.cursor = cursor;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getMol() {
        return mol;
    }
    
    public void setMol(String mol) {
        this.mol = mol;
    }
    
    public int getMid() {
        return mid;
    }
    
    public void setMid(int mid) {
        this.mid = mid;
    }
    
    public int getGeneId() {
        return geneId;
    }
    
    public void setGeneId(int geneId) {
        this.geneId = geneId;
    }
    
    @Override
    public int compareTo(Gene other) {
        // Sorts by molecule, then position, then name, e.g. (chr1, 4) before (chr1, 9) before
        // (chr2, 1); a null mol or name reached on this path throws NullPointerException, and
        // geneId takes no part.
        if (!this.mol.equals(other.mol)) {
            return this.mol.compareTo(other.mol);
        } else if (this.mid != other.mid) {
            return Integer.compare(this.mid, other.mid);
        } else {
            return this.name.compareTo(other.name);
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Gene gene = (Gene) obj;
        // Equality also counts geneId, so two genes with the same name, molecule and position but
        // different ids compare as 0 yet are not equal.
        return mid == gene.mid && geneId == gene.geneId &&
               Objects.equals(name, gene.name) &&
               Objects.equals(mol, gene.mol);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same four fields that equals() compares, keeping the two consistent.
        return Objects.hash(name, mol, mid, geneId);
    }
    
    @Override
    public String toString() {
        return String.format("Gene{name='%s', mol='%s', mid=%d, geneId=%d}", 
                           name, mol, mid, geneId);
    }
}
