/*
 * Each test starts a real DHCPServer in a fresh temporary directory, then fills the configuration
 * as Read would: one server address, a two-address scope and one reservation. Messages go straight
 * into the request queue with a test send queue, and replies are polled back from it. The last
 * test goes through real broadcast sockets instead. Together the tests cover dynamic offer, lease
 * and release, a reservation, refused requests, an exhausted scope and a PXE client waiting for
 * its reservation.
 */
package prinoria;

import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The DHCP exchange through the server's request queue, and once through real
 * sockets. Binds the DHCP ports: run it on the server host of
 * ../shared/dhcp-netns (10.77.0.1).
 */
public class DHCPEngineTest {

	/**
	 * Copies of the option 53 codes, so tests can compare reply types without reaching the
	 * engine's private constants.
	 */
	private static final byte DISCOVER = 1, OFFER = 2, REQUEST = 3, ACK = 5, NAK = 6, RELEASE = 7;
	private static final String RESERVED_MAC = "00:AA:BB:CC:DD:01";

	private DHCPServer server;
	private DHCPConfiguration config;
	/**
	 * Every submitted message names this queue as its send queue, so the engine's replies land
	 * here.
	 */
	private MessageQueue sendQueue = new MessageQueue("test");

	@Before
	public void start() throws Exception {
		// The separator is appended because the path serves as both the configuration directory
		// and the log path.
		String dir = Files.createTempDirectory("prinoria").toString() + File.separator;
		server = new DHCPServer();
		server.initialize(dir, false, false, dir, false, false);
		config = server.config;
		// what DHCPConfiguration.Read would have filled in
		config.ipAddresses = new InetAddress[] {InetAddress.getByName("10.77.0.1")};
		// Only two addresses, so a third client finds the scope full.
		config.Scopes.addElement(new Scope(ip("10.77.0.100"), ip("10.77.0.101"), ip("255.255.255.0"),
				ip("10.77.0.254"), "lab", dir));
		// 0 is the success code of add.
		assertEquals(0, config.ReservedList.add("10.77.0.0", "255.255.255.0", "TAG1", RESERVED_MAC,
				"10.77.0.50", "10.77.0.253", "boot/pxelinux.0", "10.77.0.2", "opt135"));
	}

	@After
	public void stop() {
		server.Stop();
	}

	@Test
	public void dynamicClientIsOfferedLeasedAndReleased() throws Exception {
		// Client 7 puts 7 in the last byte of chaddr and of xid. With no relay and no ciaddr, the
		// offer goes to the broadcast address on port 68. The server identifier comes from
		// ipAddresses because the arrival address is the wildcard.
		DHCPMessage offer = exchange(message(DISCOVER, 7, null));
		assertEquals(OFFER, offer.getOption(53)[0]);
		assertEquals("10.77.0.100", Scope.decodeIP(offer.yiaddr));
		assertEquals("255.255.255.0", Scope.decodeIP(offer.getOption(1)));
		assertEquals("10.77.0.254", Scope.decodeIP(offer.getOption(3)));
		assertEquals("10.77.0.1", Scope.decodeIP(offer.getOption(54)));
		assertEquals("255.255.255.255", offer.getDestinationAddress());
		assertEquals(68, offer.getPort());

		// The REQUEST names the offered address in option 50 and carries no option 54, so the
		// server identifier check is skipped.
		DHCPMessage ack = exchange(message(REQUEST, 7, offer.yiaddr));
		assertEquals(ACK, ack.getOption(53)[0]);
		assertArrayEquals(new String[] {"10.77.0.100"}, server.GetLeasedAddresses());

		// A RELEASE names its address in ciaddr and gets no reply, so it is submitted rather than
		// exchanged.
		DHCPMessage release = message(RELEASE, 7, null);
		release.ciaddr = offer.yiaddr;
		submit(release);
		// the released address goes to the next client
		assertEquals("10.77.0.100", Scope.decodeIP(exchange(message(DISCOVER, 8, null)).yiaddr));
		// The new client's address is only OFFERED, so nothing counts as leased.
		assertEquals(0, server.GetLeasedAddresses().length);
	}

	@Test
	public void reservedClientGetsItsReservation() throws Exception {
		// The reserved MAC gets the reservation's address, outside the scope's range, with the
		// record's router, TFTP server, boot file and option 135.
		DHCPMessage offer = exchange(macMessage(DISCOVER, RESERVED_MAC));
		assertEquals(OFFER, offer.getOption(53)[0]);
		assertReservation(offer);
		DHCPMessage ack = exchange(request(RESERVED_MAC, "10.77.0.50"));
		assertEquals(ACK, ack.getOption(53)[0]);
		assertReservation(ack);
	}

	@Test
	public void requestForAnotherAddressIsRefused() throws Exception {
		// Client 7 is offered the first address, so the second one is UNUSED and asking for it is
		// refused.
		exchange(message(DISCOVER, 7, null));
		assertEquals(NAK, exchange(message(REQUEST, 7, ip("10.77.0.101"))).getOption(53)[0]);
		// A reserved client asking for anything but its reservation is refused.
		assertEquals(NAK, exchange(request(RESERVED_MAC, "10.77.0.100")).getOption(53)[0]);
	}

	@Test
	public void scopeRunsOut() throws Exception {
		// Two offers, both within the 60-second window, hold both scope addresses.
		exchange(message(DISCOVER, 7, null));
		exchange(message(DISCOVER, 8, null));
		submit(message(DISCOVER, 9, null));
		assertNull(reply());
		// The out-of-addresses event is expected in the log with a null service tag and the scope
		// name; logged drains the log queue as it searches.
		assertTrue(logged("12607 null lab"));
	}

