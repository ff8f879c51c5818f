/*
 * Sends a JDOM document as XML over TCP and returns the server's reply as trimmed text, or null if
 * no reply was read. Each call opens a connection to the host on dhcpConfig.DHCP_NS_TalkPort and
 * always closes it before returning, so the socket and stream fields hold state only during a
 * single call. The document is written once per attempt, and then the whole reply is read until
 * the server closes the stream. A send or read failure uses up one of three attempts and retries
 * on the same connection. Every step is logged under dhcpConfig.Dir.
 */
package prinoria;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;

import org.jdom.Document;
import org.jdom.output.XMLOutputter;

public class DHCPSendJarevaMsg {
	// connection to the server
	private Socket socket                     = null;
	private PrintWriter msg                   = null;
	private BufferedReader read               = null;
	
	
	/**
	 * The two-argument form always applies the 5000 ms read timeout.
	 */
	public String Send(Document info, DHCPConfiguration dhcpConfig) {
		return Send(info, dhcpConfig, true);
	}
	public String Send(Document info, DHCPConfiguration dhcpConfig, boolean useTimeout) {
		String newMsg                     = null;
		// One counter serves both send and read failures, and the loop stops when it reaches 0. A
		// failed connect sets it straight to 0, so the loop is skipped and null is returned.
		int errorAttempt                  = 3; //Maximum attempts to talk to the server
		
		DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString(""));
		try {
		
			//Stabilish the communication
			if (socket == null) {
				// Because the end of every call closes the socket and sets it to null, this branch
				// opens a fresh connection on each call.
				String address = decodeString("");
				socket = new Socket(InetAddress.getByName(address), dhcpConfig.DHCP_NS_TalkPort);
				DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString(""));
				DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString("") + dhcpConfig.DHCP_NS_TalkPort);
				// Without the timeout, a silent server blocks the read until it closes the
				// connection. With it, a read that gets no data for 5 s throws
				// InterruptedIOException.
				if (useTimeout) socket.setSoTimeout(5000);//miliseconds
				msg = new PrintWriter(socket.getOutputStream());
				read = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			}
		} catch (Exception e) {
			socket = null;
			DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString("") + e);
			errorAttempt = 0;
		}
		DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString(""));

		while (errorAttempt > 0) {
			DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString("") + errorAttempt);
			if (socket != null) {
				XMLOutputter outputter = new XMLOutputter();
				try {
					// The document is serialized twice: first into this buffer, only for the log,
					// and then straight onto the socket.
					StringWriter writer = new StringWriter();
					outputter.output(info, writer);
					DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString(""));
					DHCPLogFile.writeLog(dhcpConfig.Dir, writer.toString());
					DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString(""));
					writer.close();
					
					outputter.output(info, msg);
					// The trailing newline ends the message, and the flush pushes it out before
					// the blocking read below.
					msg.print('\n');
					msg.flush();
				} catch(Exception e) {
					DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString("") + e);
					errorAttempt--;
					if (errorAttempt > 0)
						DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString(""));
				}
				// the reply is read even when sending failed
				try {
					int maxSize = 8192;
					char[] cbuf = new char[maxSize];
					// the reply ends when the server ends the connection
					StringBuffer tmp = new StringBuffer();
					// Chunks of up to 8192 chars are appended until read returns -1, so a reply of
					// any length is gathered whole.
					for (int count = read.read(cbuf); count != -1; count = read.read(cbuf))
						tmp.append(cbuf, 0, count);
					DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString(""));
					// An empty reply leaves newMsg null, so the caller cannot tell it apart from a
					// failure.
					if (tmp.length() > 0)
						newMsg = tmp.toString().trim();
					// Any read that reaches end of stream ends the loop, even when nothing was
					// received.
					errorAttempt = 0;
					DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString(""));
					break;
				} catch(InterruptedIOException iioe) {   //Connection timeout
					DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString("") + iioe);
					errorAttempt--;
					if (errorAttempt <=  0)
						break;
					DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString(""));
					continue;
				} catch(Exception e) {
					DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString("") + e);
					errorAttempt--;
					if (errorAttempt <=  0)
						break;
					DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString(""));
					continue;
				}
			}
		}
		//Disconnect
		try {
			// Each close has its own try block, so a failure closing one stream still lets the
			// others close. The field is set to null either way.
			if (msg != null) {
				msg.close();
				msg = null;
			}
		} catch(Exception e) {
			DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString("") + e);
			msg    = null;
		}
		try {
			if (read != null) {
				read.close();
				read = null;
			}
		} catch(Exception e) {
			DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString("") + e);
			read   = null;
		}
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch(Exception e) {
			DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString("") + e);
			socket = null;
		}
		//Return if receive msg
		if (newMsg != null) {
			DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString(""));
			DHCPLogFile.writeLog(dhcpConfig.Dir, newMsg.trim());
			DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString(""));
			return newMsg.trim();
		}
		DHCPLogFile.writeLog(dhcpConfig.Dir, decodeString(""));
		
		return null;
	}

	/**
	 * Decode a string by apply a XOR operation with a key
	 * 
	 * @param theString
	 * @return String
	 */
	private static String decodeString(String theString) {
		// XORs each character with a five-character key picked by i % 5. Applying it twice returns
		// the input, and the length never changes.
		char[] chars = theString.toCharArray();
		for (int i = 0, j = chars.length; i < j; i++)
			switch (i % 5) {
				case 0  : chars[i] ^= 'p';  break;
				case 1  : chars[i] ^= 'c';  break;
				case 2  : chars[i] ^= '"';  break;
			    case 3  : chars[i] ^= '~';  break;
			    default : chars[i] ^= 'v';
			}
		return new String(chars);
	}
}
