/**
 * Enters a screen that takes long to prepare (screens 9-14 and 31) on a
 * thread of its own, while Townsmen4 shows screen 0.
 */
public class LoaderThread extends Thread {
    Townsmen4 game;

    public LoaderThread(Townsmen4 game) {
        this.game = game;
    }

    public void run() {
        Townsmen4.accessScreenExit(game, game.lastState);
        Townsmen4.accessScreen(game, game.pendingState);
        Townsmen4.pendingKey = 0;
        // A value of -1 means there is nothing to restore.
        if (game.restoredFocus != -1) {
            Townsmen4.focusIndex = game.restoredFocus;
            game.restoredFocus = -1;
        }
        if (game.restoredListScroll != -1) {
            game.listScroll = game.restoredListScroll;
            game.restoredListScroll = -1;
        }
        // Set last, so the new screen shows only once it is entered and its focus and scroll are
        // restored.
        Townsmen4.currentScreen = game.pendingState;
    }
}
