/*
 * Choosing EXIT must end the MIDlet: MicroEmulator's current MIDlet stops being the one this test
 * started.
 */
package unnamed;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone.startToMenu();
		final Object game = Phone.midlet;
		Phone.choose("EXIT");
		Phone.waitFor("the MIDlet ended", new Phone.Check() {
			public boolean ok() {
				return MIDletBridge.getCurrentMIDlet() != game;
			}
		});
	}
}
