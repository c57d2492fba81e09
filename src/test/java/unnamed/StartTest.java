package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashThenMainMenuWhoseItemsWrapBothWays() throws Exception {
		Phone.start();
		long shown = System.currentTimeMillis();
		assertNull("the splash is up", Phone.item());
		Phone.waitForItem("PASS A LEVEL 1");
		assertTrue(System.currentTimeMillis() - shown >= 2000);
		Phone.press(Phone.LEFT);
		assertEquals("EXIT", Phone.item());
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals("SURVIVAL FIGHT", Phone.item());
	}
}
