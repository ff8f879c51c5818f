package prinoria;

/**
 * The Configuration information for a Reserved Message
 *
 */

public class DHCPReservedRecord
{
    DHCPReservedRecord()
    {
    }
    
    /**
     * Subnet goes from (example 10.0.0.0)
     */
    public byte[] Subnet = null;
    /**
     * Netmask goes to (example 10.0.0.0)
     */
    public byte[] Netmask;
    /**
     * Unique name
     */
    public String serviceTag = null;
    /**
     * Mac Address
     */
    public byte[] MacAddr = null;
    /**
     * IP address to reserve
     */
    public byte[] IPaddr = null;
    /**
     * This is NOT a list of routers
     */
    public byte[] Router = null;
    /**
     * Initial BootFile
     */
    public byte[] bootfile = null;
    /**
     * Inital TFTP Server
     */
    public byte[] tftpserver = null;

    /**
     * Option Tag 135
     */
    public byte[] option135 = null;
}
