/*
 * Tests DHCPSendJarevaMsg.Send against a peer thread that listens on the loopback address at the
 * configuration's DHCP_NS_TalkPort. Each peer accepts one connection, checks or drains the request
 * and writes a reply, then ends the connection. The tests expect Send to write the document after
 * an XML declaration line and to return the peer's whole reply, or null when none comes. Each test
 * joins its peers before asserting and closes the listener.
 */
package prinoria;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

public class DHCPSendJarevaMsgTest {

	@Test
	public void sendsTheDocumentAndReturnsTheReply() throws Exception {
		DHCPLogFile.setQueue(new MessageQueue("log"));
		final DHCPConfiguration config = new DHCPConfiguration();
		// A one-slot array lets the peer thread hand back the request line, or the exception text
		// if it fails, so the assertion shows it.
		final String[] received = new String[1];
		final ServerSocket listener = new ServerSocket(config.DHCP_NS_TalkPort, 1, InetAddress.getLoopbackAddress());
		Thread peer = new Thread() {
			public void run() {
				try {
					Socket client = listener.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
					in.readLine(); // the XML declaration
					received[0] = in.readLine();
					PrintWriter out = new PrintWriter(client.getOutputStream());
					out.print("<status>done</status>");
					out.flush();
					client.close();
				} catch (Exception e) {
					received[0] = e.toString();
				}
			}
		};
		peer.start();
		Element root = new Element("scope");
		root.setText("all");
		String reply = new DHCPSendJarevaMsg().Send(new Document(root), config);
		// Joining makes sure the peer has stored received[0] before the assertion reads it.
		peer.join();
		listener.close();
		assertEquals("<scope>all</scope>", received[0]);
		assertEquals("<status>done</status>", reply);
	}

	@Test
	public void aReplyInPartsIsReadWholeAndNoReplyIsNull() throws Exception {
		DHCPLogFile.setQueue(new MessageQueue("log"));
		DHCPConfiguration config = new DHCPConfiguration();
		ServerSocket listener = new ServerSocket(config.DHCP_NS_TalkPort, 1, InetAddress.getLoopbackAddress());
		try {
			// Two parts with a pause between them, so Send must read across separate arrivals to
			// get "<status>done</status>".
			Thread peer = answer(listener, new String[] {"<status>do", "ne</status>"});
			assertEquals("<status>done</status>", new DHCPSendJarevaMsg().Send(new Document(new Element("scope")), config));
			peer.join();
			// the peer ends the connection without a reply
			peer = answer(listener, new String[0]);
			assertNull(new DHCPSendJarevaMsg().Send(new Document(new Element("scope")), config));
			peer.join();
		} finally {
			listener.close();
		}
	}

	/** @return a peer that writes the parts apart on the next connection, then ends it */
	private static Thread answer(final ServerSocket listener, final String[] parts) {
		Thread peer = new Thread() {
			public void run() {
				try {
					Socket client = listener.accept();
					OutputStream out = client.getOutputStream();
					for (int i = 0; i < parts.length; i++) {
						out.write(parts[i].getBytes());
						out.flush();
						// The pause makes each part arrive on its own rather than in one read.
						Thread.sleep(200);
					}
					// Ends the reply while the request can still be read; with no parts, Send sees
					// the end at once and so returns null.
					client.shutdownOutput();
					InputStream in = client.getInputStream();
					while (in.read() != -1) {
						// the request, until the sender disconnects
					}
					client.close();
				} catch (Exception e) {
				}
			}
		};
		peer.start();
		return peer;
	}
}
