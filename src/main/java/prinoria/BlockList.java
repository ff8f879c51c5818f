/*
 * Keeps a table of blocked service tags, each a BlockEntry, and stores it in a file whose path
 * joins config.Dir, a system property and a fixed name. The constructor loads the file at once.
 * Add inserts an entry, replacing any with the same tag, and can rewrite the whole file. isBlocked
 * answers true only for entries younger than one day and drops older ones from memory. Each record
 * is written as tag, ':', type, ':', six ints for the date, then CR LF, and loading reads them
 * back in that order. Most of the work runs only while DHCPMessage.debug_level is 0.
 */
package prinoria;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

class BlockList
{
	/**
	 * Maps service tag to BlockEntry. It stays null until Add or isBlocked first creates it.
	 */
	private Hashtable entries = null;
	private static String fileName = decodeString("");
	/**
	 * Static, so all BlockList instances share the configuration given to the most recently built
	 * one.
	 */
	private static DHCPConfiguration config = null;
	private String userHome = System.getProperty(decodeString(""));

	public BlockList (DHCPConfiguration theconfig)
	{
		DHCPLogFile.writeLog(decodeString("") );
		config = theconfig;
		// config must be set before this call, since the file path is built from config.Dir.
		this.loadListFile();
	}


	public void Add(String serviceTag,String systemType)
	{
		// The inner call does not save, so the file is written once, by the next line.
		this.Add(serviceTag,systemType,false);
		this.SaveListFile();
	}

	public void Add(String serviceTag,String systemType, boolean save)
	{
		int debug_level = DHCPMessage.debug_level;
		
		DHCPLogFile.writeLog(new StringBuffer().append(decodeString("")).append(serviceTag).append(decodeString("")).append(systemType).append("").toString() );
		// A null or empty tag or type is rejected before any entry is made.
		if((serviceTag == null) || (serviceTag.compareTo("") == 0) || (systemType == null) || (systemType.compareTo("") == 0))
		{
			DHCPLogFile.writeLog(decodeString("") );
			return;
		}
		BlockEntry newEntry = new BlockEntry(serviceTag,systemType);
	// The entry is stored only at debug_level 0. put replaces an earlier entry for the same tag,
	// which gives that tag a fresh date.
	if(debug_level == 0)
	{
		if(this.entries == null)
		{
			this.entries = new Hashtable();
		}
			this.entries.put(serviceTag,newEntry);
	}
	if(debug_level == 0)
	{
		if(save)
		{
			this.SaveListFile();
		if(debug_level == 0)
		{
			return;
		}
		}
	}
	if(debug_level == 0)
	{
		return;
	}
		
			// Reached only when debug_level is not 0.
			DHCPLogFile.writeLog(decodeString("") );
	}


	public boolean isBlocked(String serviceTag)
	{
		DHCPLogFile.writeLog(new StringBuffer().append(decodeString("")).append(serviceTag).toString() );
		BlockEntry foundEntry = null;
		// With no table, nothing can be blocked. The empty table is created so that later calls
		// skip this branch.
		if(this.entries == null)
		{
			this.entries = new Hashtable();
			return false;
		}
		
			DHCPLogFile.writeLog(decodeString("") );
		foundEntry = (BlockEntry) this.entries.get(serviceTag);
		if(foundEntry != null)
		{
			DHCPLogFile.writeLog(decodeString("") );
			// The threshold is now minus one day. An entry made 23 hours ago is after it and still
			// blocks. One made 25 hours ago is not, so it is removed.
			Calendar compareDate = Calendar.getInstance();
			compareDate.add(Calendar.DATE, -1);

			if(foundEntry.date.after(compareDate))
			{
				return true;
			}
			else
			{
				// Expired entries leave memory only. The file keeps them until the next save.
				this.entries.remove(serviceTag);
			}
		}
		
			DHCPLogFile.writeLog(decodeString("") );
		
			DHCPLogFile.writeLog(decodeString("") );
		return false;
	}

	public void SaveListFile()
	{
		int debug_level = DHCPMessage.debug_level;
			DHCPLogFile.writeLog(decodeString("") );

		try
		{
			// Plain concatenation: no separator is added between the directory, the property value
			// and the name.
			File saveFile = new File(new StringBuffer().append(config.Dir).append(this.userHome).append(this.fileName).toString());
			// All records are encoded in memory first, so the file is opened only after encoding
			// succeeds.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			// If entries is still null this throws, and the catch below logs it without touching
			// the file.
			Enumeration e = this.entries.elements();
			if(debug_level == 0)
			{
while(true)
{
			if(e.hasMoreElements())
			{
				BlockEntry currentEntry = (BlockEntry) e.nextElement();
	if(debug_level == 0)
	{
				if(currentEntry == null)
				{
					continue;
				}
		if(debug_level == 0)
		{
				// getBytes uses the platform default charset. The reader splits fields on ':', so
				// that byte cannot appear inside a tag or type.
				data.write(currentEntry.serviceTag.getBytes());
				data.write(':');
				data.write(currentEntry.systemType.getBytes());
				data.write(':');
				Calendar currentDate = (Calendar) currentEntry.date.clone();
				// Six 4-byte big-endian ints in the order month, day, year, hour, minute, second.
				// MONTH is 0-based and HOUR is the 12-hour field, so AM/PM is not stored.
				data.writeInt(currentDate.get(Calendar.MONTH));
				data.writeInt(currentDate.get(Calendar.DATE));
				data.writeInt(currentDate.get(Calendar.YEAR));
				data.writeInt(currentDate.get(Calendar.HOUR));
				data.writeInt(currentDate.get(Calendar.MINUTE));
				data.writeInt(currentDate.get(Calendar.SECOND));
				// CR LF ends each record; loadListFile skips these two bytes.
				data.write('\r');
				data.write('\n');
		}
		if(debug_level == 0)
		{
				continue;
		}
	}
				break;
			}
				else
			{
				break;
			}
}
}
			// The file is overwritten with the encoded bytes; exceptions raised earlier leave the
			// old file in place.
			FileOutputStream outputStream = new FileOutputStream(saveFile);
			outputStream.write(bytes.toByteArray());
			outputStream.flush();
			outputStream.close();
		}
		catch(Exception ex)
		{
			DHCPLogFile.writeLog(new StringBuffer().append(decodeString("")).append(ex).toString() );
		}
	}

