package com.cytatec.controller;

import com.cytatec.model.GameModel;
import com.cytatec.view.GameView;
import com.cytatec.view.TileButton;

import java.awt.event.ActionEvent;

/**
 * Joins the game model and its window: the start and reset buttons deal a new board, and two
 * clicked tiles are handed to the model for removal.
 */
public class GameController {
    private final GameModel model;
    private final GameView view;
    private int selectedRow = -1;
    private int selectedCol = -1;

    public GameController(GameModel model, GameView view) {
        this.model = model;
        this.view = view;
        model.addGameModelListener(view);
        view.addStartButtonListener(e -> startGame());
        view.addResetButtonListener(e -> startGame());
    }

    private void startGame() {
        model.startGame();
        selectedRow = -1;
        // New buttons are made for every board, so the click listener is added again each time.
        view.initializeGameBoard(model.getRows(), model.getCols());
        for (int r = 1; r <= model.getRows(); r++) {
            for (int c = 1; c <= model.getCols(); c++) {
                view.updateTile(r, c, model.getTile(r, c));
            }
        }
        view.addTileClickListener(this::tileClicked);
    }

    private void tileClicked(ActionEvent e) {
        TileButton button = (TileButton) e.getSource();
        int row = button.getTileRow();
        int col = button.getTileCol();
        if (!model.isRunning()) {
            return;
        }
        if (selectedRow < 0) {
            select(row, col);
            return;
        }
        view.clearAllSelections();
        if (selectedRow == row && selectedCol == col) {
            selectedRow = -1;
        } else if (model.removeTiles(selectedRow, selectedCol, row, col)) {
            // The buttons get the now empty tiles, so a later selection change keeps them hidden.
            view.updateTile(selectedRow, selectedCol, model.getTile(selectedRow, selectedCol));
            view.updateTile(row, col, model.getTile(row, col));
            selectedRow = -1;
        } else {
            select(row, col);
        }
    }

    private void select(int row, int col) {
        selectedRow = row;
        selectedCol = col;
        view.setTileSelected(row, col, true);
    }
}
