/*
 * Wraps a DHCPMessage so it can be placed on a socket thread's send queue.
 */
package prinoria;

class OutgoingMessage {
	private DHCPMessage msg;

	public OutgoingMessage(DHCPMessage msg)
	{
		this.msg = msg;
	}

	public DHCPMessage getMsg()
	{
		return this.msg;
	}
}
