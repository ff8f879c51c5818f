/*
 * Keeps an in-memory list of DHCP address reservations, each tying a MAC address and a unique
 * service tag to a fixed IP, subnet, netmask and boot settings. add, update and remove locate
 * records by MAC through macToBytes and FindRecordByDHCPMac, or by service tag, all under the
 * instance lock. String input is turned into byte arrays by macToBytes for MAC addresses and
 * ConvertStringIP2Bytes for dotted IPs. After a successful add, queued PXE discover messages from
 * the shared configuration are checked, so a client already waiting for that MAC is moved to the
 * request queue.
 */
package prinoria;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Maintains List of reserved addresses
 *
 */
public class DHCPReservedList
{
    /**
     * Holds DHCPReservedRecord objects; add rejects a record whose MAC or service tag is already
     * present.
     */
    private Vector reservedRecords = new Vector();
    /**
     * Supplies PXEQuickList, requestQueue and Dir, which are used when checking waiting discover
     * messages.
     */
    private DHCPConfiguration configuration = null;

    public DHCPReservedList(DHCPConfiguration config)
    {
        configuration = config;
    }
    /**
     * Returns null for a null MAC; otherwise converts it to the 16-byte chaddr form so it compares
     * the same way as a DHCP packet's client address.
     */
    private DHCPReservedRecord findRecord(String mac)
    {
	if (mac == null)
	    return null;
	byte[] chaddr = macToBytes(mac);
	
	return (FindRecordByDHCPMac(chaddr));
    }

    /**
     * Linear search comparing the dotted form of each record's IPaddr with the argument; the first
     * match wins and null is returned when nothing matches.
     */
    public synchronized String getMac(String IPaddr)
    {
	DHCPReservedRecord r=null;
	boolean found = false;
	Enumeration enumeration = reservedRecords.elements();
	String mac = null;
		
	DHCPLogFile.writeLog (this.decodeString("") + IPaddr);
	while ((!found) && enumeration.hasMoreElements())
	{
	    r = (DHCPReservedRecord)enumeration.nextElement();
	    DHCPLogFile.writeLog(this.decodeString("") + Scope.decodeIP(r.IPaddr));
	    if (IPaddr.compareTo(Scope.decodeIP(r.IPaddr)) == 0)
		found = true;
	}
	if (found)
	{
	    DHCPLogFile.writeLog(decodeString(""));
	    // format mac address for transfer
	    mac = DHCPMessage.decodeChaddrColon(r.MacAddr).substring(0,17);
	}
	return mac;
    }

    /**
     * Records without a service tag are skipped; tag must be non-null because compareTo is called
     * on it.
     */
    private DHCPReservedRecord findRecordByTag(String tag)
    {
	DHCPReservedRecord r=null;
	boolean found = false;
	Enumeration enumeration = reservedRecords.elements();
		
	while ((!found) && enumeration.hasMoreElements())
	{
	    r = (DHCPReservedRecord)enumeration.nextElement();
	    if (r.serviceTag != null)
	    {
		if (tag.compareTo(r.serviceTag) == 0)
		    found = true;
	    }
	}
	if (found)
	    return r;
	else
	    return null;
    }


    /**
     * Find a record based on DHCP Chaddr
     * @param chaddr The ChaddrField
     * @return the found Record, null if none found
     */
    public synchronized DHCPReservedRecord FindRecordByDHCPMac(byte[] chaddr)
    {
	DHCPReservedRecord r=null;
	boolean found = false;
	Enumeration enumeration = reservedRecords.elements();
		
	while ((!found) && enumeration.hasMoreElements())
	{
	    r = (DHCPReservedRecord)enumeration.nextElement();
	    DHCPLogFile.writeLog(decodeString("") + DHCPMessage.decodeChaddr(chaddr) + this.decodeString("") + DHCPMessage.decodeChaddr(r.MacAddr));
	    // Matching is done by Scope.matchMac on byte arrays, and the first matching record in list
	    // order is returned.
	    if (Scope.matchMac(chaddr, r.MacAddr))
		found = true;
	}
	if (found)
	    return r;
	else
	    return null;
	
    }
	
