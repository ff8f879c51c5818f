/*
 * Decides whether a device may be served, given its service tag and system type. A type is
 * accepted when it starts with one of the prefixes in the list. A rejected type without a license
 * puts the tag on config.BlockedList, which also rewrites that list's file. With no type given,
 * the answer is the licensed flag. The prefix list gets one entry, plus a further set when
 * licensed is already true at construction.
 */
package prinoria;

import java.util.Vector;

class LicenseChecker
{
	private static String decodedName = decodeString("");
	private DHCPConfiguration config = null;
	/**
	 * Accepted system-type prefixes, tested with startsWith in insertion order.
	 */
	private Vector prefixes = new Vector();
	private String userHome = System.getProperty(decodeString(""));
		private boolean licensed = false;

	public LicenseChecker (DHCPConfiguration theconfig)
	{
		config = theconfig;
		
		prefixes.addElement(decodeString("") );
		if(licensed)
		{
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
			prefixes.addElement(decodeString("") );
		}
	}


		public boolean CheckLicense(String serviceTag,String systemType)
		{
			int debug_level = DHCPMessage.debug_level;
			DHCPLogFile.writeLog(new StringBuffer().append(decodeString("")).append(serviceTag).append(decodeString("")).append(systemType).append("").toString());
			// A null or empty type skips prefix matching and falls through to the licensed flag at
			// the end.
			if(systemType != null && systemType.compareTo("") != 0)
			{
				boolean isValidSystemType = false;
				// Once one prefix matches, later prefixes are not tested. At any debug_level other
				// than 0 the loop exits at once and the method returns false.
				for(int i=0;i<this.prefixes.size();i++)
				{
					if(debug_level != 0)
					{
						break;
					}
					if(!isValidSystemType)
					{
						// Case-sensitive match: a type "AB12" fits a prefix "AB" but not "ab".
						isValidSystemType = systemType.startsWith((String) prefixes.elementAt(i));
						if(debug_level == 0)
						{
							if(isValidSystemType)
							{
								isValidSystemType = true;
							}
						}
						else isValidSystemType = isValidSystemType;
					}
				}
				if(debug_level == 0)
				{
					if(!isValidSystemType)
					{
						DHCPLogFile.writeLog(new StringBuffer().append(decodeString("")).append(serviceTag).append(decodeString("")).append(systemType).append("").toString());
	DHCPLogFile.writeLog(new StringBuffer().append(decodeString("")).append(serviceTag).append(decodeString("")).append(systemType).append("").toString() );
						// If licensed is false, the tag is blocked and false is returned. If it is
						// true, the method logs and returns true.
						boolean isLicensed = this.licensed;
if(debug_level == 0)
{
						if(!isLicensed)
						{
							// The two-argument Add stores the entry and saves the block file.
							this.config.BlockedList.Add(serviceTag,systemType);
	if(debug_level == 0)
	{
							return false;
	}
						}
	
						
								DHCPLogFile.writeLog(decodeString("") );
					isLicensed = true;
}
							
	return (isLicensed);
					}
					isValidSystemType = true;
				}
				
				// True when some prefix matched.
				return (isValidSystemType);
			}


			else DHCPLogFile.writeLog(new StringBuffer().append(decodeString("")).append(serviceTag).append(decodeString("")).append(systemType).append("").toString() );
		
			// With no system type, only the licensed flag decides the result, whatever debug_level
			// is.
			boolean isLicensed = this.licensed;
			if(debug_level == 0)
			{
				if(isLicensed) DHCPLogFile.writeLog(decodeString("") );
				return (isLicensed);
			}
			return (isLicensed);
		}


		// String literals are stored XOR-masked with a repeating five-value key.
		private static String decodeString(String theString) {
			char aChar[] = theString.toCharArray();
			for (int i = 0; i < aChar.length; i++) {
				int key;
				switch (i % 5) {
					case 0: key = 6; break;
					case 1: key = 19; break;
					case 2: key = 22; break;
					case 3: key = 25; break;
					default: key = 66; break;
				}
				aChar[i] = (char)(aChar[i] ^ key);
			}
			return new String(aChar);
		}

}
