/*
 * The MIDlet entry point: startApp initialises the MainCanvas singleton with this MIDlet and shows
 * it, and exitApp calls destroyApp, then notifyDestroyed.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class KetabeHamrah extends MIDlet{


	public void startApp() {
		MainCanvas.getInstance().init(this);
		Display.getDisplay(this).setCurrent(MainCanvas.getInstance());
	}

	
	public void pauseApp() {
	}

	
	public void destroyApp(boolean unconditional) {
	}


	public final void exitApp(){
		destroyApp(true);
		notifyDestroyed();
	}
	
	
}
