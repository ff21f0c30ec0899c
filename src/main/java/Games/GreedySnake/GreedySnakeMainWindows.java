/*
 * A snake game on a 20 by 20 grid, driven by the GameWindow timer. On each timer step, tick moves
 * the snake one cell, while key only records the wanted direction, and paintBoard draws the food,
 * the snake and its length. The direction is buffered in nextDx/nextDy and copied into dx/dy only
 * at the start of tick, and turn checks against the applied direction, so several presses between
 * two ticks cannot reverse the snake onto itself. reset refills all shared state and is called by
 * the constructor and by Space after a loss.
 */
package Games.GreedySnake;

import Games.GameWindow;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.LinkedList;
import java.util.Random;

/**
 * Greedy snake: the arrow keys steer, each food eaten makes the snake longer, hitting a wall or
 * itself ends the round, and Space starts a new one. Closing the window only closes the game.
 */
public class GreedySnakeMainWindows extends GameWindow {

    /**
     * Grid side in cells; the cell size in pixels below makes the board 20 * 20 = 400 pixels
     * square.
     */
    private static final int CELLS = 20;
    private static final int CELL = 20;

    /**
     * The head is the first element and the tail the last, so a move is addFirst plus removeLast.
     */
    private final LinkedList<Point> snake = new LinkedList<>();
    private final Random random = new Random();
    private Point food;
    private int dx;
    private int dy;
    /**
     * Pending direction from the last accepted key, applied at the next tick.
     */
    private int nextDx;
    private int nextDy;
    private boolean over;

    public GreedySnakeMainWindows() {
        super("Greedy Snake", CELLS * CELL, CELLS * CELL, 150);
        reset();
    }

    @Override
    protected void paintBoard(Graphics g) {
        g.setColor(Color.RED);
        g.fillOval(food.x * CELL, food.y * CELL, CELL, CELL);
        g.setColor(new Color(0, 128, 0));
        for (Point p : snake) {
            // The 1 pixel inset on each side leaves a visible gap between neighbouring segments.
            g.fillRect(p.x * CELL + 1, p.y * CELL + 1, CELL - 2, CELL - 2);
        }
        g.setColor(Color.DARK_GRAY);
        g.drawString("Length: " + snake.size(), 5, 15);
        if (over) {
            g.setFont(g.getFont().deriveFont(Font.BOLD, 18f));
            g.drawString("Game over - press Space", 80, CELLS * CELL / 2);
        }
    }

    @Override
    protected void key(int keyCode) {
        switch (keyCode) {
            case KeyEvent.VK_UP -> turn(0, -1);
            case KeyEvent.VK_DOWN -> turn(0, 1);
            case KeyEvent.VK_LEFT -> turn(-1, 0);
            case KeyEvent.VK_RIGHT -> turn(1, 0);
            case KeyEvent.VK_SPACE -> {
                if (over) {
                    reset();
                }
            }
            default -> {
            }
        }
    }

    public void start() {
        setVisible(true);
        timer.start();
    }

    private void reset() {
        snake.clear();
        // Starts as (10,10), (9,10), (8,10): a head with two cells trailing to its left, heading
        // right.
        for (int i = 0; i < 3; i++) {
            snake.add(new Point(CELLS / 2 - i, CELLS / 2));
        }
        dx = nextDx = 1;
        dy = nextDy = 0;
        over = false;
        // Food is placed after the snake is rebuilt because placeFood rejects cells the snake
        // occupies.
        placeFood();
        board.repaint();
    }

    /** A reversal onto the snake's own neck is ignored. */
    private void turn(int x, int y) {
        // Moving right (dx=1, dy=0), turn(-1, 0) matches both negations and is ignored, while
        // turn(0, -1) is accepted.
        if (x != -dx || y != -dy) {
            nextDx = x;
            nextDy = y;
        }
    }

    private void placeFood() {
        // Retries random cells until one is not part of the snake.
        do {
            food = new Point(random.nextInt(CELLS), random.nextInt(CELLS));
        } while (snake.contains(food));
    }

    @Override
    protected void tick() {
        if (over) {
            return;
        }
        // The buffered key takes effect only here, once per step.
        dx = nextDx;
        dy = nextDy;
        Point head = new Point(snake.getFirst().x + dx, snake.getFirst().y + dy);
        boolean eats = head.equals(food);
        // Unless it eats, the tail moves on in the same step, so the head may enter its cell.
        boolean bitesItself = (eats ? snake : snake.subList(0, snake.size() - 1)).contains(head);
        // On a loss the snake is left unmoved and over stays set, so further ticks return early
        // and the last position stays drawn.
        if (head.x < 0 || head.y < 0 || head.x >= CELLS || head.y >= CELLS || bitesItself) {
            over = true;
        } else {
            snake.addFirst(head);
            // Eating skips removeLast, so the length grows by exactly one.
            if (eats) {
                placeFood();
            } else {
                snake.removeLast();
            }
        }
        board.repaint();
    }
}
