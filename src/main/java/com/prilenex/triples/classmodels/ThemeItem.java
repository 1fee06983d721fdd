package com.prilenex.triples.classmodels;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One entry of the theme (a pack, an artist or a company) with its image and link urls. */
public class ThemeItem implements Serializable {
    private String id = "";
    private String name = "";
    private String description = "";
    private ArrayList<String> imageUrls = new ArrayList<>();
    private ArrayList<String> linkUrls = new ArrayList<>();

    public String getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    /**
     * Returns the field itself, so changes by a caller alter this item.
     */
    public List<String> getImageUrls() { return imageUrls; }
    /**
     * First image, or "" for an empty list; image() checks bounds, so no
     * IndexOutOfBoundsException.
     */
    public String getImageUrl() { return image(0); }
    /**
     * Likewise "" when there are no links.
     */
    public String getLinkUrl() { return link(0); }

    /** The image url at index, "" when there is none. */
    String image(int index) { return index >= 0 && index < imageUrls.size() ? imageUrls.get(index) : ""; }

    /** The link url at index, "" when there is none. */
    String link(int index) { return index >= 0 && index < linkUrls.size() ? linkUrls.get(index) : ""; }
}
