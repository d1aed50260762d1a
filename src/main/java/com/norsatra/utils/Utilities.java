package com.norsatra.utils;

/**
 * Time and progress conversions for the ringtone player's seek bar and time labels.
 */
public class Utilities {

    /**
     * Formats a duration as m:ss, or h:mm:ss from one hour on. For example 0 gives "0:00" and
     * 125000 gives "2:05".
     */
    public String milliSecondsToTimer(long milliseconds) {
        long hours = milliseconds / 3600000;
        long minutes = (milliseconds % 3600000) / 60000;
        long seconds = (milliseconds % 60000) / 1000;
        String timer = hours > 0 ? hours + ":" + (minutes < 10 ? "0" : "") + minutes : String.valueOf(minutes);
        return timer + ":" + (seconds < 10 ? "0" : "") + seconds;
    }

    /**
     * The played share as a whole percentage from 0 to 100. A track of unknown length gives 0.
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        return totalDuration <= 0 ? 0 : (int) (currentDuration * 100 / totalDuration);
    }

    /**
     * The seek bar position (0 to 100) as milliseconds of the track.
     */
    public int progressToTimer(int progress, int totalDuration) {
        return Utils.progressToTimer(progress, totalDuration);
    }
}
