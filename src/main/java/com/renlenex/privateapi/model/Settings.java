package com.renlenex.privateapi.model;

import java.util.ArrayList;

/**
 * Cloud settings as the settings server answers them. Only a "success" status is applied.
 */
public class Settings {
    public static Settings emptySettings = new Settings();

    public String status;
    public WaterMarkSettings waterMarkSettings;
    public ArrayList<CrossPromotionItem> crossPromotionItems;
}
