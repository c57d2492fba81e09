package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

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
		first.setCity("TOM", 7);
		first.setPartner("SUE", 33);
		first.soundOn = false;
		first.score = 4;
		first.save();
		SaveData next = new SaveData();
		assertEquals("KIM", next.playerName);
		assertEquals("TOM", next.cityName);
		assertEquals(7, next.cityCode);
		assertEquals("SUE", next.partnerName);
		assertEquals(33, next.partnerLevel);
		assertFalse(next.soundOn);
		assertEquals(4, next.score);
	}

	@Test
	public void aStoreWithNoRecordOrTwoRecordsStartsFromTheDefaults() throws Exception {
		SaveData played = new SaveData();
		played.playerName = "KIM";
		played.score = 4;
		played.save();
		RecordStore.openRecordStore("CW STORE", true).addRecord(new byte[] { 1 }, 0, 1);
		assertDefaults(new SaveData());
		assertEquals("the defaults are written as the one record", 1,
				RecordStore.openRecordStore("CW STORE", false).getNumRecords());

		played = new SaveData();
		played.playerName = "KIM";
		played.save();
		played.close();
		RecordStore.deleteRecordStore("CW STORE");
		assertDefaults(new SaveData());
		assertEquals(1, RecordStore.openRecordStore("CW STORE", false).getNumRecords());
	}

	private static void assertDefaults(SaveData data) {
		assertEquals("PLAYER", data.playerName);
		assertEquals("DEN", data.cityName);
		assertEquals(1, data.cityCode);
		assertEquals("ALEX", data.partnerName);
		assertEquals(1, data.partnerLevel);
		assertTrue(data.soundOn);
		assertEquals(0, data.score);
	}
}
