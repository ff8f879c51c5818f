/*
 * Runs a thread that takes queued DHCP requests from the shared request queue, sorts them by
 * message type and answers them from the configuration's reservations and address scopes. run
 * starts a socket thread on the wildcard address and hands it config.requestQueue. It then takes
 * one message at a time under that queue's lock, until stopIt sets the stop flag and wakes the
 * queue. A reservation found by hardware address wins over scope addresses, and a PXE client
 * without one is parked on config.PXEQuickList. Replies go through send onto the send queue of the
 * socket the request came in on, and offers, acks and releases are reported to the action
 * listener.
 */
package prinoria;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * The DHCP engine: listens on the DHCP server port, answers the clients
 * (RFC 2131) from the configuration's scopes and reservations, and tells its
 * listeners what it does
 */
public class DHCPEngine extends Thread {

	// actions, to the ifcActionListener
	public static final int ACTION_FOUND_DHCP_SERVER = 1;
	public static final int ACTION_ERROR_DHCP_SERVER_CHECK = 2;
	public static final int ACTION_DHCP_STOPPED = 3;
	public static final int ACTION_LISTEN_ON = 4;
	public static final int ACTION_OUT_OF_ADDRESSES = 5;
	public static final int ACTION_INVALID_SERVICETAG = 6;
	public static final int ACTION_OFFER_ADDRESS = 7;
	public static final int ACTION_LEASED_ADDRESS = 8;
	public static final int ACTION_RELEASE_ADDRESS = 9;
	public static final int ACTION_LicenseReject = 10;

	// status, to the ifcStatusListener
	public static final int STARTING = 1;
	public static final int SOCKET_ERROR = 2;
	public static final int EXISTING_DHCP = 3;
	public static final int UNKNOWN_ERROR = 4;

	/**
	 * Replies to a relay agent go to the server port, and replies to a client go to the client
	 * port, the default destination of every DHCPMessage.
	 */
	public static final int SERVER_PORT = 67;
	public static final int CLIENT_PORT = 68;

	// DHCP message types, option 53
	private static final byte DHCPDISCOVER = 1;
	private static final byte DHCPOFFER = 2;
	private static final byte DHCPREQUEST = 3;
	private static final byte DHCPACK = 5;
	private static final byte DHCPNAK = 6;
	private static final byte DHCPRELEASE = 7;

	private DHCPConfiguration config;
	private ifcStatusListener statusListener;
	private ifcActionListener actionListener;
	private DHCPSocketThread socketThread = null;
	/**
	 * Read and written only while holding the request queue's lock, so the run loop sees the value
	 * that stopIt set.
	 */
	private boolean stopRequested = false;

	DHCPEngine(DHCPConfiguration config, ifcStatusListener statusListener, ifcActionListener actionListener) {
		this.config = config;
		this.statusListener = statusListener;
		this.actionListener = actionListener;
	}

