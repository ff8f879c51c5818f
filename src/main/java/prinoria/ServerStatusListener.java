/*
 * Maps engine status codes to DHCPServer log entries, with one fixed numeric code per recognized
 * status and no detail strings; any other status logs nothing.
 */
package prinoria;

class ServerStatusListener implements ifcStatusListener
{
	private final DHCPServer server;

	ServerStatusListener(DHCPServer server)
	{
		this.server = server;
	}

	public synchronized void StatusUpdate(int status)
	{
		if (status == DHCPEngine.EXISTING_DHCP) {
			// Shares code 12601 with the found-server action but passes false instead of true.
			this.server.MakeLogEntry(null, 12601, null, null, null, null, null, false);
		} else if (status == DHCPEngine.SOCKET_ERROR) {
			this.server.MakeLogEntry(null, 12602, null, null, null, null, null, false);
		} else if (status == DHCPEngine.STARTING) {
			this.server.MakeLogEntry(null, 12603, null, null, null, null, null, true);
		} else if (status == DHCPEngine.UNKNOWN_ERROR) {
			this.server.MakeLogEntry(null, 12600, null, null, null, null, null, false);
		}

	}
}
