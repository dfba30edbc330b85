/*
 * Holds fields for cached images, namely ids paired with images, a size count, a color and a
 * palette, for other code to fill; the BrowserView argument is not kept.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class ImageCache
{

    public int[] ids;
    public Image[] images;
    public int size;
    public int color;
    public int[] palette;

    static
    {
        MultiME.classLoaded("C");
    }

    public ImageCache(BrowserView view)
    {
        this();
    }

    private ImageCache()
    {
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("C");
    }

    public static void staticSuperCleaningRoutine()
    {
    }

}
