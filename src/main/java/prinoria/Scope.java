package prinoria;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One address pool: the addresses from ipStart to ipEnd, each an IPItem,
 * handed out with the scope's subnet mask and gateway
 */
public class Scope {

	/**
	 * How long a lease lasts, in seconds
	 */
	public static final int LEASE_SECONDS = 86400;

	/**
	 * How long an offer waits for the client's request, in seconds
	 */
	public static final int OFFER_SECONDS = 60;

	byte[] ipStart;
	byte[] ipEnd;
	byte[] subnet;
	byte[] gateway;
	private String name;
	private String dir;
	private Vector items = new Vector();

	public Scope(byte[] ipStart, byte[] ipEnd, byte[] subnet, byte[] gateway, String name, String dir) {
		this.ipStart = ipStart;
		this.ipEnd = ipEnd;
		this.subnet = subnet;
		this.gateway = gateway;
		this.name = name;
		this.dir = dir;
		Calendar now = Calendar.getInstance();
		for (long ip = toLong(ipStart); ip <= toLong(ipEnd); ip++) {
			items.addElement(new IPItem(IntIpToByteArrayIp((int) ip), null, now, IPItem.UNUSED));
		}
	}

	public String getName() {
		return name;
	}

	public String getIPStart() {
		return decodeIP(ipStart);
	}

	public String getIPEnd() {
		return decodeIP(ipEnd);
	}

	public String getSubnet() {
		return decodeIP(subnet);
	}

	public String getGateway() {
		return decodeIP(gateway);
	}

	public Enumeration getItems() {
		return items.elements();
	}

	/**
	 * @return the item of this address, null when the scope does not hold it
	 */
	public synchronized IPItem getItem(byte[] ip) {
		long index = toLong(ip) - toLong(ipStart);
		if (index < 0 || index >= items.size()) {
			return null;
		}
		return (IPItem) items.elementAt((int) index);
	}

	/**
	 * @return the address this client holds already, else the first one that
	 *         is unused or whose offer or lease has expired; null when none
	 *         is left
	 */
	public synchronized IPItem getFreeItem(byte[] mac) {
		IPItem free = null;
		for (Enumeration e = items.elements(); e.hasMoreElements();) {
			IPItem item = (IPItem) e.nextElement();
			if (isHeld(item) && matchMac(mac, item.getMacAddress())) {
				return item;
			}
			if (free == null && item.getType() != IPItem.BAD && !isHeld(item)) {
				free = item;
			}
		}
		return free;
	}

	/**
	 * @return true while the address is offered or leased, and that has not
	 *         expired
	 */
	public static boolean isHeld(IPItem item) {
		return (item.getType() == IPItem.OFFERED && !OfferExpired(item.getTime()))
				|| (item.getType() == IPItem.LEASED && !LeaseExpired(item.getTime()));
	}

	/**
	 * Moves an address to a new state for a client, and logs it
	 */
	public synchronized void setItem(IPItem item, byte type, byte[] mac) {
		item.setType(type);
		item.setMacAddress(mac);
		item.setTime(Calendar.getInstance());
		item.print(dir);
	}

	/**
	 * @return true when both addresses lie in the network of this mask
	 */
	public static boolean sameNetwork(byte[] first, byte[] second, byte[] mask) {
		for (int i = 0; i < 4; i++) {
			if ((first[i] & mask[i]) != (second[i] & mask[i])) {
				return false;
			}
		}
		return true;
	}

	public static String decodeIP(byte[] ip) {
		return (ip[0] & 0xff) + "." + (ip[1] & 0xff) + "." + (ip[2] & 0xff) + "." + (ip[3] & 0xff);
	}

	public static byte[] StringIpToByteIp(String ip) {
		byte[] result = new byte[4];
		StringTokenizer tok = new StringTokenizer(ip.trim(), ".");
		for (int x = 0; x < 4; x++) {
			result[x] = (byte) Integer.parseInt(tok.nextToken());
		}
		return result;
	}

	public static byte[] IntIpToByteArrayIp(int ip) {
		return new byte[] {(byte) (ip >>> 24), (byte) (ip >>> 16), (byte) (ip >>> 8), (byte) ip};
	}

	public static boolean LeaseExpired(Calendar time) {
		return expired(time, LEASE_SECONDS);
	}

	public static boolean OfferExpired(Calendar time) {
		return expired(time, OFFER_SECONDS);
	}

	/**
	 * @return true when both hardware addresses are given and their six
	 *         Ethernet bytes are the same
	 */
	public static boolean matchMac(byte[] first, byte[] second) {
		if (first == null || second == null) {
			return false;
		}
		for (int i = 0; i < 6; i++) {
			if (first[i] != second[i]) {
				return false;
			}
		}
		return true;
	}

	private static boolean expired(Calendar time, int seconds) {
		Calendar end = (Calendar) time.clone();
		end.add(Calendar.SECOND, seconds);
		return Calendar.getInstance().after(end);
	}

	static long toLong(byte[] ip) {
		return ((long) (ip[0] & 0xff) << 24) | ((ip[1] & 0xff) << 16) | ((ip[2] & 0xff) << 8) | (ip[3] & 0xff);
	}
}
