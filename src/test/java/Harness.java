import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import org.microemu.app.Headless;

/**
 * Starts Townsmen4 in MicroEmulator's headless mode, takes its game loop over
 * and drives it frame by frame, with keys through its own handleKey.
 */
public class Harness {
    public static Townsmen4 game;

    /** Starts the MIDlet (once per test JVM); returns on the logo screen. */
    public static Townsmen4 start() throws Exception {
        // Later calls return the same game, so every test class in one JVM shares this MIDlet and
        // all of Townsmen4's static state.
        if (game != null) return game;
        Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320",
                "--propertiesjad", "target/manifest/MANIFEST.MF", "Townsmen4"});
        Townsmen4 g = Townsmen4.instance;
        // the canvas loop runs while its MIDlet is the current instance
        Townsmen4.instance = null;
        // Waits until the canvas thread has left its loop, so only runFrame below advances the
        // game; instance is put back only after that thread is gone.
        g.gameThread.join();
        Townsmen4.instance = g;
        game = g;
        return g;
    }

    /** Starts the MIDlet and answers the sound question with no. */
    public static Townsmen4 mainMenu() throws Exception {
        start();
        frames(12);
        key(-7);
        return game;
    }

    /** Runs n frames of the game loop. */
    public static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            game.runFrame();
            // Waits for a loading thread a frame started, so the next frame or assertion sees the
            // finished load.
            if (game.loader != null) game.loader.join();
        }
    }

    /** Presses a key, as the canvas does, and runs one frame. */
    public static void key(int code) throws Exception {
        game.handleKey(code);
        frames(1);
    }

    /** Starts campaign level k (0-13) or free map k-14 (14-19) as New game and the level lists do. */
    public static void level(int k) throws Exception {
        // Seeded with the level number, so each level's draws repeat from run to run.
        Townsmen4.random = new Random(k);
        try {
            // Drops a stored game so the level starts fresh; a store that does not exist throws,
            // which is ignored.
            RecordStore.deleteRecordStore("ByteStorage" + (k < 14 ? 5 : 4));
        } catch (RecordStoreException e) {
        }
        // Free maps count from 0, e.g. k = 16 loads free map 2.
        game.currentLevel = (byte) (k < 14 ? k : k - 14);
        game.handleCommand(-1, k < 14 ? 7 : 29, false);
        if (game.loader != null) game.loader.join();
    }

    /** Runs the map until a message shows, then reads the messages with 5 until the map is back. */
    public static void readMessages() throws Exception {
        // Up to 5 frames for the first message (screen 38) to appear; the cap of 200 presses keeps
        // a stuck screen from hanging the test.
        for (int i = 0; i < 5 && Townsmen4.currentScreen == 32; i++) frames(1);
        for (int i = 0; i < 200 && Townsmen4.currentScreen == 38; i++) key(53);
        frames(1);
    }

    /** Draws the current screen as the canvas does. */
    public static void paint() {
        // 240x320 matches the device size passed to the emulator.
        game.drawScreen(Image.createImage(240, 320).getGraphics());
    }
}