    /**
     * Add a reserved record
     * @return 0 if reserve was successful, anything else if failed
     */
    public synchronized int add(String Subnet, String Netmask, String serviceTag, String mac,
				String ipaddr, String router, String bootfile, String tftpserver,
				String option135)
    {
	// Every field is validated and converted before any duplicate check, so a rejected call leaves
	// the list unchanged.
	DHCPReservedRecord r = new DHCPReservedRecord();
	byte[] chaddr = new byte[16];
	
	// Subnet, Netmask, serviceTag, mac, ipaddr and bootfile are required, and any missing one
	// returns 2002; router, tftpserver and option135 are optional.
	if (Subnet == null)
	    return 2002;
	if (Subnet.compareTo(this.decodeString("")) != 0)
	    r.Subnet = ConvertStringIP2Bytes(Subnet);
	else
	    return 2002;
	if (Netmask == null) 
	    return 2002;
	if (Netmask.compareTo(this.decodeString("")) != 0)
	    r.Netmask = ConvertStringIP2Bytes(Netmask);
	else
	    return 2002;
	if (serviceTag != null)
		    r.serviceTag = serviceTag;
	else
	    return 2002;
	if (mac !=null)
	{
	    chaddr = macToBytes(mac);
	    if (chaddr != null)
		r.MacAddr = chaddr;
	    else
		return 2002;
	}
	else
	    return 2002;
	if (ipaddr != null)
	{
	    if (ipaddr.compareTo(this.decodeString("")) != 0)
	    {
		r.IPaddr = ConvertStringIP2Bytes(ipaddr);
	    }
	    else
		return 2002;
	}
	else
	    return 2002;
	if (router != null)
	{
	    if (router.compareTo(this.decodeString("")) != 0)
		r.Router = ConvertStringIP2Bytes(router);
	}

	if (bootfile != null)
	{
	    r.bootfile = bootfile.getBytes();
	}
	else
	    return 2002;
	if (tftpserver != null)
	{
	    // The tftp server is stored only when the string is non-empty.
	    if (tftpserver.compareTo(this.decodeString("")) != 0 && tftpserver.compareTo("") != 0)
		r.tftpserver = ConvertStringIP2Bytes(tftpserver);	    
	}
	
	if (option135 != null)
	{
	    r.option135 = option135.getBytes();
	}
	// Both the MAC and the service tag must be new; either duplicate returns 2003 without adding.
	DHCPReservedRecord search = findRecord(mac);
	if (search != null)
	{    
	    return (2003);
	    
	}
	search = findRecordByTag(serviceTag);
	if (search != null)
	{
	    return (2003);
	}

	reservedRecords.addElement(r);
	
	// Runs after the record is in the list, so a discover message that matches this MAC can now be
	// served.
	CheckForDiscoverMsgsWaiting(chaddr);
	return 0;
    }

    /**
     * Update a reserved record
     * @return 0 if update was successful, anything else if failed
     */
    public synchronized int update(String Subnet, String Netmask, String serviceTag, String mac,
				   String ipaddr, String router, String bootfile, String tftpserver,
				   String option135)
    {
	// Looks up by MAC when one is given, otherwise by a non-empty service tag; returns 2002 when
	// neither is usable and 2001 when no record is found.
	DHCPReservedRecord r = null;
	byte[] chaddr = new byte[16];
	
	if (mac != null)
	{
	    r = findRecord(mac);
	}
	else
	{
	    if ((serviceTag == null) || (serviceTag.compareTo("") == 0))
		return 2002;
	    
	    r = findRecordByTag(serviceTag);
	}
	if (r == null)
	    return 2001;
	
	// Null or empty arguments leave the existing field as it is, so callers pass only what
	// changes.
	if (Subnet != null)
	{
	    if (Subnet.compareTo(this.decodeString("")) != 0)
		r.Subnet = ConvertStringIP2Bytes(Subnet);
	}
	if (Netmask != null)
	{
	    if (Netmask.compareTo(this.decodeString("")) != 0)
		r.Netmask = ConvertStringIP2Bytes(Netmask);
	}
	if (serviceTag != null)
	{
	    r.serviceTag = serviceTag;
	}
	if (mac != null)
	{
	    chaddr = macToBytes(mac);
	    if (chaddr != null)
		r.MacAddr = chaddr;
	}

	if (ipaddr != null)
	{
	    if (ipaddr.compareTo(this.decodeString("")) != 0)	
		r.IPaddr = ConvertStringIP2Bytes(ipaddr);
	}
	if (router != null)
	{
	    if (router.compareTo(this.decodeString("")) != 0) 
		r.Router = ConvertStringIP2Bytes(router);
	}
	
	if (bootfile != null)
	{
	    r.bootfile = bootfile.getBytes();
	}
	if (tftpserver != null)
	{
	    if (tftpserver.compareTo(this.decodeString("")) != 0 && tftpserver.compareTo("") != 0)
		r.tftpserver = ConvertStringIP2Bytes(tftpserver);	    
	}

	if (option135 != null)
	{
	    r.option135 = option135.getBytes();
	}
	
	return 0;
    }

    
    /**
     * Remove a reserved Message
     *  @return 0 if the remove was successful, anything else if failed
     */
    
