package prinoria;

import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The start and stop through IfcDHCPServer. Binds the DHCP port: run it on
 * the server host of ../shared/dhcp-netns.
 */
public class DHCPServerTest {

	@Test
	public void startsListensAndStops() throws Exception {
		String dir = Files.createTempDirectory("prinoria").toString() + File.separator;
		IfcDHCPServer server = new DHCPServer();
		server.initialize(dir, false, false, dir, false, false);
		assertTrue(server.isRunning());
		assertTrue(waitUntil(true));
		assertEquals(0, server.GetLeasedAddresses().length);
		// DHCPNative stops at its hidden property name
		assertEquals(DHCPNative.ERROR, server.Ping("127.0.0.1"));

		server.Stop();
		assertFalse(server.isRunning());
		assertFalse(open());
		new DatagramSocket(DHCPEngine.SERVER_PORT).close();
	}

	/** @return whether both ports came to the wanted state within five seconds */
	private static boolean waitUntil(boolean wanted) throws Exception {
		for (int i = 0; i < 50 && open() != wanted; i++) {
			Thread.sleep(100);
		}
		return open() == wanted;
	}

	/** @return true while the DHCP port is taken and the deployment port accepts */
	private static boolean open() {
		try {
			new DatagramSocket(DHCPEngine.SERVER_PORT).close();
			return false;
		} catch (Exception taken) {
		}
		try {
			new Socket(InetAddress.getLoopbackAddress(), 10004).close();
			return true;
		} catch (Exception refused) {
			return false;
		}
	}
}
