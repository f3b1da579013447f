import javax.microedition.lcdui.Image;

/**
 * Stand-in for the icon store of the cross-promotion portal. There is no
 * portal here, so it holds no icons.
 */
public class ImageCache {
    public static Image getImage(int id) {
        return null;
    }
}
