/*
 * Holds a save slot summary: the slot number, a thumbnail pixel array, the save time in
 * milliseconds, and the map, ant, element and tile file names. getSaveTimeText turns the time into
 * a short month-day hour:minute label for the save and load lists, using the default Calendar.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * 存档摘要：存档位、40x40 缩略图、存档时间，以及存档时的场景文件。
 */
public final class SaveSlot {

    public final int slot;
    public int[] thumbnail;
    public String mapFile;
    public String antFile;
    public String elementFile;
    public String tileFile;
    private long saveTime;

    public SaveSlot(int slot, int[] thumbnail, long time, String mapFile, String antFile, String elementFile,
            String tileFile) {
        this.slot = slot;
        this.thumbnail = thumbnail;
        this.saveTime = time;
        this.mapFile = mapFile;
        this.antFile = antFile;
        this.elementFile = elementFile;
        this.tileFile = tileFile;
    }

    public final long getSaveTime() {
        return saveTime;
    }

    public final void setSaveTime(long time) {
        saveTime = time;
    }

    /**
     * The save time as month-day hour:minute.
     */
    public final String getSaveTimeText() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(saveTime));
        // The minute gets a leading zero (5 shows as ":05"), but month, day and hour do not;
        // Calendar months count from 0, hence the +1.
        int minute = c.get(Calendar.MINUTE);
        return new StringBuffer().append(c.get(Calendar.MONTH) + 1).append('-').append(c.get(Calendar.DAY_OF_MONTH))
                .append(' ').append(c.get(Calendar.HOUR_OF_DAY)).append(minute < 10 ? ":0" : ":").append(minute)
                .toString();
    }
}
