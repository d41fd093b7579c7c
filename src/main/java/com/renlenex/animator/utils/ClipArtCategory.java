package com.renlenex.animator.utils;

import java.util.ArrayList;

/**
 * A clip art category: its name, its icon (an asset path), its SVG items (asset paths without
 * ".svg") and, once loaded, the item previews (absolute PNG paths in the same order).
 */
public class ClipArtCategory {
    public String name;
    public String iconPath;
    public ArrayList<String> itemPaths = new ArrayList<>();
    public ArrayList<String> items;
}
