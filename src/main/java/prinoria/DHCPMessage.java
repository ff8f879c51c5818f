/*
 * Holds one DHCP packet as its fixed header fields plus a table of options keyed by code, and
 * converts between that and the wire layout. parse reads received bytes and toBytes builds the
 * bytes to send. The engine fills a reply's fields and options, and setDestination picks where it
 * is sent; the default is broadcast to the client port. Static helpers format hardware addresses
 * in hex and IP addresses in dotted form.
 */
package prinoria;

import java.util.Hashtable;

/**
 * A DHCP packet (RFC 2131) with its options (RFC 2132)
 */
public class DHCPMessage {

	/**
	 * Guards that the other classes read; nothing sets them
	 */
	public static int controlFlag = 0;
	public static int debug_level = 0;
	public static int state = 0;

	public static final byte BOOTREQUEST = 1;
	public static final byte BOOTREPLY = 2;

	/**
	 * Written at offset 236, right before the options, which start at 240.
	 */
	private static final byte[] MAGIC_COOKIE = {99, (byte) 130, 83, 99};

	byte op = BOOTREQUEST;
	byte htype = 1;
	byte hlen = 6;
	byte hops = 0;
	/**
	 * The header fields come in wire order with their fixed sizes; only the first hlen bytes of
	 * chaddr, six for Ethernet, name the client.
	 */
	byte[] xid = new byte[4];
	byte[] secs = new byte[2];
	byte[] flags = new byte[2];
	byte[] ciaddr = new byte[4];
	byte[] yiaddr = new byte[4];
	byte[] siaddr = new byte[4];
	byte[] giaddr = new byte[4];
	byte[] chaddr = new byte[16];
	byte[] sname = new byte[64];
	byte[] file = new byte[128];

	/**
	 * The options by their code, each an Integer key to its payload
	 */
	private Hashtable options = new Hashtable();

	/**
	 * Handed to DHCPLogFile.writeLog when parse meets an option that overruns the packet.
	 */
	private String logName;
	/**
	 * Stays the limited broadcast to the client port unless setDestination changes it.
	 */
	private String destinationAddress = "255.255.255.255";
	private int port = DHCPEngine.CLIENT_PORT;

	public DHCPMessage(String logName) {
		this.logName = logName;
	}

	/**
	 * Reads a packet as it came off the wire
	 * 
	 * @param data
	 *            the received bytes
	 */
	public void parse(byte[] data) {
		// Fixed header offsets: data shorter than the 236-byte header makes copy throw.
		op = data[0];
		htype = data[1];
		hlen = data[2];
		hops = data[3];
		xid = copy(data, 4, 4);
		secs = copy(data, 8, 2);
		flags = copy(data, 10, 2);
		ciaddr = copy(data, 12, 4);
		yiaddr = copy(data, 16, 4);
		siaddr = copy(data, 20, 4);
		giaddr = copy(data, 24, 4);
		chaddr = copy(data, 28, 16);
		sname = copy(data, 44, 64);
		file = copy(data, 108, 128);
		// Options left from an earlier parse are cleared so they cannot leak into this packet.
		options.clear();
		int pos = 240;
		// The scan stops at the end option 255 or at the end of the data, whichever comes first.
		while (pos < data.length && data[pos] != (byte) 255) {
			int code = data[pos] & 0xff;
			// A pad option has no length byte, so it moves on by one byte.
			if (code == 0) {
				pos++;
				continue;
			}
			// A code in the last byte has no length byte to read.
			if (pos + 1 >= data.length) {
				break;
			}
			int length = data[pos + 1] & 0xff;
			// An option whose length runs past the data is dropped along with everything after it;
			// earlier options are kept. Example: at pos 298 in a 300-byte packet, a length of 5
			// needs 305 bytes.
			if (pos + 2 + length > data.length) {
				DHCPLogFile.writeLog(logName, "DHCP option " + code + " runs past the packet");
				break;
			}
			// A repeated code overwrites its earlier payload, so the last one wins.
			options.put(Integer.valueOf(code), copy(data, pos + 2, length));
			pos += 2 + length;
		}
	}

