/*
 * Runs the program as a MIDlet: the first startApp creates and shows the canvas, later calls
 * restart it, and pause and exit are passed on to it.
 */
package com.sonyericsson.meta_data;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Meta_Data extends MIDlet {
	private MetaDataCanvas canvas = null;
	private Display display;
	private boolean started;
	
	public Meta_Data() {
		started = false;
	}

	protected void destroyApp(boolean unconditional) {
		// Called when exiting
		if (canvas != null) {
			canvas.stop();
		}
	}

	protected void pauseApp() {
		// Called when a call or message dialog is up
		if (canvas != null) {
			canvas.pause();
		}
	}
	
	protected final void refreshCanvas() {
		if (canvas != null)  {
			canvas.start();
		}
	}

	protected void startApp() {
		// The flag keeps a resume from creating a second canvas.
		if (!started) {
			canvas = new MetaDataCanvas(this);
			display = Display.getDisplay(this);
			display.setCurrent(canvas);
			started = true;
		} else {
			refreshCanvas();
		}
	}
}