	@Test
	public void pxeClientWaitsForItsReservation() throws Exception {
		String mac = "00:AA:BB:CC:DD:02";
		DHCPMessage discover = macMessage(DISCOVER, mac);
		// A vendor class starting with PXEClient sends the DISCOVER to the waiting list instead of
		// the scope.
		discover.setOption(60, "PXEClient:Arch:00000".getBytes());
		// sent again, as a client does: both are held and both handed back
		submit(discover);
		submit(discover);
		assertNull(reply());
		assertEquals(2, config.PXEQuickList.size());

		// Adding the reservation is expected to answer the waiting client and empty the list;
		// reply takes the first offer.
		assertEquals(0, config.ReservedList.add("10.77.0.0", "255.255.255.0", "TAG2", mac, "10.77.0.51",
				null, "boot/pxelinux.0", null, null));
		DHCPMessage offer = reply();
		assertEquals(OFFER, offer.getOption(53)[0]);
		assertEquals("10.77.0.51", Scope.decodeIP(offer.yiaddr));
		assertEquals(0, config.PXEQuickList.size());
	}

	@Test
	public void broadcastDiscoverIsAnsweredThroughTheSocket() throws Exception {
		// Binding the client port needs the rights to use a port below 1024.
		DatagramSocket client = new DatagramSocket(DHCPEngine.CLIENT_PORT);
		try {
			client.setBroadcast(true);
			client.setSoTimeout(1000);
			byte[] discover = message(DISCOVER, 7, null).toBytes();
			DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
			// sent again, as a client does, until the engine's socket is open
			for (int i = 0; packet.getLength() == 1500 && i < 5; i++) {
				client.send(new DatagramPacket(discover, discover.length,
						InetAddress.getByName("255.255.255.255"), DHCPEngine.SERVER_PORT));
				try {
					client.receive(packet);
				} catch (SocketTimeoutException e) {
				}
			}
			DHCPMessage offer = new DHCPMessage("");
			// getData gives the whole 1500-byte buffer; parse stops at the end option.
			offer.parse(packet.getData());
			assertEquals(OFFER, offer.getOption(53)[0]);
			assertEquals("10.77.0.100", Scope.decodeIP(offer.yiaddr));
		} finally {
			client.close();
		}
	}

	private static void assertReservation(DHCPMessage reply) {
		assertEquals("10.77.0.50", Scope.decodeIP(reply.yiaddr));
		assertEquals("255.255.255.0", Scope.decodeIP(reply.getOption(1)));
		assertEquals("10.77.0.253", Scope.decodeIP(reply.getOption(3)));
		assertEquals("10.77.0.2", Scope.decodeIP(reply.siaddr));
		// trim removes the NUL padding of the 128-byte file field.
		assertEquals("boot/pxelinux.0", new String(reply.file).trim());
		assertEquals("opt135", new String(reply.getOption(135)));
	}

	private static byte[] ip(String address) {
		return Scope.StringIpToByteIp(address);
	}

	/**
	 * The client number becomes the last byte of chaddr and xid; a null requested address leaves
	 * option 50 out.
	 */
	private static DHCPMessage message(byte type, int client, byte[] requested) {
		DHCPMessage message = new DHCPMessage("");
		message.chaddr[5] = (byte) client;
		message.xid[3] = (byte) client;
		message.setOption(53, new byte[] {type});
		message.setOption(50, requested);
		return message;
	}

	private static DHCPMessage macMessage(byte type, String mac) {
		DHCPMessage message = message(type, 0, null);
		message.chaddr = macBytes(mac);
		return message;
	}

	private static DHCPMessage request(String mac, String address) {
		DHCPMessage message = macMessage(REQUEST, mac);
		message.setOption(50, ip(address));
		return message;
	}

	/**
	 * Reads the six two-digit hex groups at offsets 0, 3, up to 15 of the colon form into a
	 * 16-byte array like chaddr.
	 */
	private static byte[] macBytes(String mac) {
		byte[] bytes = new byte[16];
		for (int i = 0; i < 6; i++) {
			bytes[i] = (byte) Integer.parseInt(mac.substring(3 * i, 3 * i + 2), 16);
		}
		return bytes;
	}

	private void submit(DHCPMessage message) throws Exception {
		// The wildcard arrival address makes serverIdentifier take its answer from
		// config.ipAddresses.
		config.requestQueue.AddQueueItem(new QueuedMessage(message, InetAddress.getByName("0.0.0.0"), sendQueue));
	}

	private DHCPMessage exchange(DHCPMessage message) throws Exception {
		submit(message);
		DHCPMessage reply = reply();
		assertNotNull(reply);
		return reply;
	}

	/** @return the next reply within two seconds, or null */
	private DHCPMessage reply() throws Exception {
		// Polls 20 times at 100 ms without blocking.
		for (int i = 0; i < 20; i++) {
			OutgoingMessage out = (OutgoingMessage) sendQueue.GetQueueItemNoWait();
			if (out != null) {
				return out.getMsg();
			}
			Thread.sleep(100);
		}
		return null;
	}

	private boolean logged(String text) {
		// Entries are taken off the queue as they are checked, so a second search sees only newer
		// entries.
		for (Object entry = config.LogQueue.GetQueueItemNoWait(); entry != null; entry = config.LogQueue.GetQueueItemNoWait()) {
			if (((String) entry).indexOf(text) != -1) {
				return true;
			}
		}
		return false;
	}
}
