/**
 * Stand-in for the cross-promotion ("more games") portal of the menu
 * (command 204, entry 271, screen 29). There is no portal here: it adds no
 * entry to the menu and opens nothing.
 */
public class MenuExtras {
    public static void init(Townsmen4 game) {
    }

    public static String lookup(int id) {
        return null;
    }

    public static void open(String url) {
    }
}
