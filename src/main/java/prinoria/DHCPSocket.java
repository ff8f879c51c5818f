package prinoria;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

 // UDP socket that sends and receives DHCP messages.

public class DHCPSocket extends DatagramSocket {

// Member Variables

	protected static int bufferSize=1500;
	private   static int timeout   =500;

// Member Methods

/**
 *	Constructor for DHCPSocket.
 *  @param  port  the udp port.
 *  @throws java.net.SocketException 
 */
  public DHCPSocket(int port) throws SocketException {
    super(port);
    setSoTimeout(timeout);
  }


/**
 *	Constructor for DHCPSocket.
 *  @param  port  the udp port.
 *  @param  addr an ip address.
 *  @throws java.net.SocketException 
 */
  public DHCPSocket(int port, InetAddress addr) throws SocketException {
    super(port,addr);
    setSoTimeout(timeout);
  }


/**
 * @param    p           a  DHCPMessage.
 * @throws java.io.IOException 
 * @throws java.net.UnknownHostException 
 */
  public synchronized void send(DHCPMessage p) throws IOException, UnknownHostException {

    DatagramPacket dp;
    InetAddress    addr = null;

    byte[] b = p.toBytes();
    addr = InetAddress.getByName(p.getDestinationAddress());
    dp = new DatagramPacket(b,b.length,addr,p.getPort());
    send(dp);
  }


/**
 * @param	p		a DHCPMessage.
 * @throws	java.io.IOException 
 * @return	true if received a DHCP message, false if interrupted.
 */
  public synchronized boolean receive(DHCPMessage p)
        throws IOException {

    DatagramPacket dp = null;

	try {
	    dp = new DatagramPacket(new byte[bufferSize], bufferSize);
	    receive(dp);
	    p.parse(dp.getData());
	} catch ( InterruptedIOException e )
		{ return false; }
    return true;
  }

}
