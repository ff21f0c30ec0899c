/*
 * Opens each game from its menu item, halts its timer, and checks one move: key presses go
 * straight to the window's key listeners, the snake is stepped by one explicit tick, and Lian Lian
 * Kan pairs are picked from the live board by pair and clicked. Swing state is touched on the
 * event thread through invokeAndWait or onEdt.
 */
package Games;

import static brasalor.GUIexcutors.PanelTestSupport.clickMenuItem;
import static brasalor.GUIexcutors.PanelTestSupport.field;
import static brasalor.GUIexcutors.PanelTestSupport.onEdt;
import static brasalor.GUIexcutors.PanelTestSupport.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Games.GreedySnake.GreedySnakeMainWindows;
import Games.Tetris.Tetris;
import com.cytatec.view.GameView;
import com.cytatec.view.TileButton;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The games of Misc > Games, each started from its menu item. */
class GamesTest {

    /** Opens the game from its menu item and stops its clock, so that only the test moves it. */
    static <T extends GameWindow> T open(String item, Class<T> type) throws Exception {
        clickMenuItem(item);
        T game = waitForWindow(type::isInstance);
        // Stopping the timer before returning keeps scheduled ticks from moving pieces between a
        // key press and the test's own checks.
        SwingUtilities.invokeAndWait(game.timer::stop);
        return game;
    }

    static void press(GameWindow game, int key) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Calling the listeners directly delivers the key whether or not the window has focus.
            for (KeyListener l : game.getKeyListeners()) {
                l.keyPressed(new KeyEvent(game, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
            }
        });
    }

    @Test
    void upArrowTurnsTheSnakeUp() throws Exception {
        GreedySnakeMainWindows game = open("Greedy Snake", GreedySnakeMainWindows.class);
        LinkedList<Point> snake = field(game, "snake");
        // The head is copied so its old coordinates survive even if the game moves that same
        // Point.
        Point head = onEdt(() -> new Point(snake.getFirst()));
        press(game, KeyEvent.VK_UP);
        SwingUtilities.invokeAndWait(((GameWindow) game)::tick);
        // Up lowers y in screen coordinates: a head at (5, 5) is expected at (5, 4) after one
        // tick.
        assertEquals(new Point(head.x, head.y - 1), onEdt(snake::getFirst));
        SwingUtilities.invokeAndWait(game::dispose);
    }

    @Test
    void leftArrowMovesThePieceLeft() throws Exception {
        Tetris game = open("Tetris", Tetris.class);
        int x = onEdt(() -> field(game, "px"));
        press(game, KeyEvent.VK_LEFT);
        // No tick is needed here, since the column is read again as soon as the key has been
        // handled.
        assertEquals(x - 1, (int) onEdt(() -> field(game, "px")));
        SwingUtilities.invokeAndWait(game::dispose);
    }

    /** Two walled-in tiles stay; two equal tiles of the top row meet through the border and score 10. */
    @Test
    void lianLianKanRemovesAConnectablePairOnly() throws Exception {
        clickMenuItem("Lian Lian Kan");
        GameView view = waitForWindow(GameView.class::isInstance);
        SwingUtilities.invokeAndWait(((JButton) field(view, "startButton"))::doClick);
        TileButton[][] tiles = field(view, "tileButtons");
        // The first pair lies in rows 2-7, columns 2-9, and may not be side by side; the second
        // lies in row 1, columns 1-10, where neighbours are allowed.
        TileButton[] blocked = pair(tiles, 2, 7, 2, 9, false), edge = pair(tiles, 1, 1, 1, 10, true);
        for (TileButton t : new TileButton[] {blocked[0], blocked[1], edge[0], edge[1]}) {
            SwingUtilities.invokeAndWait(t::doClick);
        }
        // This empty task returns only after every event queued before it has run.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(blocked[0].isVisible() && blocked[1].isVisible());
        assertFalse(edge[0].isVisible() || edge[1].isVisible());
        assertEquals("🏆 得分: 10", ((JLabel) field(view, "scoreLabel")).getText());
        SwingUtilities.invokeAndWait(view::dispose);
    }

    /** The first two tiles of one type in the rectangle; side by side ones only when allowed. */
    static TileButton[] pair(TileButton[][] t, int r0, int r1, int c0, int c1, boolean sideBySide) {
        for (int a = 0; a < (r1 - r0 + 1) * (c1 - c0 + 1); a++) {
            for (int b = a + 1; b < (r1 - r0 + 1) * (c1 - c0 + 1); b++) {
                // With width w = c1 - c0 + 1, index a maps to row r0 + a / w and column c0 + a %
                // w; for row 1, columns 1-10, index 9 is column 10.
                TileButton x = t[r0 + a / (c1 - c0 + 1)][c0 + a % (c1 - c0 + 1)], y = t[r0 + b / (c1 - c0 + 1)][c0 + b % (c1 - c0 + 1)];
                boolean adjacent = Math.abs(x.getTileRow() - y.getTileRow()) + Math.abs(x.getTileCol() - y.getTileCol()) == 1;
                if (x.getTile().getType() == y.getTile().getType() && (sideBySide || !adjacent)) {
                    return new TileButton[] {x, y};
                }
            }
        }
        throw new AssertionError("no pair");
    }
}
