/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, part of Nokia's device API, which no package
 * registry serves. It is a plain MIDP Canvas that asks for full-screen mode: the only part of the
 * Nokia class that zenrevio relies on (soft keys arrive as the raw key codes -6 and -7).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
