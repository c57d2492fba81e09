/*
 * Checks the first start: a splash of at least two seconds, then a main menu that wraps both ways.
 * It also checks that GameAssets' private readImage decodes a PNG whose stream gives at most 16
 * bytes a read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The splash test needs the MIDlet's first start, so it runs first, by name. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Test
	public void splashThenMainMenuWhoseItemsWrapBothWays() throws Exception {
		Phone.start();
		long shown = System.currentTimeMillis();
		assertNull("the splash is up", Phone.item());
		Phone.waitForItem("PASS A LEVEL 1");
		// The time is measured from after Phone.start returned, so the splash lasts at least this
		// long.
		assertTrue(System.currentTimeMillis() - shown >= 2000);
		// From the first item, LEFT wraps to the last item, EXIT, and two RIGHT presses wrap back
		// past the first item to the second.
		Phone.press(Phone.LEFT);
		assertEquals("EXIT", Phone.item());
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals("SURVIVAL FIGHT", Phone.item());
	}

	/** Cut image data fails to decode, or leaves MicroEmulator waiting for the image's size. */
	@Test(timeout = 20000)
	public void warriorImagesAreReadWholeFromAStreamThatDeliversAFewBytesAtATime() throws Exception {
		InputStream png = getClass().getResourceAsStream("/img128x128/cw_wall.png");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; (b = png.read()) != -1;) {
			bytes.write(b);
		}
		// Each read returns at most 16 bytes, so readImage has to keep reading until it holds the
		// whole length it is given.
		InputStream chunks = new ByteArrayInputStream(bytes.toByteArray()) {
			public synchronized int read(byte[] data, int offset, int length) {
				return super.read(data, offset, Math.min(length, 16));
			}
		};
		Method readImage = GameAssets.class.getDeclaredMethod("readImage", new Class[] { DataInputStream.class, int.class });
		readImage.setAccessible(true);
		Image image = (Image) readImage.invoke(GameAssets.getInstance(),
				new Object[] { new DataInputStream(chunks), Integer.valueOf(bytes.size()) });
		// Only a full decode gives the wall image's width.
		assertEquals(18, image.getWidth());
	}
}
