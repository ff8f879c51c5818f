/*
 * Turns engine action callbacks into DHCPServer log entries. Each overload compares the action
 * code with DHCPEngine constants and calls MakeLogEntry with a fixed numeric code. The action's
 * strings fill the argument slots in order. Any action code that an overload does not list is
 * ignored. The methods are synchronized on the listener, so calls through one instance run one at
 * a time.
 */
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
			this.server.MakeLogEntry(null, 12601, null, null, null, null, null, true);
		} else if (action == DHCPEngine.ACTION_ERROR_DHCP_SERVER_CHECK) {
			this.server.MakeLogEntry(null, 12605, null, null, null, null, null, false);
		} else if (action == DHCPEngine.ACTION_DHCP_STOPPED) {
			this.server.MakeLogEntry(null, 12604, null, null, null, null, null, true);
		}

	}

	public synchronized void ActionUpdate(int action, String first)
	{
		if (action == DHCPEngine.ACTION_LISTEN_ON) {
			this.server.MakeLogEntry(null, 12606, first, null, null, null, null, true);
		} else if (action == DHCPEngine.ACTION_OUT_OF_ADDRESSES) {
			this.server.MakeLogEntry(null, 12607, first, null, null, null, null, true);
		} else if (action == DHCPEngine.ACTION_INVALID_SERVICETAG) {
			// Here the string goes into the leading argument rather than the first detail slot.
			this.server.MakeLogEntry(first, 12614, null, null, null, null, null, false);
		}

	}

	public synchronized void ActionUpdate(int action, String first, String second)
	{
		if (action == DHCPEngine.ACTION_OFFER_ADDRESS) {
			this.server.MakeLogEntry(null, 12608, first, second, null, null, null, true);
		} else if (action == DHCPEngine.ACTION_LEASED_ADDRESS) {
			this.server.MakeLogEntry(null, 12609, first, second, null, null, null, true);
		} else if (action == DHCPEngine.ACTION_RELEASE_ADDRESS) {
			this.server.MakeLogEntry(null, 12610, first, second, null, null, null, true);
		} else if (action == DHCPEngine.ACTION_LicenseReject) {
			// Passes first twice, both as the leading argument and again after second.
			this.server.MakeLogEntry(first, 12605, second, first, null, null, null, true);
		}

	}

	public synchronized void ActionUpdate(int action, String first, String second, String third)
	{
		// Uses the same codes as the two-string overload, with third filling the next slot.
		if (action == DHCPEngine.ACTION_OFFER_ADDRESS) {
			this.server.MakeLogEntry(null, 12608, first, second, third, null, null, true);
		} else if (action == DHCPEngine.ACTION_LEASED_ADDRESS) {
			this.server.MakeLogEntry(null, 12609, first, second, third, null, null, true);
		} else if (action == DHCPEngine.ACTION_RELEASE_ADDRESS) {
			this.server.MakeLogEntry(null, 12610, first, second, third, null, null, true);
		}

	}
}
