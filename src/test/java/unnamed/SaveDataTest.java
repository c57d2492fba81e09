/*
 * Each new SaveData reads the store as the MIDlet does at start, so saving from one object and
 * building another checks the round trip. The tests also damage the store, with an extra record or
 * by deleting it, and check that the defaults come back as a single record. They also check that
 * the menu still opens when every store call fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/** The record store "CW STORE" as the MIDlet opens it at each start. */
public class SaveDataTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.startToMenu();
	}

	@Test
	public void whatOneStartSavesTheNextReadsFieldForField() throws Exception {
		SaveData first = new SaveData();
		first.playerName = "KIM";
		first.setTournamentRecord("TOM", 7);
		first.setSurvivalRecord("SUE", 33);
		first.soundOn = false;
		first.level = 4;
		first.save();
		SaveData next = new SaveData();
		assertEquals("KIM", next.playerName);
		assertEquals("TOM", next.tournamentName);
		assertEquals(7, next.tournamentKills);
		assertEquals("SUE", next.survivalName);
		assertEquals(33, next.survivalMoves);
		assertFalse(next.soundOn);
		assertEquals(4, next.level);
	}

	@Test
	public void aStoreWithNoRecordOrTwoRecordsStartsFromTheDefaults() throws Exception {
		SaveData played = new SaveData();
		played.playerName = "KIM";
		played.level = 4;
		played.save();
		// A second record in the store is enough for the next read to ignore the name and level
		// just saved.
		RecordStore.openRecordStore("CW STORE", true).addRecord(new byte[] { 1 }, 0, 1);
		assertDefaults(new SaveData());
		assertEquals("the defaults are written as the one record", 1,
				RecordStore.openRecordStore("CW STORE", false).getNumRecords());

		played = new SaveData();
		played.playerName = "KIM";
		played.save();
		// The store is closed through SaveData before it is deleted, so the next start finds no
		// store at all.
		played.close();
		RecordStore.deleteRecordStore("CW STORE");
		assertDefaults(new SaveData());
		assertEquals(1, RecordStore.openRecordStore("CW STORE", false).getNumRecords());
	}

	@Test
	public void aStoreThatCannotOpenStillLeadsToTheMainMenu() throws Exception {
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		RecordStoreManager stores = emulator.getRecordStoreManager();
		// Every call on the proxy manager throws RecordStoreFullException. The finally puts the
		// real manager back, so the class's other tests, which share this JVM, can still use the
		// store.
		emulator.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { RecordStoreManager.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						throw new RecordStoreFullException();
					}
				}));
		try {
			// A second MenuController, made while every store call fails, must still reach the
			// main menu's first item.
			new MenuController((game.CWMidlet) Phone.midlet, Phone.screen);
			Phone.waitForItem("PASS A LEVEL 1");
		} finally {
			emulator.setRecordStoreManager(stores);
		}
	}

	/**
	 * These are the values a SaveData holds when the store gave it nothing usable.
	 */
	private static void assertDefaults(SaveData data) {
		assertEquals("PLAYER", data.playerName);
		assertEquals("DEN", data.tournamentName);
		assertEquals(1, data.tournamentKills);
		assertEquals("ALEX", data.survivalName);
		assertEquals(1, data.survivalMoves);
		assertTrue(data.soundOn);
		assertEquals(0, data.level);
	}
}