    public synchronized int remove(String serviceTag, String mac)
    {
	DHCPReservedRecord r = null;

	// An empty or null MAC falls back to the tag; with neither given, or no record found, the call
	// still returns 0.
	if ((mac == null) || (mac.compareTo("") == 0))
	{
	    if ((serviceTag == null) || (serviceTag.compareTo("") == 0))
		return 0;
	    r = findRecordByTag(serviceTag);
	}
	else
	{
	    r = findRecord(mac);
	}
	
	if (r != null)
	    reservedRecords.removeElement(r);
	
	return 0;
    }
    
    /**
     * Return an enumeration of Reserved Records
     * @return An enumeration of Reserved Records
     */

    public synchronized Enumeration getEnum()
    {
	return (reservedRecords.elements());

    }

    /**
     * Builds a byte from two uppercase hex characters, high nibble then low: "B7" gives 0xb0, then
     * adding 7 gives 0xb7. Characters outside 0-9 and A-F leave that nibble zero.
     */
    private byte parseHexByte(byte[] hexbyte)
    {
	byte result = 0;
	
	// convert hexbytes to byte form;
	if (hexbyte[0] == '0')
	    result = 0;
	else if (hexbyte[0] == '1')
	    result = 0x10;
	else if (hexbyte[0] == '2')
	    result = 0x20;
	else if (hexbyte[0] == '3')
	    result = 0x30;
	else if (hexbyte[0] == '4')
	    result = 0x40;
	else if (hexbyte[0] == '5')
	    result = 0x50;
	else if (hexbyte[0] == '6')
	    result = 0x60;
	else if (hexbyte[0] == '7')
	    result = 0x70;
	else if (hexbyte[0] == '8')
	    result = (byte)0x80;
	else if (hexbyte[0] == '9')
	    result = (byte)0x90;
	else if (hexbyte[0] == 'A')
	    result = (byte)0xa0;
	else if (hexbyte[0] == 'B')
	    result = (byte)0xb0;
	else if (hexbyte[0] == 'C')
	    result = (byte)0xc0;
	else if (hexbyte[0] == 'D')
	    result = (byte)0xd0;
	else if (hexbyte[0] == 'E')
	    result = (byte)0xe0;
	else if (hexbyte[0] == 'F')
	    result = (byte)0xf0;
	// The compound += on a byte narrows back to byte, so 0xf0 + 15 yields 0xff without a cast.
	if (hexbyte[1] == '0')
	    result += 0;
	else if (hexbyte[1] == '1')
	    result++;
	else if (hexbyte[1] == '2')
	    result += 2;
	else if (hexbyte[1] == '3')
	    result += 3;
	else if (hexbyte[1] == '4')
	    result += 4;
	else if (hexbyte[1] == '5')
	    result += 5;
	else if (hexbyte[1] == '6')
	    result += 6;
	else if (hexbyte[1] == '7')
	    result += 7;
	else if (hexbyte[1] == '8')
	    result += 8;
	else if (hexbyte[1] == '9')
	    result += 9;
	else if (hexbyte[1] == 'A')
	    result += 10;
	else if (hexbyte[1] == 'B')
	    result += 11;
	else if (hexbyte[1] == 'C')
	    result += 12;
	else if (hexbyte[1] == 'D')
	    result += 13;
	else if (hexbyte[1] == 'E')
	    result += 14;
	else if (hexbyte[1] == 'F')
	    result += 15;
	
	return (result);
    }
    /**
     * Expects six two-digit pairs at offsets 0, 3, 6, 9, 12 and 15, for example
     * "0a:1b:2c:3d:4e:5f"; separator characters are not checked, and a string shorter than 17
     * characters throws from substring.
     */
    private byte[] macToBytes(String mac)
    {

	byte[] mbytes = new byte[16];

	// Upper-casing lets lowercase hex digits match the uppercase cases in parseHexByte.
	mac = mac.toUpperCase();
	   
	mbytes[0] = parseHexByte(mac.substring(0,2).getBytes());
	mbytes[1] = parseHexByte(mac.substring(3,5).getBytes());
	mbytes[2] = parseHexByte(mac.substring(6,8).getBytes());
	mbytes[3] = parseHexByte(mac.substring(9,11).getBytes());
	mbytes[4] = parseHexByte(mac.substring(12,14).getBytes());
	mbytes[5] = parseHexByte(mac.substring(15,17).getBytes());
	// Pads to 16 bytes, the size of the DHCP chaddr field, so the result lines up with addresses
	// taken from packets.
	for (int x=6; x < 16;x++)
	    mbytes[x] = 0;
	
	return (mbytes);
    }
    /**
     * Converts an IP address in String form to
     * an IP address in Byte array form
     * @param stringIP The IP Address to convert
     * @return  the Byte Array
     */
    public byte[] ConvertStringIP2Bytes(String stringIP)
    {
	byte[] result = new byte[4];
	StringTokenizer tok = new StringTokenizer(stringIP, ".");
	for (int x=0; x < 4; x++)
	{
	    String s = tok.nextToken();
	    result[x] = (byte) Integer.parseInt(s);
	}
	return (result);
    }

