package com.cytatec.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class GameModelTest {

    @Test
    void removesConnectablePairAndRefusesBlockedOne() {
        GameModel model = new GameModel();
        List<String> events = new ArrayList<>();
        model.addGameModelListener(new GameModel.GameModelListener() {
            public void onScoreChanged(int score) { events.add("score " + score); }
            public void onTimeChanged(int time) { events.add("time " + time); }
            public void onGameStateChanged(boolean gameWon, boolean gameRunning) { events.add("state " + gameWon + " " + gameRunning); }
            public void onTilesRemoved(int row1, int col1, int row2, int col2) { events.add("removed " + row1 + col1 + row2 + col2); }
            public void onBoardReset() { events.add("reset"); }
        });
        model.startGame();
        assertEquals(List.of("reset", "score 0", "time 300", "state false true"), events);
        events.clear();

        // On a full board, two tiles away from the edge and not side by side are walled in.
        int[] blocked = findPair(model, 2, model.getRows() - 1, 2, model.getCols() - 1, false);
        assertFalse(model.removeTiles(blocked[0], blocked[1], blocked[2], blocked[3]));
        assertEquals(List.of(), events);

        // Two equal tiles of the top row meet through the border with two turns.
        int[] edge = findPair(model, 1, 1, 1, model.getCols(), true);
        int type = model.getTile(edge[0], edge[1]).getType();
        assertTrue(model.removeTiles(edge[0], edge[1], edge[2], edge[3]));
        assertTrue(model.getTile(edge[0], edge[1]).isEmpty() && model.getTile(edge[2], edge[3]).isEmpty());
        assertEquals(List.of("removed " + edge[0] + edge[1] + edge[2] + edge[3], "score 10"), events);
        assertTrue(type > 0 && model.isRunning());
    }

    /** The first two tiles of one type in the given rectangle; adjacent ones only when allowed. */
    private static int[] findPair(GameModel model, int r0, int r1, int c0, int c1, boolean adjacentAllowed) {
        for (int a = 0; a < (r1 - r0 + 1) * (c1 - c0 + 1); a++) {
            for (int b = a + 1; b < (r1 - r0 + 1) * (c1 - c0 + 1); b++) {
                int ra = r0 + a / (c1 - c0 + 1), ca = c0 + a % (c1 - c0 + 1);
                int rb = r0 + b / (c1 - c0 + 1), cb = c0 + b % (c1 - c0 + 1);
                boolean adjacent = Math.abs(ra - rb) + Math.abs(ca - cb) == 1;
                if (model.getTile(ra, ca).getType() == model.getTile(rb, cb).getType() && (adjacentAllowed || !adjacent)) {
                    return new int[] {ra, ca, rb, cb};
                }
            }
        }
        throw new AssertionError("no pair");
    }
}
