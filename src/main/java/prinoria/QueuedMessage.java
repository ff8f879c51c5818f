/*
 * Bundles a received DHCPMessage with the local address it arrived on and the receiving socket
 * thread's send queue, so a consumer can reply through it.
 */
package prinoria;

import java.net.InetAddress;
import java.util.Calendar;

class QueuedMessage
{
	private DHCPMessage msg;
	private InetAddress address;
	private MessageQueue sendQueue;
	private Calendar time;

	public QueuedMessage(DHCPMessage msg, InetAddress address, MessageQueue sendQueue)
	{
		this.msg = msg;
		this.address = address;
		this.sendQueue = sendQueue;
		// Stamped at construction, which is when the socket thread queues the message.
		this.time = Calendar.getInstance();
	}

	public DHCPMessage getMsg()
	{
		return this.msg;
	}

	public InetAddress getInetAddress()
	{
		return this.address;
	}

	public MessageQueue getSendQueue()
	{
		return this.sendQueue;
	}

	public Calendar getTime()
	{
		return this.time;
	}
}
