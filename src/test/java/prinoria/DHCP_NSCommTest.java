package prinoria;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

/**
 * The deployment server's port. Its replies stop at their hidden element names,
 * so a request gets no reply here; the connection must end all the same.
 */
public class DHCP_NSCommTest {

	@Test
	public void eachConnectionEndsAndTheListenerGoesOn() throws Exception {
		DHCPLogFile.setQueue(new MessageQueue("log"));
		DHCP_NSComm nsComm = new DHCP_NSComm(new DHCPConfiguration(), null);
		nsComm.start();
		try {
			// an empty message, then requests whose handling fails
			assertEquals(-1, send(" "));
			assertEquals(-1, send("<request/>"));
			assertEquals(-1, send("<request/>"));
		} finally {
			nsComm.stopIt();
			nsComm.join(5000);
		}
		assertFalse(nsComm.isAlive());
	}

	/** @return the first byte of the answer, -1 where the connection ends without one */
	private static int send(String text) throws Exception {
		Socket socket = null;
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket(InetAddress.getLoopbackAddress(), 10004);
			} catch (Exception refused) {
				if (i == 50) {
					throw refused;
				}
				Thread.sleep(100);
			}
		}
		try {
			socket.setSoTimeout(2000);
			OutputStream out = socket.getOutputStream();
			out.write(text.getBytes());
			out.flush();
			return socket.getInputStream().read();
		} finally {
			socket.close();
		}
	}
}
