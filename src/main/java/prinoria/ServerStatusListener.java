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
			this.server.MakeLogEntry((String)null, 12601, (String)null, (String)null, (String)null, (String)null, (String)null, false);
		} else if (status == DHCPEngine.SOCKET_ERROR) {
			this.server.MakeLogEntry((String)null, 12602, (String)null, (String)null, (String)null, (String)null, (String)null, false);
		} else if (status == DHCPEngine.STARTING) {
			this.server.MakeLogEntry((String)null, 12603, (String)null, (String)null, (String)null, (String)null, (String)null, true);
		} else if (status == DHCPEngine.UNKNOWN_ERROR) {
			this.server.MakeLogEntry((String)null, 12600, (String)null, (String)null, (String)null, (String)null, (String)null, false);
		}

	}
}
