/*
 * Flattens the image urls of several theme packs into one list, pack by pack, keeping each pack's
 * own order.
 */
package com.prilenex.triples.classmodels;

import java.util.ArrayList;
import java.util.List;

/** The images of the theme packs. */
public class ImageInfo {
    private final List<String> imageUrls = new ArrayList<>();

    public ImageInfo(List<ThemeItem> packs) {
        for (ThemeItem pack : packs) imageUrls.addAll(pack.getImageUrls());
    }

    public List<String> getImageUrls() { return imageUrls; }
}
