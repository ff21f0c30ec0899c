package com.cytatec.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.swing.Timer;

/**
 * The tile-matching game: a rows x cols board of fruit pairs inside a one-cell empty border. Two
 * tiles of the same type are removed when a path of at most two turns joins them through empty
 * cells, the border included. A game lasts 300 seconds; it is won when the board is empty.
 */
public class GameModel {

    public interface GameModelListener {
        void onScoreChanged(int score);

        void onTimeChanged(int time);

        void onGameStateChanged(boolean gameWon, boolean gameRunning);

        void onTilesRemoved(int row1, int col1, int row2, int col2);

        void onBoardReset();
    }

    private static final int ROWS = 8;
    private static final int COLS = 10;
    private static final int TYPES = 6;
    private static final int GAME_TIME = 300;
    private static final int PAIR_SCORE = 10;
    private static final int[][] DIRECTIONS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};

    private final List<GameModelListener> listeners = new ArrayList<>();
    private final Tile[][] board = new Tile[ROWS + 2][COLS + 2];
    private final Timer timer;
    private int score;
    private int timeLeft;
    private boolean running;
    private boolean won;

    public GameModel() {
        clearBoard();
        timer = new Timer(1000, e -> tick());
    }

    public void addGameModelListener(GameModelListener listener) {
        listeners.add(listener);
    }

    public int getRows() {
        return ROWS;
    }

    public int getCols() {
        return COLS;
    }

    /** Cells are 1-based; row 0, col 0, row rows+1 and col cols+1 are the empty border. */
    public Tile getTile(int row, int col) {
        return board[row][col];
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Deals a new shuffled board of pairs and starts the countdown.
     */
    public void startGame() {
        clearBoard();
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < ROWS * COLS / 2; i++) {
            types.add(i % TYPES + 1);
            types.add(i % TYPES + 1);
        }
        Collections.shuffle(types);
        for (int r = 1; r <= ROWS; r++) {
            for (int c = 1; c <= COLS; c++) {
                board[r][c] = new Tile(types.get((r - 1) * COLS + c - 1), r, c);
            }
        }
        score = 0;
        timeLeft = GAME_TIME;
        running = true;
        won = false;
        timer.restart();
        for (GameModelListener l : listeners) {
            l.onBoardReset();
            l.onScoreChanged(score);
            l.onTimeChanged(timeLeft);
            l.onGameStateChanged(false, true);
        }
    }

    /**
     * Removes the two tiles if the game runs, they are different cells of the same type and a path
     * with at most two turns joins them; returns whether they were removed.
     */
    public boolean removeTiles(int row1, int col1, int row2, int col2) {
        if (!running || (row1 == row2 && col1 == col2)) {
            return false;
        }
        Tile a = board[row1][col1];
        Tile b = board[row2][col2];
        if (a.isEmpty() || a.getType() != b.getType() || !canConnect(row1, col1, row2, col2)) {
            return false;
        }
        board[row1][col1] = new Tile(0, row1, col1);
        board[row2][col2] = new Tile(0, row2, col2);
        score += PAIR_SCORE;
        won = isBoardEmpty();
        if (won) {
            running = false;
            timer.stop();
        }
        for (GameModelListener l : listeners) {
            l.onTilesRemoved(row1, col1, row2, col2);
            l.onScoreChanged(score);
            if (won) {
                l.onGameStateChanged(true, false);
            }
        }
        return true;
    }

    /**
     * Breadth-first search over straight segments: a path of at most three segments (two turns)
     * through empty cells.
     */
    private boolean canConnect(int row1, int col1, int row2, int col2) {
        int[][] segments = new int[ROWS + 2][COLS + 2];
        for (int[] line : segments) {
            Arrays.fill(line, Integer.MAX_VALUE);
        }
        segments[row1][col1] = 0;
        Deque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[] {row1, col1});
        while (!queue.isEmpty()) {
            int[] cell = queue.poll();
            int next = segments[cell[0]][cell[1]] + 1;
            for (int[] d : DIRECTIONS) {
                int r = cell[0] + d[0];
                int c = cell[1] + d[1];
                while (r >= 0 && r < ROWS + 2 && c >= 0 && c < COLS + 2) {
                    if (r == row2 && c == col2) {
                        return true;
                    }
                    if (!board[r][c].isEmpty()) {
                        break;
                    }
                    if (segments[r][c] > next) {
                        segments[r][c] = next;
                        if (next < 3) {
                            queue.add(new int[] {r, c});
                        }
                    }
                    r += d[0];
                    c += d[1];
                }
            }
        }
        return false;
    }

    private void tick() {
        if (!running) {
            timer.stop();
            return;
        }
        timeLeft--;
        if (timeLeft <= 0) {
            running = false;
            timer.stop();
        }
        for (GameModelListener l : listeners) {
            l.onTimeChanged(timeLeft);
            if (!running) {
                l.onGameStateChanged(false, false);
            }
        }
    }

    private boolean isBoardEmpty() {
        for (int r = 1; r <= ROWS; r++) {
            for (int c = 1; c <= COLS; c++) {
                if (!board[r][c].isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    private void clearBoard() {
        for (int r = 0; r < ROWS + 2; r++) {
            for (int c = 0; c < COLS + 2; c++) {
                board[r][c] = new Tile(0, r, c);
            }
        }
    }
}