	/**
	 * @return the packet in its wire format
	 */
	public byte[] toBytes() {
		// 240 bytes of header and cookie plus 1 for the end option, plus 2 for each option's code
		// and length. Example: only option 53 gives 241 + 3 = 244, raised to the 300-byte minimum.
		int length = 241;
		// Options are laid out by ascending code, not in the order they were set; codes 0 and 255
		// are never written.
		for (int code = 1; code < 255; code++) {
			byte[] value = getOption(code);
			if (value != null) {
				length += 2 + value.length;
			}
		}
		byte[] data = new byte[Math.max(length, 300)];
		data[0] = op;
		data[1] = htype;
		data[2] = hlen;
		data[3] = hops;
		System.arraycopy(xid, 0, data, 4, 4);
		System.arraycopy(secs, 0, data, 8, 2);
		System.arraycopy(flags, 0, data, 10, 2);
		System.arraycopy(ciaddr, 0, data, 12, 4);
		System.arraycopy(yiaddr, 0, data, 16, 4);
		System.arraycopy(siaddr, 0, data, 20, 4);
		System.arraycopy(giaddr, 0, data, 24, 4);
		System.arraycopy(chaddr, 0, data, 28, 16);
		System.arraycopy(sname, 0, data, 44, 64);
		// A boot file name longer than 128 bytes is cut; a shorter one is followed by the zeros
		// the new array already holds.
		System.arraycopy(file, 0, data, 108, Math.min(file.length, 128));
		System.arraycopy(MAGIC_COOKIE, 0, data, 236, 4);
		int pos = 240;
		for (int code = 1; code < 255; code++) {
			byte[] value = getOption(code);
			if (value != null) {
				data[pos] = (byte) code;
				data[pos + 1] = (byte) value.length;
				System.arraycopy(value, 0, data, pos + 2, value.length);
				pos += 2 + value.length;
			}
		}
		// The end option follows the last option, and any remaining bytes stay zero as padding.
		data[pos] = (byte) 255;
		return data;
	}

	public byte[] getOption(int code) {
		return (byte[]) options.get(Integer.valueOf(code));
	}

	/**
	 * Sets an option; a null or empty value leaves it out
	 */
	public void setOption(int code, byte[] value) {
		if (value != null && value.length > 0) {
			options.put(Integer.valueOf(code), value);
		}
	}

	public String getDestinationAddress() {
		return destinationAddress;
	}

	public int getPort() {
		return port;
	}

	public void setDestination(String destinationAddress, int port) {
		this.destinationAddress = destinationAddress;
		this.port = port;
	}

	public byte[] getChaddr() {
		return chaddr;
	}

	/**
	 * @return the client's identity, the machine UUID of option 97 in hex,
	 *         or an empty string when the client sent none
	 */
	public String getServiceTagFromUUID() {
		// The first byte of option 97 is skipped and the rest is turned into hex; an option with
		// fewer than two bytes gives the empty string.
		byte[] id = getOption(97);
		if (id == null || id.length < 2) {
			return "";
		}
		return DHCP_NSComm.byteArraytoHexString(copy(id, 1, id.length - 1));
	}

	public static String decodeChaddr(byte[] chaddr) {
		return joinHex(chaddr, '-');
	}

	public static String decodeChaddrColon(byte[] chaddr) {
		return joinHex(chaddr, ':');
	}

	public static String decodeIP(byte[] ip) {
		return Scope.decodeIP(ip);
	}

	public static String printHex(byte b) {
		// Always two uppercase digits, for example 0x0A gives "0A".
		String hex = Integer.toHexString(b & 0xff).toUpperCase();
		return (hex.length() == 1) ? "0" + hex : hex;
	}

	/**
	 * Every byte of the array is written, so a 16-byte chaddr gives 16 groups, 47 characters with
	 * separators.
	 */
	private static String joinHex(byte[] bytes, char separator) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				result.append(separator);
			}
			result.append(printHex(bytes[i]));
		}
		return result.toString();
	}

	/**
	 * A fresh array, so parsed fields do not share the receive buffer.
	 */
	private static byte[] copy(byte[] data, int from, int length) {
		byte[] result = new byte[length];
		System.arraycopy(data, from, result, 0, length);
		return result;
	}
}
