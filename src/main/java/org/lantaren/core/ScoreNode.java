/*
 * Holds one scored match between two genes at grid coordinates x and y, with their positions,
 * e-value and names, and keeps a shared static pool so nodes can be reused. Callers take nodes
 * with acquire() and hand them back with release(), which clears every field before pooling, so a
 * node taken from the pool comes back with default values.
 */
package org.lantaren.core;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Represents a scored match between two genes
 */
public class ScoreNode implements Comparable<ScoreNode> {
    
    // Shared bounded pool of reusable nodes
    private static final BlockingQueue<ScoreNode> pool = 
        new ArrayBlockingQueue<>(10000);
    
    /**
     * Get a ScoreNode from the pool or create a new one if pool is empty
     */
    public static ScoreNode acquire() {
        // poll() returns null instead of waiting when the pool is empty, so a fresh node is made
        // then; the queue's own locking lets several threads share the pool.
        ScoreNode node = pool.poll();
        if (node == null) {
            node = new ScoreNode();
        }
        return node;
    }
    
    /**
     * Return the given ScoreNode to the pool for reuse
     */
    public static void release(ScoreNode node) {
        if (node != null) {
            node.reset();
            // offer() returns false without blocking once 10000 nodes are held, and the extra node
            // is simply dropped for the garbage collector.
            pool.offer(node);
        }
    }
    
    /**
     * Reset all fields to default values for reuse
     */
    private void reset() {
        // Clears the gene name references too, so pooled nodes do not keep those strings
        // reachable.
        this.pairId = 0;
        this.x = 0;
        this.y = 0;
        this.xMid = 0;
        this.yMid = 0;
        this.score = 0.0f;
        this.eValue = 0.0;
        this.gene1 = null;
        this.gene2 = null;
    }
    
    private int pairId;
    private int x;
    private int y;
    private int xMid;
    private int yMid;
    private float score;
    private double eValue;
    private String gene1;
    private String gene2;
    
    public ScoreNode() {
    }
    
    /**
     * xMid, yMid and eValue stay at 0 here and must be set separately.
     */
    public ScoreNode(int pairId, int x, int y, float score, String gene1, String gene2) {
        this.pairId = pairId;
        this.x = x;
        this.y = y;
        this.score = score;
        this.gene1 = gene1;
        this.gene2 = gene2;
    }
    
    // Getters and setters
    public int getPairId() {
        return pairId;
    }
    
    public void setPairId(int pairId) {
        this.pairId = pairId;
    }
    
    public int getX() {
        return x;
    }
    
    public void setX(int x) {
        this.x = x;
    }
    
    public int getY() {
        return y;
    }
    
    public void setY(int y) {
        this.y = y;
    }
    
    public int getXMid() {
        return xMid;
    }
    
    public void setXMid(int xMid) {
        this.xMid = xMid;
    }
    
    public int getYMid() {
        return yMid;
    }
    
    public void setYMid(int yMid) {
        this.yMid = yMid;
    }
    
    public float getScore() {
        return score;
    }
    
    public void setScore(float score) {
        this.score = score;
    }
    
    public String getGene1() {
        return gene1;
    }
    
    public void setGene1(String gene1) {
        this.gene1 = gene1;
    }
    
    public String getGene2() {
        return gene2;
    }
    
    public void setGene2(String gene2) {
        this.gene2 = gene2;
    }
    
    public double getEValue() {
        return eValue;
    }
    
    public void setEValue(double eValue) {
        this.eValue = eValue;
    }
    
    @Override
    public int compareTo(ScoreNode other) {
        // Orders by x, then y, ignoring score and names, e.g. (3, 7) sorts before (3, 9), which
        // sorts before (4, 1).
        if (this.x != other.x) {
            return Integer.compare(this.x, other.x);
        }
        return Integer.compare(this.y, other.y);
    }
    
    @Override
    public String toString() {
        return String.format("ScoreNode{pairId=%d, x=%d, y=%d, score=%.2f, genes=%s-%s}", 
                           pairId, x, y, score, gene1, gene2);
    }
}
