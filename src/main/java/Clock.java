import java.util.Calendar;
import java.util.Date;

/**
 * Time stamp manager
 */
public final class Clock {
    private static Calendar calendar = null;

    private static String stamp = null;

    /**
     * Obtains the calendar instance
     */
    static {
        calendar = Calendar.getInstance();
    }
   
    private static String timeText = "";
    /**
     * Returns the current time in a human-readable format
     *
     * @return formatted time string
     */
    public static String getFormattedTime() {
        // The calendar, the text and the stamp are static, so every call shares and overwrites
        // them.
        Date date = new Date(System.currentTimeMillis());
        calendar.setTime(date);
        timeText = date.toString();
        // Date.toString() contains HH:mm:ss. The substring runs from two characters before the
        // first ':' to two after the last, for example 09:05:07.
        timeText = timeText.substring(timeText.indexOf(":") - 2,timeText.lastIndexOf(':') +3);
        // Calendar.MONTH is zero-based, so adding 1 gives months 1-12.
        int month = calendar.get(Calendar.MONTH)+1;
        if (month > 12) {
            month = 1;
        }
        // The result has the form "(Y/M/D   HH:mm:ss)  ", with no leading zeros on month and day.
        stamp = "(" + calendar.get(Calendar.YEAR) + "/" +
                month + "/" +
                calendar.get(Calendar.DAY_OF_MONTH) + "   "+timeText+")  ";

        return stamp;
    }
}
