/*
 * Runs one DHCP socket on its own thread. Each pass of the loop reads one message into a fresh
 * DHCPMessage. The message goes onto the shared receive queue, wrapped with the local address and
 * this thread's send queue. The pass then drains and transmits every OutgoingMessage waiting on
 * the send queue, so replies reach the wire only after a receive attempt returns. A socket error
 * closes the socket and reopens it on the same port and address; if reopening fails, the loop
 * stops.
 */
package prinoria;

import java.net.InetAddress;
import java.net.SocketException;

class DHCPSocketThread extends Thread
{
	DHCPSocket socket;
	DHCPMessage message;
	String logName;
	InetAddress address;
	MessageQueue sendQueue;
	MessageQueue receiveQueue;
	/**
	 * Volatile because close runs on another thread while run tests this flag at the top of every
	 * pass.
	 */
	volatile boolean closed = false;
	int port;

	public DHCPSocketThread(InetAddress address, MessageQueue receiveQueue, int port, String logName) throws SocketException
	{
		DHCPLogFile.writeLog(logName, decodeText("") + port + decodeText("") + address.getHostAddress());
		this.logName = logName;
		this.receiveQueue = receiveQueue;
		this.address = address;
		this.port = port;
		this.socket = new DHCPSocket(port, address);
		// This form creates a private send queue; the other constructor lets several socket
		// threads share one passed in.
		this.sendQueue = new MessageQueue(decodeText(""));
	}

	public DHCPSocketThread(InetAddress address, MessageQueue receiveQueue, int port, String logName, MessageQueue sendQueue) throws SocketException
	{
		DHCPLogFile.writeLog(logName, decodeText("") + port + decodeText("") + address.getHostAddress());
		this.logName = logName;
		this.receiveQueue = receiveQueue;
		this.address = address;
		this.port = port;
		this.socket = new DHCPSocket(port, address);
		this.sendQueue = sendQueue;
	}

	public void close()
	{
		this.closed = true;

		try {
			// Waits before closing the socket, giving the loop time to reach its flag check
			// between passes.
			sleep(800L);
		} catch (Exception e) {
			;
		}

		this.socket.close();
	}

	public void run()
	{
		DHCPLogFile.writeLog(this.logName, decodeText(""));

		while (!this.closed) {
			// A new message object each pass, because the previous one is now held by the queued
			// item.
			this.message = new DHCPMessage(this.logName);

			try {
				if (this.socket.receive(this.message)) {
					// The send queue travels with the message so whoever handles it can queue a
					// reply for this socket.
					this.receiveQueue.AddQueueItem(new QueuedMessage(this.message, this.socket.getLocalAddress(), this.sendQueue));
				}
			} catch (SocketException e) {
				DHCPLogFile.writeLog(this.logName, decodeText("") + e);
				this.socket.close();

				// Try to reopen the socket; give up and stop the thread if that fails
				try {
					this.socket = new DHCPSocket(this.port, this.address);
				} catch (Exception reopenError) {
					DHCPLogFile.writeLog(this.logName, decodeText("") + reopenError);
					DHCPLogFile.writeLog(this.logName, decodeText(""));
					// The loop still finishes the send drain below for this pass before it exits.
					this.closed = true;
				}
			} catch (Exception e) {
				DHCPLogFile.writeLog(this.logName, decodeText("") + e);
			}

			// Send everything waiting in the send queue before receiving again
			OutgoingMessage outgoing = (OutgoingMessage)this.sendQueue.GetQueueItemNoWait();

			while (outgoing != null) {
				try {
					DHCPLogFile.writeLog(this.logName, decodeText("") + this.socket.getLocalAddress().getHostAddress());
					this.socket.send(outgoing.getMsg());
				} catch (Exception e) {
					DHCPLogFile.writeLog(this.logName, decodeText("") + e);
				}

				outgoing = (OutgoingMessage)this.sendQueue.GetQueueItemNoWait();
			}
		}
	}

    // XORs each character with a repeating five-value key
    private static String decodeText(String text)
    {
        char chars[] = text.toCharArray();
        int length = chars.length;
        for(int pos = 0;pos < length;pos++)
        {
            int index = pos;
            char ch = chars[index];
            int key;
            // Position modulo 5 picks the key, so positions 0, 5 and 10 share one value, and
            // remainder 4 falls to the default.
            switch(pos % 5)
            {
            case 0:
                key = 84;
                break;

            case 1:
                key = 80;
                break;

            case 2:
                key = 21;
                break;

            case 3:
                key = 72;
                break;

            default:
                key = 98;
                break;
            }
            chars[index] = (char)(ch ^ key);
        }

        return new String(chars);
    }
}
