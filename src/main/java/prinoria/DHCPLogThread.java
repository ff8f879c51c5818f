package prinoria;

import java.io.File;
import java.io.FileOutputStream;
import java.util.NoSuchElementException;

/**
 * This is a thread that writes the entries of a queue to a log file
 */

public class DHCPLogThread extends Thread {

	
	private MessageQueue queue;
	
	/**
	 * This is a boolean flag we use to tell the thread to close after it emptys
	 * the queue
	 */
	private volatile boolean closeRequested;


	/**
	 * This is a flag telling the thread to stop
	 */
	private boolean finished;
	
	/**
	 * This is the directory the log file is written to
	 */
	
	private String logDir;
	
	private String fileSeparator;
	

	/**
	 * This is the log file NAME
	 */

	private static String logFileName ;

	/**
	 * This is the filename for the old overwritten log files
	 */
	
	private static String oldLogFileName;
	
	//static initializers
	static{
		logFileName = decodeString("");
		oldLogFileName = decodeString("");
	}

	/**
	 * This is the constructor
	 * 
	 * @param LogQueue
	 *            The Queue of messages to write to the log file
	 * @param SourceDir
	 *            The source directory we are writing the logs to
	 */
	public DHCPLogThread(MessageQueue LogQueue, String SourceDir) {
		closeRequested = false;
		finished = false;
		queue = LogQueue;
		logDir = null;
		fileSeparator = System.getProperty(decodeString(""));
		logDir = new String(SourceDir);
	}

	/**
	 * Tells us to close and finish up
	 * 
	 */
	public void close() {
		closeRequested = true;
	}

	/**
	 * This is the part that will run alone as a separate thread
	 * 
	 * 
	 */
	public void run() {
		String LogWrite = null;
		while ((finished == false)) {
			try {
				LogWrite = (String) queue.GetQueueItem();
			} catch (NoSuchElementException nSE) {
				continue;
			}

			// ok, if we have something go ahead and write it
			if (LogWrite != null) {
				try {
					File f = new File(logDir + fileSeparator + logFileName);
					// OK if we are greater than 5 megs move this file to the
					// old log file and start writing new log info
					if ((f.length()) > 5000000) {
						File of = new File(logDir + fileSeparator
								+ oldLogFileName);
						try {
							of.delete();
						} catch (Exception exc) {
							// don't care if there's a permission problem with
							// this or something we weren't able to remove
						}
						try {
							f.renameTo(of);
						} catch (Exception exc) {
						}
					}
					FileOutputStream outFile = new FileOutputStream(logDir
							+ fileSeparator + logFileName, true);
					outFile.write(LogWrite.getBytes());
				
					//get other log items in the queue immediately just to be clean
					//with file handles and let them be written together with this one
					for (LogWrite=(String)queue.GetQueueItemNoWait(); 
					     (LogWrite!=null);
					     LogWrite=(String)queue.GetQueueItemNoWait()){
						outFile.write(LogWrite.getBytes());
					}
					
					//close files
					outFile.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			//now we're done decide if we should go away
			if(this.closeRequested==true){
				finished=true;
			}
			// sleep for 5 seconds
			try {
				Thread.sleep(5000);
			} catch (Exception exc) {
			}
		}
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
		char key[] = {118, 85, 108, 85, 124};

		for (int i = 0, str_len = str_char.length; i < str_len; i++) {
			str_char[i] = (char) (str_char[i] ^ key[i % key.length]);
		}
		return new String(str_char);
	}
}
