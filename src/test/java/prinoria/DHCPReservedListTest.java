/*
 * Exercises DHCPReservedList's add, update, remove, getMac and FindRecordByDHCPMac on the list of
 * a fresh DHCPConfiguration, without a running server. It checks the result codes: 0 for success,
 * 2002 for a missing field, 2003 for a MAC or service tag already in use, and 2001 when update
 * names an unknown tag.
 */
package prinoria;

import static org.junit.Assert.*;

import org.junit.Test;

public class DHCPReservedListTest {

	@Test
	public void reservationCallsAndTheirResultCodes() {
		// Gives DHCPLogFile a queue before the list is used.
		DHCPLogFile.setQueue(new MessageQueue("log"));
		DHCPReservedList list = new DHCPConfiguration().ReservedList;
		assertEquals(0, list.add("10.0.0.0", "255.0.0.0", "TAG1", "00:11:22:AA:BB:CC", "10.0.0.5", "10.0.0.1",
				"boot.0", "10.0.0.2", ""));
		assertEquals("00:11:22:AA:BB:CC", list.getMac("10.0.0.5"));
		assertNull(list.getMac("10.0.0.6"));

		// missing fields, then the same MAC or service tag again
		assertEquals(2002, list.add(null, "255.0.0.0", "TAG2", "00:11:22:AA:BB:CD", "10.0.0.6", null, "b", null, null));
		assertEquals(2002, list.add("10.0.0.0", "255.0.0.0", "TAG2", "00:11:22:AA:BB:CD", "", null, "b", null, null));
		assertEquals(2003, list.add("10.0.0.0", "255.0.0.0", "TAG2", "00:11:22:AA:BB:CC", "10.0.0.6", null, "b", null, null));
		assertEquals(2003, list.add("10.0.0.0", "255.0.0.0", "TAG1", "00:11:22:AA:BB:CD", "10.0.0.6", null, "b", null, null));

		assertEquals(2001, list.update(null, null, "TAG9", null, "10.0.0.7", null, null, null, null));
		assertEquals(2002, list.update(null, null, null, null, "10.0.0.7", null, null, null, null));
		// Found by its service tag, the record moves to the new address and keeps its MAC.
		assertEquals(0, list.update(null, null, "TAG1", null, "10.0.0.7", null, null, null, null));
		assertEquals("00:11:22:AA:BB:CC", list.getMac("10.0.0.7"));

		byte[] chaddr = new byte[16];
		// The MAC's six bytes, followed by ten zero bytes as in a received chaddr.
		chaddr[0] = 0x00; chaddr[1] = 0x11; chaddr[2] = 0x22; chaddr[3] = (byte) 0xAA; chaddr[4] = (byte) 0xBB; chaddr[5] = (byte) 0xCC;
		assertEquals("TAG1", list.FindRecordByDHCPMac(chaddr).serviceTag);
		assertEquals(0, list.remove(null, "00:11:22:AA:BB:CC"));
		assertNull(list.FindRecordByDHCPMac(chaddr));

		// a MAC in lowercase hex is the same MAC
		assertEquals(0, list.add("10.0.0.0", "255.0.0.0", "TAG3", "00:11:22:aa:bb:cc", "10.0.0.8", null, "b", null, null));
		assertEquals("TAG3", list.FindRecordByDHCPMac(chaddr).serviceTag);
		assertEquals(0, list.remove(null, "00:11:22:aa:bb:cc"));
		assertNull(list.FindRecordByDHCPMac(chaddr));
	}
}
