package Games;

import com.cytatec.controller.GameController;
import com.cytatec.model.GameModel;
import com.cytatec.view.GameView;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Starts the tile-matching game from the main window's menu.
 */
public class LianLianKan {
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            GameView view = new GameView();
            new GameController(new GameModel(), view);
            // Closing the game only closes its window, not the program that opened it.
            view.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            view.setVisible(true);
        });
    }
}
