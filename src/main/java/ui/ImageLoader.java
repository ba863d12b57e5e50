package ui;

import javax.microedition.lcdui.Image;

/**
 * Loads images from the resources.
 */
public final class ImageLoader {
    /**
     * Holds only static methods; never instantiated.
     */
    private ImageLoader() {
    }

    /**
     * Returns the image at the resource path, or null when it is missing or cannot be decoded; a
     * failure prints one line naming the path.
     */
    public static Image loadImage(String path) {
        // Catches every Throwable, decode errors included, so callers need only check for null.
        try {
            return Image.createImage(path);
        } catch (Throwable e) {
            System.out.println("Не загружено изображение: " + path + " (" + e + ")");
            return null;
        }
    }
}
