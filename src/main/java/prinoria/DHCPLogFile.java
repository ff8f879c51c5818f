package prinoria;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * This is a class to write event logs to the disk
 * 
 */
public class DHCPLogFile {

	/**
	 * This is a queue that we write log entries to, to be written to disk
	 * asynchronously by another thread.
	 */
	private static MessageQueue queue = null;

	public static boolean enabled;

	/**
	 * Sets the queue that log entries are written to
	 * 
	 * @param recQueue
	 *            the queue to use
	 */
	static void setQueue(MessageQueue recQueue) {
		queue = recQueue;
	}

	/**
	 * This method inserts a log entry into the log file for Regular DHCP events
	 * and functions in the server
	 * 
	 * @param Dir
	 *            The Logging Directory
	 * @param LogData
	 *            This is the textual string we are writing to the file
	 */
	static synchronized void writeLog(String Dir, String LogData) {

		// Date work
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.MEDIUM);
		Calendar cal = Calendar.getInstance();
		String str = (df.format(cal.getTime())) + " " + LogData
				+ decodeString("");

		queue.AddQueueItem(str);
	}

	/**
	 * This method inserts a log entry into the log file for Regular DHCP events
	 * and functions in the server without a directory
	 * 
	 * @param LogData
	 *            This is the textual string we are writing to the file
	 */
	static synchronized void writeLog(String LogData) {

		// Date work
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.MEDIUM);
		Calendar cal = Calendar.getInstance();
		String str = (df.format(cal.getTime())) + " " + LogData
				+ decodeString("");

		queue.AddQueueItem(str);
	}

	/**
	 * This method decodes a string that is an encoded string
	 * 
	 * @param str
	 *            String that is the encoded string
	 * @return String returned value is the decoded string.
	 */
	private static String decodeString(String str) {
		char str_char[] = str.toCharArray();
		char key[] = {103, 3, 27, 127, 31};

		for (int i = 0, str_len = str_char.length; i < str_len; i++) {
			str_char[i] = (char) (str_char[i] ^ key[i % key.length]);
		}
		return new String(str_char);
	}

}
