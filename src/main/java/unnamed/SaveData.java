/*
 * Keeps the game's persistent settings: a player name, the best survival and tournament results
 * with their holders' names, a sound flag and a level. They are held in memory and stored in one
 * record of the record store "CW STORE". The constructor opens the store and loads record 1, or
 * writes defaults if the store does not hold exactly one record. save and load use the same field
 * order in a Data stream, so the two must change together. The setters only change memory, and
 * nothing persists until save is called.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveData {
    private RecordStore store = null;
    public String playerName = "PLAYER";
    public String survivalName = "ALEX";
    public int survivalMoves = 0;
    public String tournamentName = "DEN";
    public int tournamentKills = 0;
    public int level = 0;
    public boolean soundOn = true;

    public SaveData() throws Exception {
        try {
            store = RecordStore.openRecordStore("CW STORE", true);
        } catch (Exception e) {
            // Without a store the game goes on with the defaults above, and saves fail.
            return;
        }
        // A new store has zero records, and any count other than one is treated as no valid save.
        if (store.getNumRecords() != 1) {
            resetToDefaults();
        } else {
            load();
        }
    }

    /**
     * Fields are read in exactly the order save writes them. A short or corrupt record throws, and
     * the fallback to resetToDefaults overwrites the store. A record of size 0 leaves the fields
     * unchanged.
     */
    public final void load() {
        try {
            int size = store.getRecordSize(1);
            if (size > 0) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                this.playerName = dataInputStream.readUTF();
                this.tournamentName = dataInputStream.readUTF();
                this.tournamentKills = dataInputStream.readInt();
                this.survivalName = dataInputStream.readUTF();
                this.survivalMoves = dataInputStream.readInt();
                this.soundOn = dataInputStream.readBoolean();
                this.level = dataInputStream.readInt();
                dataInputStream.close();
                byteArrayInputStream.close();
            }
        } catch (Exception sE) {
            resetToDefaults();
        }
    }

    /**
     * Reloads the stored values, then clears both records and the level but keeps the player name
     * and sound setting, and writes the result back. Errors are ignored.
     */
    public final void resetFromStore() {
        try {
            load();
            this.survivalName = "ALEX";
            this.survivalMoves = 1;
            this.tournamentKills = 1;
            this.tournamentName = "DEN";
            this.level = 0;
            this.save();
        } catch (Exception x) {
        }
    }

    /**
     * Unlike the field initializers, this sets both record counts to 1. It writes at once, and any
     * error from save is dropped here.
     */
    public final void resetToDefaults() {
        try {
            this.playerName = "PLAYER";
            this.survivalName = "ALEX";
            this.survivalMoves = 1;
            this.tournamentKills = 1;
            this.tournamentName = "DEN";
            this.level = 0;
            this.soundOn = true;
            this.save();
        } catch (Exception x) {
        }
    }

    public final void close() throws Exception {
        if (this.store != null) {
            this.store.closeRecordStore();
        }
    }

    public final void save() throws Exception {
        try {
            // The store is recreated so that the save always lives in record 1
            if (this.store.getNumRecords() > 0) {
                this.store.closeRecordStore();
                RecordStore.deleteRecordStore("CW STORE");
                this.store = RecordStore.openRecordStore("CW STORE", true);
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(this.playerName);
            dataOutputStream.writeUTF(this.tournamentName);
            dataOutputStream.writeInt(this.tournamentKills);
            dataOutputStream.writeUTF(this.survivalName);
            dataOutputStream.writeInt(this.survivalMoves);
            dataOutputStream.writeBoolean(this.soundOn);
            dataOutputStream.writeInt(this.level);
            dataOutputStream.flush();
            byte[] data = byteArrayOutputStream.toByteArray();
            // The record is added only after every field has been serialized. A failure before
            // this point leaves the recreated store empty, which the constructor later treats as
            // having no save.
            store.addRecord(data, 0, data.length);
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception s) {
            s.printStackTrace();
        }
    }

    /**
     * Only updates memory; call save to persist, which also applies to setTournamentRecord.
     */
    public final void setSurvivalRecord(String name, int moves) {
        this.survivalName = name;
        this.survivalMoves = moves;
    }

    public final void setTournamentRecord(String name, int kills) {
        this.tournamentName = name;
        this.tournamentKills = kills;
    }
}
