package prinoria;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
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
		peer.join();
		listener.close();
		assertEquals("<scope>all</scope>", received[0]);
		assertEquals("<status>done</status>", reply);
	}
}
