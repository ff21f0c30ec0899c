/*
 * A falling-block game on a 10 by 20 grid. grid holds settled cells as a shape index plus one,
 * with 0 meaning empty, while the moving piece lives only in piece, px and py and is drawn over
 * it. tick moves the piece down or, when it can't, stamps it into grid, clears full rows and
 * spawns the next piece; key moves, rotates or drops it through tryMove, which commits a position
 * only when it fits. When a new piece has no room, newPiece sets over; tick then does nothing, and
 * key waits for Space to reset.
 */
package Games.Tetris;

import Games.GameWindow;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.util.Random;

/**
 * Falling blocks: Left/Right move, Up rotates, Down drops one row, Space drops to the bottom. Full
 * rows are cleared and counted; when a new piece has no room the game is over and Space starts a
 * new one. Closing the window only closes the game.
 */
public class Tetris extends GameWindow {

    private static final int COLS = 10;
    private static final int ROWS = 20;
    private static final int CELL = 24;
    /** The seven pieces as four (x, y) cells each. */
    private static final int[][][] SHAPES = {
        {{0, 0}, {1, 0}, {2, 0}, {3, 0}}, {{0, 0}, {1, 0}, {0, 1}, {1, 1}}, {{0, 0}, {1, 0}, {2, 0}, {1, 1}},
        {{0, 0}, {1, 0}, {2, 0}, {0, 1}}, {{0, 0}, {1, 0}, {2, 0}, {2, 1}}, {{1, 0}, {2, 0}, {0, 1}, {1, 1}},
        {{0, 0}, {1, 0}, {1, 1}, {2, 1}}};
    /**
     * COLORS[i] is the colour of SHAPES[i]; grid stores i + 1 so that 0 can mean empty.
     */
    private static final Color[] COLORS = {Color.CYAN, Color.YELLOW, Color.MAGENTA, Color.ORANGE, Color.BLUE, Color.GREEN, Color.RED};

    /**
     * Indexed grid[row][column], row 0 at the top.
     */
    private final int[][] grid = new int[ROWS][COLS];
    private final Random random = new Random();
    private int[][] piece;
    private int pieceColor;
    /**
     * Board offset added to each (x, y) of the piece's cells.
     */
    private int px;
    private int py;
    private int lines;
    private boolean over;

    public Tetris() {
        // Board of 10 * 24 = 240 by 20 * 24 = 480 pixels.
        super("Tetris", COLS * CELL, ROWS * CELL, 500);
        reset();
    }

    @Override
    protected void paintBoard(Graphics g) {
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < COLS; x++) {
                if (grid[y][x] > 0) {
                    // Minus one undoes the +1 stored when a piece lands.
                    cell(g, x, y, COLORS[grid[y][x] - 1]);
                }
            }
        }
        for (int[] c : piece) {
            cell(g, px + c[0], py + c[1], COLORS[pieceColor]);
        }
        g.setColor(Color.DARK_GRAY);
        g.drawString("Lines: " + lines, 5, 15);
        if (over) {
            g.setFont(g.getFont().deriveFont(Font.BOLD, 16f));
            g.drawString("Game over - press Space", 20, ROWS * CELL / 2);
        }
    }

    @Override
    protected void key(int keyCode) {
        if (over) {
            if (keyCode == KeyEvent.VK_SPACE) {
                reset();
            }
            return;
        }
        switch (keyCode) {
            case KeyEvent.VK_LEFT -> tryMove(piece, px - 1, py);
            case KeyEvent.VK_RIGHT -> tryMove(piece, px + 1, py);
            // The rotation is kept only if the rotated cells fit; otherwise Up does nothing.
            case KeyEvent.VK_UP -> tryMove(rotated(), px, py);
            case KeyEvent.VK_DOWN -> tick();
            case KeyEvent.VK_SPACE -> {
                // Moves down until blocked; the following tick's downward move then fails, so the
                // piece lands at once.
                while (tryMove(piece, px, py + 1)) {
                    // drop to the bottom
                }
                tick();
            }
            default -> {
            }
        }
        board.repaint();
    }

    public void play() {
        setVisible(true);
        timer.start();
    }

    private void reset() {
        for (int[] row : grid) {
            java.util.Arrays.fill(row, 0);
        }
        lines = 0;
        over = false;
        newPiece();
        board.repaint();
    }

    private void newPiece() {
        pieceColor = random.nextInt(SHAPES.length);
        piece = SHAPES[pieceColor];
        // Spawns at column 4, row 0.
        px = COLS / 2 - 1;
        py = 0;
        if (!fits(piece, px, py)) {
            over = true;
        }
    }

    /** Quarter turn: (x, y) becomes (1 - y, x) around the piece's second column. */
    private int[][] rotated() {
        // A new array is built, so the shared SHAPES arrays are never changed; the bar
        // (0,0),(1,0),(2,0),(3,0) becomes (1,0),(1,1),(1,2),(1,3), a vertical bar in column 1.
        int[][] r = new int[4][2];
        for (int i = 0; i < 4; i++) {
            r[i][0] = 1 - piece[i][1];
            r[i][1] = piece[i][0];
        }
        return r;
    }

    private boolean fits(int[][] cells, int x, int y) {
        for (int[] c : cells) {
            int cx = x + c[0];
            int cy = y + c[1];
            // Bounds are checked before grid is read, so cells outside the board never index the
            // array.
            if (cx < 0 || cx >= COLS || cy < 0 || cy >= ROWS || grid[cy][cx] > 0) {
                return false;
            }
        }
        return true;
    }

    private boolean tryMove(int[][] cells, int x, int y) {
        if (!fits(cells, x, y)) {
            return false;
        }
        // piece, px and py change only on success; on failure the old position stays.
        piece = cells;
        px = x;
        py = y;
        return true;
    }

    /** Moves the piece down a row, or lands it, clears full rows and brings the next piece. */
    @Override
    protected void tick() {
        if (over) {
            return;
        }
        if (!tryMove(piece, px, py + 1)) {
            // tryMove left the last position, which fits, so every stamped index is on the board.
            for (int[] c : piece) {
                grid[py + c[1]][px + c[0]] = pieceColor + 1;
            }
            // Scans from the bottom row up.
            for (int y = ROWS - 1; y >= 0; y--) {
                boolean full = true;
                for (int x = 0; x < COLS; x++) {
                    full &= grid[y][x] > 0;
                }
                if (full) {
                    // Shifts the row references 0..y-1 down one, overwriting row y; grid[0] and
                    // grid[1] then share an array, so row 0 gets a new one. The y++ rechecks the
                    // same index, now holding the row from above: if rows 18 and 19 are full, row
                    // 19 is cleared twice in a row.
                    System.arraycopy(grid, 0, grid, 1, y);
                    grid[0] = new int[COLS];
                    lines++;
                    y++;
                }
            }
            // May set over when the spawn cells are taken.
            newPiece();
        }
        board.repaint();
    }

    private static void cell(Graphics g, int x, int y, Color color) {
        g.setColor(color);
        g.fillRect(x * CELL + 1, y * CELL + 1, CELL - 2, CELL - 2);
    }
}
