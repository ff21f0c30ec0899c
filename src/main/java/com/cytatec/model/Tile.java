package com.cytatec.model;

/**
 * One board cell: a fruit type from 1 to 6, or 0 for an empty cell.
 */
public class Tile {
    private final int type;
    private final int row;
    private final int col;

    public Tile(int type, int row, int col) {
        this.type = type;
        this.row = row;
        this.col = col;
    }

    public int getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == 0;
    }
}
