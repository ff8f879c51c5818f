package prinoria;

import java.util.Calendar;

/** IPItemInfo is a Javabean that would represent
		iprecord for scope of objects */

public class IPItemInfo {

	//Member fields

    public String ipAddress;
    public String HardwareAddress;
	public int State;
	public Calendar Time;

}
