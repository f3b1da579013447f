/**
 * The sound thread: Townsmen4 queues its sounds here and this thread plays
 * what is queued.
 */
public class FontRenderer extends Thread {
    public static boolean running;

    public FontRenderer() {
        setDaemon(true);
    }

    public synchronized void start() {
        if (running) return;
        running = true;
        super.start();
    }

    public void run() {
        while (running) {
            Townsmen4.playPending();
            try {
                sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void playSound(int soundId) {
        Townsmen4.queueTrack(soundId);
    }

    public static void stopSound(int soundId) {
        Townsmen4.stopTrack(soundId);
    }
}
