package prinoria;

class ServerActionListener implements ifcActionListener
{
	private final DHCPServer server;

	ServerActionListener(DHCPServer server)
	{
		this.server = server;
	}

	public synchronized void ActionUpdate(int action)
	{
		if (action == DHCPEngine.ACTION_FOUND_DHCP_SERVER) {
			this.server.MakeLogEntry((String)null, 12601, (String)null, (String)null, (String)null, (String)null, (String)null, true);
		} else if (action == DHCPEngine.ACTION_ERROR_DHCP_SERVER_CHECK) {
			this.server.MakeLogEntry((String)null, 12605, (String)null, (String)null, (String)null, (String)null, (String)null, false);
		} else if (action == DHCPEngine.ACTION_DHCP_STOPPED) {
			this.server.MakeLogEntry((String)null, 12604, (String)null, (String)null, (String)null, (String)null, (String)null, true);
		}

	}

	public synchronized void ActionUpdate(int action, String first)
	{
		if (action == DHCPEngine.ACTION_LISTEN_ON) {
			this.server.MakeLogEntry((String)null, 12606, first, (String)null, (String)null, (String)null, (String)null, true);
		} else if (action == DHCPEngine.ACTION_OUT_OF_ADDRESSES) {
			this.server.MakeLogEntry((String)null, 12607, first, (String)null, (String)null, (String)null, (String)null, true);
		} else if (action == DHCPEngine.ACTION_INVALID_SERVICETAG) {
			this.server.MakeLogEntry(first, 12614, (String)null, (String)null, (String)null, (String)null, (String)null, false);
		}

	}

	public synchronized void ActionUpdate(int action, String first, String second)
	{
		if (action == DHCPEngine.ACTION_OFFER_ADDRESS) {
			this.server.MakeLogEntry((String)null, 12608, first, second, (String)null, (String)null, (String)null, true);
		} else if (action == DHCPEngine.ACTION_LEASED_ADDRESS) {
			this.server.MakeLogEntry((String)null, 12609, first, second, (String)null, (String)null, (String)null, true);
		} else if (action == DHCPEngine.ACTION_RELEASE_ADDRESS) {
			this.server.MakeLogEntry((String)null, 12610, first, second, (String)null, (String)null, (String)null, true);
		} else if (action == DHCPEngine.ACTION_LicenseReject) {
			this.server.MakeLogEntry(first, 12605, second, first, (String)null, (String)null, (String)null, true);
		}

	}

	public synchronized void ActionUpdate(int action, String first, String second, String third)
	{
		if (action == DHCPEngine.ACTION_OFFER_ADDRESS) {
			this.server.MakeLogEntry((String)null, 12608, first, second, third, (String)null, (String)null, true);
		} else if (action == DHCPEngine.ACTION_LEASED_ADDRESS) {
			this.server.MakeLogEntry((String)null, 12609, first, second, third, (String)null, (String)null, true);
		} else if (action == DHCPEngine.ACTION_RELEASE_ADDRESS) {
			this.server.MakeLogEntry((String)null, 12610, first, second, third, (String)null, (String)null, true);
		}

	}
}
