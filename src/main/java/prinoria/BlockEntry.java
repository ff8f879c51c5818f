/*
 * Holds one block record: a service tag, a system type and the moment the record was made.
 * BlockList keys these by service tag and uses the date to expire them after one day.
 */
package prinoria;

import java.util.Calendar;

class BlockEntry
{
	public String serviceTag = null;
	public Calendar date = null;
	public String systemType = null;

	public BlockEntry(String serviceTag,String systemType)
	{
			DHCPLogFile.writeLog(decodeString("") );

		// Creation time; BlockList.isBlocked compares it with now minus one day.
		this.date = Calendar.getInstance();
		
		if(this.date == null)
		{
			DHCPLogFile.writeLog(decodeString("") );
		}
		// The new String copies throw NullPointerException on a null argument.
		this.serviceTag = new String(serviceTag);
		this.systemType = new String(systemType);
		DHCPLogFile.writeLog(decodeString("") );
	}

		// String literals are stored XOR-masked with a repeating five-value key.
		private static String decodeString(String theString) {
			char aChar[] = theString.toCharArray();
			for (int i = 0; i < aChar.length; i++) {
				int key;
				switch (i % 5) {
					case 0: key = 41; break;
					case 1: key = 19; break;
					case 2: key = 69; break;
					case 3: key = 79; break;
					default: key = 103; break;
				}
				aChar[i] = (char)(aChar[i] ^ key);
			}
			return new String(aChar);
		}

}
