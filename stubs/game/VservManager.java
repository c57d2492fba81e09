/*
 * Stand-in for the ad SDK's VservManager, which no package registry serves. It shows no ad: it
 * hands control back to the MIDlet at the start and ends the MIDlet on exit.
 */
package game;

import java.util.Hashtable;

public class VservManager {

	private CWMidlet midlet;

	public VservManager(CWMidlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		this.midlet.constructorMainApp();
		this.midlet.startMainApp();
	}

	public void showAtEnd() {
		this.midlet.notifyDestroyed();
	}
}
