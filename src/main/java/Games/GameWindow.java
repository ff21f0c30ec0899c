package Games;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The window of a small game: a fixed-size white board, a timer that drives the game and key
 * presses passed on to it. Closing the window stops the timer and only closes the game.
 */
public abstract class GameWindow extends JFrame {

    protected final JPanel board = new JPanel() {
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            paintBoard(g);
        }
    };
    protected final Timer timer;

    protected GameWindow(String title, int width, int height, int tickMillis) {
        super(title);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        board.setPreferredSize(new Dimension(width, height));
        board.setBackground(Color.WHITE);
        add(board);
        pack();
        setResizable(false);
        setLocationRelativeTo(null);
        timer = new Timer(tickMillis, e -> tick());
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                key(e.getKeyCode());
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                timer.stop();
            }
        });
    }

    protected abstract void paintBoard(Graphics g);

    /** One step of the game, on each timer tick. */
    protected abstract void tick();

    protected abstract void key(int keyCode);
}
