/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves. Only what
 * this game calls: a Canvas that takes the whole screen. The soft and arrow keys arrive with the
 * phone's own key codes (-1 to -7), as MicroEmulator sends them.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
