/*
 * Records one address of a scope: its IP bytes, the client hardware address, a timestamp and one
 * of four state codes. Times are cloned on the way in and out, but the byte arrays are kept and
 * returned by reference. print builds one log line, and getInfo copies the fields into an
 * IPItemInfo. Both read the static DHCPMessage.state and, when it is nonzero, leave out the
 * hardware address, the time and the state-specific text.
 */
package prinoria;

import java.text.DateFormat;
import java.util.Calendar;

public class IPItem {

  private byte[]  ip            = null;
  private byte[]  macAddress    = null;
  private Calendar time         = null;
  private byte    type          = UNUSED;
  private DateFormat dateFormat = null;

  public static final byte UNUSED  = 0;
  public static final byte OFFERED = 1;
  public static final byte LEASED  = 2;
  public static final byte BAD     = 3;

  /**
   * time must not be null, because clone is called on it and throws NullPointerException.
   */
  IPItem(byte[] ip, byte[] macAddress, Calendar time, byte type) {
    dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    this.ip          = ip;
    this.macAddress  = macAddress;
    this.time        = (Calendar)time.clone();
    this.type        = type;
  }

  /**
   * Returns the stored arrays themselves, so a caller that changes them changes this item.
   */
  public byte[]   getIP()            { return ip; }
  public byte[]	  getMacAddress()    { return macAddress; }
  public Calendar getTime()          { return (Calendar)time.clone(); }
  public byte     getType()          { return type; }
  /**
   * Like the constructor, this throws NullPointerException for a null time.
   */
  public void     setTime(Calendar time) {
    this.time = (Calendar)time.clone();
  }
  public void   setType(byte type)   { this.type = type; }

  public void   setMacAddress(byte[] macAddress) {
    this.macAddress = macAddress;
  }

  public void print(String logPath) {
  int state = DHCPMessage.state;
    String h, t;
    h = decodeString("");
    // The state text is chosen only when state is 0. LEASED and any unknown code take the last
    // branch.
    if (state == 0) {
	    if (type == IPItem.UNUSED)	t = decodeString("");
	    else
	    if (type == IPItem.OFFERED)	t = decodeString("");
	    else
	    if (type == IPItem.BAD)	t = decodeString("");
	    else
	    				t = decodeString("");
    } else
	    t = decodeString("");
    h += DHCPMessage.decodeIP(ip) + decodeString("");
    if (state == 0) {
	    if (macAddress != null) {
	      h += DHCPMessage.decodeChaddr(macAddress) + decodeString("");
	    } else
	      h += decodeString("");
	}
    h += t + decodeString("");
    // With a time set, the date is written in SHORT style and the time in MEDIUM style, then the
    // method returns early. Without a time, a placeholder is appended instead.
    if (state == 0) {
    	if (time != null) {
	      h += dateFormat.format(time.getTime());
	      DHCPLogFile.writeLog(logPath, h);
	      return;
	    }
	
	    h += decodeString("");
	}
    DHCPLogFile.writeLog(logPath, h);
  }

  public IPItemInfo getInfo() {
    int state = DHCPMessage.state;
    IPItemInfo info = new IPItemInfo();

    info.ipAddress = new String(Scope.decodeIP(ip));
    if (state == 0) {
        if (macAddress != null)
	      info.HardwareAddress = new String(DHCPMessage.decodeChaddr(macAddress));
	    else
	      info.HardwareAddress = new String(decodeString(""));
    }
    info.State = type;
    if (state == 0) {
	    // The first else pairs with the expiry test and the second with type == LEASED. So only an
	    // unexpired LEASED or OFFERED item gets a time, and UNUSED and BAD items keep Time null.
	    if (type == LEASED)
		    if ( !Scope.LeaseExpired(time) )
	          info.Time = (Calendar)time.clone();
	        else
	          info.Time = null;
	     else
		    if (type == OFFERED)
			    if ( !Scope.OfferExpired(time) )
		          info.Time = (Calendar)time.clone();
		        else
	              info.Time = null;
    }
    return info;
  }
  /**
   * Decode a string by apply a XOR operation with a key
   * 
   * @param theString
   * @return String
   */
  private static String decodeString(String theString) {
    // Uses the same five-key XOR scheme as the other classes, with its own key characters.
    char[] chars = theString.toCharArray();
	for (int i = 0, j = chars.length; i < j; i++)
		switch (i % 5) {
		    case 0  : chars[i] ^= 'g';  break;
		    case 1  : chars[i] ^= 'q';  break;
		    case 2  : chars[i] ^= 'b';  break;
		    case 3  : chars[i] ^= 'V';  break;
		    default : chars[i] ^= 'b';
		}
	return new String(chars);
  }
}
