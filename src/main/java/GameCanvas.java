import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas of the game: runs the game loop, draws the current
 * screen and hands the keys to Townsmen4.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static GameController controller;
    Townsmen4 game;

    public GameCanvas(Townsmen4 game, int x, int y) {
        this.game = game;
        setFullScreenMode(true);
        // Called by hand so that the screen size is set before the first frame.
        sizeChanged(getWidth(), getHeight());
    }

    protected void sizeChanged(int w, int h) {
        Townsmen4.screenWidth = w;
        Townsmen4.screenHeight = h;
    }

    // the game loop: one frame every 66 ms
    public void run() {
        // The loop ends as soon as another game becomes the instance.
        while (Townsmen4.instance == game) {
            long start = System.currentTimeMillis();
            game.runFrame();
            repaint();
            serviceRepaints();
            long wait = 66 - (System.currentTimeMillis() - start);
            try {
                // A frame that ran over 66 ms still sleeps 5 ms. For example, a 40 ms frame sleeps
                // 26 ms.
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        game.drawScreen(g);
    }

    protected void keyPressed(int keyCode) {
        game.handleKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
        game.onKeyReleased(keyCode);
    }
}
