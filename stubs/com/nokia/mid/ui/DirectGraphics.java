/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves. Only what
 * this game calls: drawing an image flipped horizontally, vertically or both.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