    /**
     * Checks an incoming Mac address to see if there is any
     * pending Discover Messages that need to be sent
     *
     */
   public void CheckForDiscoverMsgsWaiting(byte[] mac)
    {
	// a copy, so that removing a message skips none of the others
	Enumeration enumeration = ((Vector) configuration.PXEQuickList.clone()).elements();
	boolean done = false;
	while (!done)
	{
	    if (!enumeration.hasMoreElements())
	    {
		done = true;
		continue;
	    }
	    
		QueuedMessage q = (QueuedMessage) enumeration.nextElement();
		String sMac = DHCPMessage.decodeChaddrColon(q.getMsg().getChaddr());
		DHCPLogFile.writeLog( configuration.Dir,
				      decodeString("") + sMac);
		Calendar nowCal = Calendar.getInstance();
		// The message's time is cloned before adding 60 seconds so the queued message's own
		// Calendar is not altered.
		Calendar msgCal = (Calendar) q.getTime().clone();
		msgCal.add(Calendar.SECOND, 60);
		// Messages older than 60 seconds are dropped whatever their MAC, so expired entries are
		// cleared on every call.
		if (nowCal.after(msgCal))
		{
		    // message has waited too long, drop it
		    DHCPLogFile.writeLog( configuration.Dir,
					  decodeString("") + sMac);
		    configuration.PXEQuickList.removeElement(q);
		}
		else if (Scope.matchMac(mac, q.getMsg().getChaddr()))
		{
		    DHCPLogFile.writeLog( configuration.Dir,
					  decodeString("") + sMac);
		    // Queued for processing first and then removed from the quick list; the loop walks a
		    // clone, so removal does not disturb the iteration.
		    configuration.requestQueue.AddQueueItem(q);
		    configuration.PXEQuickList.removeElement(q);
		}
	}
    }

    /**
     * XORs each character with a five-key cycle that repeats by index, so the same routine both
     * encodes and decodes; the output is as long as the input.
     */
    private static String decodeString(String encoded)
    {
	final char[] keys = new char[]{ 0x1A, 0x78, 0x4C, 0x20, 0x3C };
	final int keycount = keys.length;
    	final char[] temp = encoded.toCharArray();
    	final int tempsize = temp.length;
    	for (int i=0;i<tempsize;i++)
    	    temp[i] ^= keys[i % keycount];
    	return new String(temp);
    }
}
