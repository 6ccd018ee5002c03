/*
 * Holds one banner's image URLs, link, name, sort key and feed post id, where 0 means open the
 * link.
 */
package com.calrozo.sellebex24base.views.widgets.MainMenuImageFlipper;

public class MainMenuImageFlipperConfig {
    public String imageLarge;
    public String imageSmall;
    public String link;
    public String name;
    public int id;
    public int orderBy;
    public int postId = 0;
}
