/*
 * Runs as a thread, started with start(), that reports one DHCP message to the server reached by
 * DHCPSendJarevaMsg. run builds an XML document from the message and the client address. The
 * document holds the client hardware address, the service tag, the client IP, the message length
 * and the message bytes as hex. It then sends the document with the read timeout and ignores the
 * reply, so a slow server holds this thread and not the caller.
 */
package prinoria;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class DHCPTargetAlive extends Thread {
	// the DHCP message
	private DHCPMessage message;
	// the client address
	private InetAddress address;
	// DHCP configuration
	private DHCPConfiguration dhcpConfig;
	// connection to the server
	private Socket socket                     = null;
	private PrintWriter msg                   = null;
	private BufferedReader read               = null;
	// the name space
	private Namespace ns = Namespace.getNamespace(decodeString(""), decodeString(""));
	
	/**
	 * the constructor
	 * @param   theDHCPMessage
	 * @param   clientAddress
	 * @param   dhcpConfig
	 */
	DHCPTargetAlive(DHCPMessage theDHCPMessage, InetAddress clientAddress, DHCPConfiguration dhcpConfig
					) {
		this.message    = theDHCPMessage;
		this.address    = clientAddress;
		this.dhcpConfig = dhcpConfig;
	}
	
	/**
	 * Run the code in a separate thread
	 */
	public void run() {
		// Tree shape: the root ltsMsg holds typeMsg, stSTMsg and nsMsg, and nsMsg holds the
		// address, tag, IP, length and message elements in that order.
		Element nsMsg = new Element(decodeString(""), ns);
		Element ltsMsg = new Element(decodeString(""), ns);
		Element typeMsg = new Element(decodeString(""), ns);
		Element stMsg  = new Element(decodeString(""), ns);
		Element macMsg = new Element(decodeString(""), ns);
		Element stSTMsg = new Element(decodeString(""), ns);
		Element ipMsg = new Element(decodeString(""), ns);
		Element lengthMsg = new Element(decodeString(""), ns);
		Element msgMsg = new Element(decodeString(""), ns);
		
		typeMsg.setText(decodeString(""));
		stSTMsg.setText(decodeString(""));
		// Keeps the first 17 characters of the decoded address. A shorter string makes substring
		// throw StringIndexOutOfBoundsException, which ends the thread before anything is sent.
		macMsg.setText(DHCPMessage.decodeChaddrColon(message.getChaddr()).substring(0,17));
		stMsg.addContent(message.getServiceTagFromUUID());
		ipMsg.setText(address.getHostAddress());
		// The length element counts the bytes from toBytes, the same array that is hex-encoded
		// below.
		byte[] msg = message.toBytes();
		lengthMsg.setText(Integer.toString(msg.length));
		msgMsg.addContent(DHCP_NSComm.byteArraytoHexString(msg));
		nsMsg.addContent(macMsg);
		nsMsg.addContent(stMsg);
		nsMsg.addContent(ipMsg);
		nsMsg.addContent(lengthMsg);
		nsMsg.addContent(msgMsg);
		ltsMsg.addContent(typeMsg);
		ltsMsg.addContent(stSTMsg);
		ltsMsg.addContent(nsMsg);
		Document info = new Document(ltsMsg);

		DHCPSendJarevaMsg sender = new DHCPSendJarevaMsg();
		// The returned reply is discarded.
		sender.Send(info, dhcpConfig);
		// The static counter goes up only when logging is enabled. IPItem treats any nonzero value
		// as a reason to drop the hardware address, time and state text from its output.
		if (DHCPLogFile.enabled) DHCPMessage.state++;
	}
	/**
	 * Decode a string by apply a XOR operation with a key
	 * 
	 * @param theString
	 * @return String
	 */
	private static String decodeString(String theString) {
	    char[] chars = theString.toCharArray();
		for (int i = 0, j = chars.length; i < j; i++)
			switch (i % 5) {
				case 0  : chars[i] ^= '>';  break;
				case 1  : chars[i] ^= '\030';  break;
			    case 2  : chars[i] ^= '\002';  break;
			    case 3  : chars[i] ^= 'K';  break;
			    default : chars[i] ^= 'G';  
			}
		return new String(chars);
	}
}
