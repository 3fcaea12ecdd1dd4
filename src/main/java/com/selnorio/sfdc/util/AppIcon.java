package com.selnorio.sfdc.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Window icons for the application frames. There is no icon art yet, so these are blank
 * placeholder images in the sizes the window manager picks from.
 */
public final class AppIcon {

    private static final int[] SIZES = {16, 32, 48, 64};

    private AppIcon() {}

    /** Returns the icon in several sizes, for {@code Window.setIconImages}; never throws. */
    public static List<Image> getIconImages() {
        List<Image> images = new ArrayList<>();
        for (int size : SIZES) {
            images.add(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
        }
        return images;
    }
}
