package cn.com.cyrotor.cls.system;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import unnamed.SaveSlot;
import unnamed.Util;

/**
 * 启动时的数据准备：从 RMS 读入各存档位的摘要。
 */
public final class GameData {

	/**
	 * Fills GameConstants.saveSlots from record 1 of "WLWZ_SAVE_DATA" + n, as RolePlayingCanvas
	 * writes it; a slot with no store stays null.
	 */
	public static void initialize() {
		for (int n = 0; n < GameConstants.saveSlots.length; n++) {
			RecordStore store = null;
			try {
				// false opens only an existing store. A missing one throws, which leaves the slot
				// null.
				store = RecordStore.openRecordStore("WLWZ_SAVE_DATA" + n, false);
				byte[] record = store.getRecord(1);
				DataInputStream in = Util.createDataStream(record, 0, record.length);
				// Record layout: a thumbnail length, that many ints, a long, then four UTF
				// strings. It must match the writer exactly.
				int[] thumbnail = new int[in.readInt()];
				for (int i = 0; i < thumbnail.length; i++) {
					thumbnail[i] = in.readInt();
				}
				GameConstants.saveSlots[n] = new SaveSlot(n, thumbnail, in.readLong(), in.readUTF(), in.readUTF(),
				        in.readUTF(), in.readUTF());
			} catch (Exception e) {
				// no save in this slot
			}
			// Closing sits in its own try so a store is closed even when reading it failed.
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Nothing is loaded ahead: each screen loads its own resources in its load steps.
	 */
	public static void loadResources() {
	}
}
