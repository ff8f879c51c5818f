/*
 * Builds and drives the server that a host program uses. initialize creates the configuration,
 * points logging at a queue drained by a log thread, reads the configuration and the blocked list,
 * makes the request queue, and starts the engine and DHCP_NSComm threads with one shared action
 * listener. Stop ends them in order and reports that the server stopped. The rest reports leased
 * addresses, pings through DHCPNative and lists the host's IPv4 addresses.
 */
package prinoria;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The DHCP server that a host program drives through IfcDHCPServer: it joins
 * the configuration, the log, the engine and the deployment server link
 */
public class DHCPServer implements IfcDHCPServer {

	/**
	 * Package-private so tests in the same package can reach the live configuration.
	 */
	DHCPConfiguration config = null;
	private DHCPEngine engine = null;
	private DHCP_NSComm nsComm = null;
	private ServerActionListener actionListener = null;
	/**
	 * Set only once both threads have started; Stop returns at once while it is false.
	 */
	private boolean running = false;

	public DHCPServer() {
	}

	public void initialize(String configFilesDirectory, boolean strict, boolean verbose,
			String logPath, boolean tracePerformance, boolean persistence) {
		config = new DHCPConfiguration();
		config.Dir = configFilesDirectory;
		config.LogQueue = new MessageQueue("log");
		// The log queue is registered before anything else can log, so startup failures land in
		// it.
		DHCPLogFile.setQueue(config.LogQueue);
		try {
			config.LogThread = new DHCPLogThread(config.LogQueue, logPath);
			config.LogThread.start();
		} catch (Exception e) {
			// The failures of the log thread, the configuration read and the blocked list are each
			// logged, and startup goes on.
			DHCPLogFile.writeLog(config.Dir, "The log thread cannot start: " + e);
		}
		try {
			config.Read();
		} catch (Exception e) {
			DHCPLogFile.writeLog(config.Dir, "The configuration cannot be read: " + e);
		}
		try {
			config.BlockedList = new BlockList(config);
		} catch (Exception e) {
			DHCPLogFile.writeLog(config.Dir, "The blocked list cannot be created: " + e);
		}
		// Created after the configuration is read; the engine and its socket thread share it.
		config.requestQueue = new MessageQueue("requests");

		actionListener = new ServerActionListener(this);
		engine = new DHCPEngine(config, new ServerStatusListener(this), actionListener);
		nsComm = new DHCP_NSComm(config, actionListener);
		engine.start();
		nsComm.start();
		running = true;
	}

	public void Stop() {
		if (!running) {
			return;
		}
		// The engine is asked to stop first; the log thread is closed and its queue bumped so that
		// a waiting log thread wakes.
		engine.stopIt();
		if (config.LogThread != null) {
			config.LogThread.close();
			config.LogQueue.BumpQueue();
		}
		try {
			// The engine's join also covers its socket thread, because run joins that before
			// returning.
			engine.join();
			while (nsComm.isAlive()) {
				// asked again until it ends, in case its socket was not open yet
				nsComm.stopIt();
				nsComm.join(500);
			}
		} catch (InterruptedException e) {
			DHCPLogFile.writeLog(config.Dir, "Stop interrupted: " + e);
		}
		running = false;
		// Sent after the waits, even when one of them was interrupted.
		actionListener.ActionUpdate(DHCPEngine.ACTION_DHCP_STOPPED);
	}

	public boolean isRunning() {
		return running;
	}

	public String[] GetLeasedAddresses() {
		// Counts items marked LEASED in configuration order, scope by scope and address by
		// address, without looking at lease times.
		Vector leased = new Vector();
		for (Enumeration scopes = config.Scopes.elements(); scopes.hasMoreElements();) {
			for (Enumeration items = ((Scope) scopes.nextElement()).getItems(); items.hasMoreElements();) {
				IPItem item = (IPItem) items.nextElement();
				if (item.getType() == IPItem.LEASED) {
					leased.addElement(Scope.decodeIP(item.getIP()));
				}
			}
		}
		String[] result = new String[leased.size()];
		leased.copyInto(result);
		return result;
	}

	public int Ping(String targetIP) {
		try {
			// The dotted string becomes a 32-bit number with the first byte highest. If the native
			// library cannot be linked, the error is logged and DHCPNative.ERROR is returned.
			return new DHCPNative(config.Dir).Ping((int) Scope.toLong(Scope.StringIpToByteIp(targetIP)));
		} catch (LinkageError e) {
			DHCPLogFile.writeLog(config.Dir, "DHCPNative cannot load: " + e);
			return DHCPNative.ERROR;
		}
	}

	/**
	 * Writes an event of the listeners to the log
	 */
	void MakeLogEntry(String serviceTag, int code, String first, String second, String third,
			String fourth, String fifth, boolean ok) {
		// The fields are joined with spaces and end in " ok" or " failed"; a null field appears as
		// the text null.
		DHCPLogFile.writeLog(config.Dir, code + " " + serviceTag + " " + first + " " + second + " "
				+ third + " " + fourth + " " + fifth + (ok ? " ok" : " failed"));
	}

	/**
	 * @return the IPv4 addresses of this machine's network interfaces
	 */
	static InetAddress[] getLinuxIpAddresses() throws Exception {
		Vector addresses = new Vector();
		// Loopback interfaces are not filtered out; only IPv6 addresses are skipped.
		for (Enumeration interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
			for (Enumeration e = ((NetworkInterface) interfaces.nextElement()).getInetAddresses(); e.hasMoreElements();) {
				InetAddress address = (InetAddress) e.nextElement();
				if (address instanceof Inet4Address) {
					addresses.addElement(address);
				}
			}
		}
		InetAddress[] result = new InetAddress[addresses.size()];
		addresses.copyInto(result);
		return result;
	}
}