	public void run() {
		// If the socket thread cannot be created, the listener gets SOCKET_ERROR after STARTING,
		// and the thread ends without ever entering the loop.
		statusListener.StatusUpdate(STARTING);
		try {
			// bound to no single address: a socket bound to one would miss the clients' broadcasts
			InetAddress address = InetAddress.getByName("0.0.0.0");
			// The socket thread is given the same request queue this loop reads from, so what it
			// receives ends up in answer.
			socketThread = new DHCPSocketThread(address, config.requestQueue, SERVER_PORT, config.Dir);
			socketThread.start();
			actionListener.ActionUpdate(ACTION_LISTEN_ON, address.getHostAddress() + ":" + SERVER_PORT);
		} catch (Exception e) {
			DHCPLogFile.writeLog(config.Dir, "DHCP engine cannot listen: " + e);
			statusListener.StatusUpdate(SOCKET_ERROR);
			return;
		}

		while (true) {
			QueuedMessage queued;
			try {
				// The stop check and the take share the lock that stopIt uses to set the flag and
				// bump the queue, so a stop request is seen on the next pass.
				synchronized (config.requestQueue) {
					if (stopRequested) {
						break;
					}
					queued = (QueuedMessage) config.requestQueue.GetQueueItem();
				}
			} catch (NoSuchElementException e) {
				continue; // woken with an empty queue
			}
			try {
				answer(queued);
			} catch (Exception e) {
				DHCPLogFile.writeLog(config.Dir, "DHCP engine: " + e);
			}
		}

		// Once the loop has ended, the socket thread is closed and waited for; an interrupt during
		// that wait is ignored.
		socketThread.close();
		try {
			socketThread.join();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Ends the engine and its socket thread
	 */
	public void stopIt() {
		// Setting the flag and bumping the queue under one lock wakes the waiting run loop, which
		// then finds the flag set and leaves.
		synchronized (config.requestQueue) {
			stopRequested = true;
			config.requestQueue.BumpQueue();
		}
	}

	private void answer(QueuedMessage queued) {
		DHCPMessage request = queued.getMsg();
		byte[] type = request.getOption(53);
		// Only BOOTREQUEST packets that carry option 53 are considered; replies from other servers
		// and plain BOOTP packets get no answer.
		if (request.op != DHCPMessage.BOOTREQUEST || type == null) {
			return;
		}
		// The reservation is looked up once by hardware address and passed on, so discover and
		// request agree on whether the client is reserved.
		DHCPReservedRecord record = config.ReservedList.FindRecordByDHCPMac(request.getChaddr());
		if (type[0] == DHCPDISCOVER) {
			discover(queued, record);
		} else if (type[0] == DHCPREQUEST) {
			request(queued, record);
		} else if (type[0] == DHCPRELEASE) {
			// Any other message type falls through here and gets no answer.
			release(request);
		}
	}

	private void discover(QueuedMessage queued, DHCPReservedRecord record) {
		DHCPMessage request = queued.getMsg();
		byte[] mac = request.getChaddr();
		// A reserved client is offered its reserved address even when no scope holds it; in that
		// case scope is null and the mask comes from the record.
		if (record != null) {
			Scope scope = scopeOf(record.IPaddr);
			if (scope != null) {
				// Marking the reserved address OFFERED in its scope keeps getFreeItem from handing
				// it to a dynamic client during the offer window.
				scope.setItem(scope.getItem(record.IPaddr), IPItem.OFFERED, mac);
			}
			send(queued, DHCPOFFER, record.IPaddr, scope, record);
			return;
		}

		byte[] vendorClass = request.getOption(60);
		// The vendor class is read with the platform charset and only its leading text is
		// compared.
		if (vendorClass != null && new String(vendorClass).startsWith("PXEClient")) {
			// held until the deployment server adds a reservation for it
			DHCPLogFile.writeLog(config.Dir, "PXE client waits for a reservation: " + DHCPMessage.decodeChaddr(mac));
			// The message is kept with its socket's send queue so that a later reply can still
			// reach this client.
			config.PXEQuickList.addElement(queued);
			new DHCPTargetAlive(request, queued.getInetAddress(), config).start();
			return;
		}

		Scope scope = scopeFor(queued);
		if (scope == null) {
			DHCPLogFile.writeLog(config.Dir, "No scope for the network of " + DHCPMessage.decodeChaddr(mac));
			return;
		}
		// getFreeItem returns the address this MAC already holds first, so a repeated DISCOVER
		// gets the same offer. Otherwise it gives the first address that is unused or expired and
		// not BAD.
		IPItem item = scope.getFreeItem(mac);
		if (item == null) {
			// When the scope is full, no reply is sent and only the listener hears of it, with the
			// scope's name.
			actionListener.ActionUpdate(ACTION_OUT_OF_ADDRESSES, scope.getName());
			return;
		}
		// The offer time stored here starts the OFFER_SECONDS window that request later checks
		// through isHeld.
		scope.setItem(item, IPItem.OFFERED, mac);
		send(queued, DHCPOFFER, item.getIP(), scope, null);
	}

	private void request(QueuedMessage queued, DHCPReservedRecord record) {
		DHCPMessage request = queued.getMsg();
		byte[] mac = request.getChaddr();
		// Option 50 carries the address picked from an offer; a renewing client sends none and
		// names its address in ciaddr instead.
		byte[] wanted = request.getOption(50);
		if (wanted == null) {
			wanted = request.ciaddr;
		}
		Scope scope = scopeOf(wanted);
		IPItem item = (scope == null) ? null : scope.getItem(wanted);

		byte[] serverId = request.getOption(54);
		// The expected identifier is computed the same way send computes option 54, so a REQUEST
		// answering this server's own offer matches. A REQUEST without option 54 skips the check.
		if (serverId != null && !Arrays.equals(serverId, serverIdentifier(queued, wanted, mask(scope, record)))) {
			return; // the client took another server's offer
		}

		boolean granted;
		if (record != null) {
			// A reserved client is granted only its exact reserved address; the scope item's state
			// is not consulted.
			granted = Arrays.equals(wanted, record.IPaddr);
		} else {
			// A dynamic client must hold the item under its own MAC with the offer or lease not
			// yet expired. Example: offered at time t and requested at t+61 s, the OFFERED item is
			// no longer held, so the reply is a NAK.
			granted = item != null && Scope.matchMac(mac, item.getMacAddress()) && Scope.isHeld(item);
		}
		if (!granted) {
			// A NAK carries no address; send skips the lease options for it, and a null scope is
			// allowed here.
			send(queued, DHCPNAK, null, scope, null);
			return;
		}
		// A reserved address outside every scope has no item, so it is acked without any table
		// change.
		if (item != null) {
			// The new time restarts the LEASE_SECONDS count from this ACK.
			scope.setItem(item, IPItem.LEASED, mac);
		}
		send(queued, DHCPACK, wanted, scope, record);
	}

	private void release(DHCPMessage request) {
		// A release is honoured only for a scope address whose stored MAC matches the sender's
		// first six bytes; anything else is dropped silently. No reply is sent in either case.
		Scope scope = scopeOf(request.ciaddr);
		IPItem item = (scope == null) ? null : scope.getItem(request.ciaddr);
		if (item != null && Scope.matchMac(request.getChaddr(), item.getMacAddress())) {
			scope.setItem(item, IPItem.UNUSED, null);
			actionListener.ActionUpdate(ACTION_RELEASE_ADDRESS, Scope.decodeIP(request.ciaddr), macText(request.getChaddr()));
		}
	}

	/**
	 * Puts the reply on the send queue of the socket the request came in on
	 */
	private void send(QueuedMessage queued, byte type, byte[] yiaddr, Scope scope, DHCPReservedRecord record) {
		DHCPMessage request = queued.getMsg();
		// xid, flags and chaddr are echoed from the request so the client can match the reply to
		// its own transaction.
		DHCPMessage reply = new DHCPMessage(config.Dir);
		reply.op = DHCPMessage.BOOTREPLY;
		reply.htype = request.htype;
		reply.hlen = request.hlen;
		reply.xid = request.xid;
		reply.flags = request.flags;
		reply.ciaddr = request.ciaddr;
		reply.giaddr = request.giaddr;
		reply.chaddr = request.chaddr;
		reply.setOption(53, new byte[] {type});
		// Option 54 is computed as request() expects it; serverIdentifier returns an address even
		// when yiaddr or the mask is null.
		reply.setOption(54, serverIdentifier(queued, yiaddr, mask(scope, record)));
		// A NAK carries only the message type and server identifier: no address, lease time, mask
		// or router.
		if (type != DHCPNAK) {
			reply.yiaddr = yiaddr;
			// the lease time, a four-byte number as an address is
			reply.setOption(51, Scope.IntIpToByteArrayIp(Scope.LEASE_SECONDS));
			// The reservation's netmask wins over the scope's; setOption drops a null, so a reply
			// with neither carries no option 1.
			reply.setOption(1, mask(scope, record));
			if (record != null) {
				// Null router or option 135 values from the record are left out by setOption.
				reply.setOption(3, record.Router);
				reply.setOption(135, record.option135);
				reply.file = record.bootfile;
				// siaddr stays all zeros unless the record names a TFTP server.
				if (record.tftpserver != null) {
					reply.siaddr = record.tftpserver;
				}
			} else {
				// scope is never null on this path: a dynamic offer needs a scope and a dynamic
				// ACK needs an item from one.
				reply.setOption(3, scope.gateway);
			}
		}

		// With a relay, the reply goes to the relay's giaddr on the server port. A client that
		// already has an address gets it unicast to ciaddr on the client port. Otherwise the
		// default broadcast stays.
		if (!isZero(request.giaddr)) {
			reply.setDestination(Scope.decodeIP(request.giaddr), SERVER_PORT);
		} else if (!isZero(request.ciaddr)) {
			reply.setDestination(Scope.decodeIP(request.ciaddr), CLIENT_PORT);
		}
		// The reply goes onto the send queue of the socket that received the request, not onto a
		// shared one.
		queued.getSendQueue().AddQueueItem(new OutgoingMessage(reply));

		// Only offers and acks are reported; a NAK sends the reply without telling the listener.
		if (type == DHCPOFFER) {
			actionListener.ActionUpdate(ACTION_OFFER_ADDRESS, Scope.decodeIP(yiaddr), macText(request.getChaddr()));
		} else if (type == DHCPACK) {
			actionListener.ActionUpdate(ACTION_LEASED_ADDRESS, Scope.decodeIP(yiaddr), macText(request.getChaddr()));
		}
	}

	/**
	 * @return the scope on the network the client asked from: the relay's,
	 *         else the one of the server's own addresses
	 */
	private Scope scopeFor(QueuedMessage queued) {
		// The first matching scope in configuration order wins. Without a relay, the candidate
		// network is the server's own address on the scope's network. serverIdentifier falls back
		// to a first address that may lie elsewhere, and then this scope does not match.
		byte[] giaddr = queued.getMsg().giaddr;
		for (Enumeration e = config.Scopes.elements(); e.hasMoreElements();) {
			Scope scope = (Scope) e.nextElement();
			byte[] network = isZero(giaddr) ? serverIdentifier(queued, scope.ipStart, scope.subnet) : giaddr;
			if (Scope.sameNetwork(network, scope.ipStart, scope.subnet)) {
				return scope;
			}
		}
		return null;
	}

	/**
	 * @return the scope that holds this address, null when none does
	 */
	private Scope scopeOf(byte[] ip) {
		// getItem works by offset from ipStart. An address one past ipEnd gives an index equal to
		// the item count, and an address below ipStart a negative one; both give null.
		for (Enumeration e = config.Scopes.elements(); e.hasMoreElements();) {
			Scope scope = (Scope) e.nextElement();
			if (scope.getItem(ip) != null) {
				return scope;
			}
		}
		return null;
	}

	/**
	 * @return the server's address on the network of ip and mask, else its
	 *         first address
	 */
	private byte[] serverIdentifier(QueuedMessage queued, byte[] ip, byte[] mask) {
		// The candidates are the local address the request arrived on, unless it is the wildcard,
		// followed by config.ipAddresses in order.
		Vector addresses = new Vector();
		if (!queued.getInetAddress().isAnyLocalAddress()) {
			addresses.addElement(queued.getInetAddress().getAddress());
		}
		for (int i = 0; config.ipAddresses != null && i < config.ipAddresses.length; i++) {
			addresses.addElement(config.ipAddresses[i].getAddress());
		}
		for (Enumeration e = addresses.elements(); e.hasMoreElements();) {
			byte[] address = (byte[]) e.nextElement();
			// With a null ip or mask nothing matches, and the first candidate is returned.
			if (ip != null && mask != null && Scope.sameNetwork(address, ip, mask)) {
				return address;
			}
		}
		// With no candidates at all, the arrival address itself is returned, even if it is the
		// wildcard.
		return addresses.isEmpty() ? queued.getInetAddress().getAddress() : (byte[]) addresses.firstElement();
	}

	/**
	 * A reservation's netmask takes precedence; null when there is neither a record nor a scope.
	 */
	private static byte[] mask(Scope scope, DHCPReservedRecord record) {
		if (record != null) {
			return record.Netmask;
		}
		return (scope == null) ? null : scope.subnet;
	}

	private static boolean isZero(byte[] ip) {
		// An all-zero address means the field was not set, as in giaddr without a relay or ciaddr
		// before a client has an address.
		return Scope.toLong(ip) == 0;
	}

	private static String macText(byte[] chaddr) {
		// The colon form covers all 16 chaddr bytes; its first 17 characters are the six Ethernet
		// bytes, since 6×2 digits plus 5 colons makes 17.
		return DHCPMessage.decodeChaddrColon(chaddr).substring(0, 17);
	}
}