	private void loadListFile()
	{
		int debug_level = DHCPMessage.debug_level;
			DHCPLogFile.writeLog(decodeString("") );
		String serviceTag = null;
		String systemType = null;
		// A one-byte buffer, so each byte read becomes a one-character String in the default
		// charset.
		byte test [] = new byte[1];
		try 
		{
			
			File listFile = new File(new StringBuffer().append(config.Dir).append(this.userHome).append(this.fileName).toString());
			DataInputStream input = new DataInputStream(new FileInputStream(listFile));
			
			// The first tag is collected byte by byte up to ':'. A file with no ':' ends in
			// EOFException, which is caught silently.
			test[0] = input.readByte();
			while(test[0] != ':')
			{
					serviceTag = (serviceTag == null)? new String(test): new StringBuffer().append(serviceTag).append(new String(test)).toString();
				test[0] = input.readByte();
			}
				
			
				DHCPLogFile.writeLog(new StringBuffer().append(decodeString("")).append(serviceTag).toString() );
			// Starts the system type with the byte after the colon.
			test[0] = input.readByte();
			
		if(debug_level == 0)
		{
while(true)
{
			// Each pass reads one type and date, stores the record, skips CR LF and reads the next
			// tag. Reaching end of file is what ends the loop.
			while(test[0] != ':')
			{
					systemType = (systemType == null)? new String(test): new StringBuffer().append(systemType).append(new String(test)).toString();
				test[0] = input.readByte();
			}
			
				DHCPLogFile.writeLog(new StringBuffer().append(decodeString("")).append(systemType).toString() );
				// Starts from the current time, so fields not in the file, such as milliseconds,
				// keep their current values.
				Calendar dateForEntry = Calendar.getInstance();
				dateForEntry.set(Calendar.MONTH, input.readInt());
				dateForEntry.set(Calendar.DATE, input.readInt());
				dateForEntry.set(Calendar.YEAR, input.readInt());
				int temphour = input.readInt();
				dateForEntry.set(Calendar.HOUR,temphour);
				dateForEntry.set(Calendar.HOUR_OF_DAY,temphour);
				dateForEntry.set(Calendar.MINUTE, input.readInt());
				dateForEntry.set(Calendar.SECOND, input.readInt());
		
				DHCPLogFile.writeLog(new StringBuffer().append(decodeString("")).append(serviceTag).append(decodeString("")).append(systemType).append(decodeString("")).append(dateForEntry.getTime().toString()).toString() );
			// save is false, so loading does not rewrite the file it is reading.
			this.Add(serviceTag,systemType,false);
			// Skips the CR LF that ends each record.
			input.skipBytes(2);
			test[0] = input.readByte();
			// The reset makes the next tag and type start empty instead of being appended to the
			// previous record's text.
			serviceTag = null;
			while(test[0] != ':')
			{
					serviceTag = (serviceTag == null)? new String(test): new StringBuffer().append(serviceTag).append(new String(test)).toString();
				test[0] = input.readByte();
			}

				DHCPLogFile.writeLog(new StringBuffer().append(decodeString("")).append(serviceTag).toString() );
			systemType = null;
			test[0] = input.readByte();
if(debug_level != 0)
{
return;
}
}
}
		}
		catch(EOFException endOfFile)
		{
		return;
		}
		catch(FileNotFoundException noFile)
		{
		// A missing file leaves the table null; later Add or isBlocked calls create it.
		return;
		}
		catch(Exception ex)
		{
			// Any other failure is logged, and entries read before it stay in the table.
			DHCPLogFile.writeLog(new StringBuffer().append(decodeString("")).append(ex).toString() );
		}
	}


		// String literals are stored XOR-masked with a repeating five-value key.
		private static String decodeString(String theString) {
			char aChar[] = theString.toCharArray();
			for (int i = 0; i < aChar.length; i++) {
				int key;
				switch (i % 5) {
					case 0: key = 116; break;
					case 1: key = 86; break;
					case 2: key = 90; break;
					case 3: key = 126; break;
					default: key = 8; break;
				}
				aChar[i] = (char)(aChar[i] ^ key);
			}
			return new String(aChar);
		}

}
