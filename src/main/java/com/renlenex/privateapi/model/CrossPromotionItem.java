package com.renlenex.privateapi.model;

/**
 * Another app shown on the share screen.
 */
public class CrossPromotionItem {
    public String bundleId;
    public String title;
    public String text;
    public String iconUrl;
    public String actionUrl;
}
