/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no package
 * registry serves. It is a plain MIDP 2.0 Canvas that switches itself to full-screen
 * mode, which is all this game asks of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
