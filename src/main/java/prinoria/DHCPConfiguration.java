package prinoria;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This is the manager class for the configuration file, it uses the Scope
 * and DHCPReservedList classes
 * 
 */
public class DHCPConfiguration {
	/**
	 * A list of the subnet scopes for this DHCP servers configurations
	 * 
	 */
	public Vector Scopes;

	/**
	 * a list of the local IP addresses of the server
	 * 
	 */
	public InetAddress[] ipAddresses;

	public boolean ServerCheck;

	public boolean ipCheck;

	public String ClientSpecific;

	/**
	 * This is the directory the config file is stored in
	 * 
	 */
	public String Dir;

	/**
	 * This is the suffix for the config file
	 */
	private static final String configFileSuffix = decodeString("");

	/**
	 * This is a list of reservations for static DHCP addresses
	 */
	public DHCPReservedList ReservedList;

	/**
	 * This is the port number to listen on
	 */
	public int DHCP_NS_ListenPort;

	/**
	 * this is the port number to talk to other partner DHCP servers with
	 */
	public int DHCP_NS_TalkPort;

	public Vector PXEQuickList;

	public MessageQueue requestQueue;

	public boolean Jareva;

	public boolean UseNASOptions;

	/**
	 * this is a log file queue
	 */
	public MessageQueue LogQueue;

	/**
	 * this is a threaded log file writer
	 */
	public DHCPLogThread LogThread;

	public BlockList BlockedList;

	public String SMName;

	public boolean inUpdate;

	public Vector GPScopes;

	public DHCPConfiguration() {
		Scopes = new Vector();
		ServerCheck = false;
		ipCheck = false;
		ClientSpecific = null;
		Dir = null;
		ReservedList = new DHCPReservedList(this);
		DHCP_NS_ListenPort = 10004;
		DHCP_NS_TalkPort = 10006;
		PXEQuickList = new Vector();
		requestQueue = null;
		Jareva = false;
		UseNASOptions = false;
		LogQueue = null;
		LogThread = null;
		BlockedList = null;
		SMName = decodeString("");
		inUpdate = false;
		GPScopes = null;
	}

	/**
	 * This is for reading the data off the disk from the config file
	 * 
	 */
	public synchronized void Read() {
		// read in the ip addresses the server needs to respond on
		String OSName = System.getProperty(decodeString(""));

		try {
			InetAddress[] addresses = null;
			int count;
			String platformName = System.getProperty(decodeString(""));
			if (platformName.indexOf(decodeString("")) != -1) {
				addresses = DHCPServer.getLinuxIpAddresses();
			} else {
				String hostname = InetAddress.getLocalHost().getHostName();
				addresses = InetAddress.getAllByName(hostname);
			}
			// count it
			count = 0;
			for (int i = 0; i < addresses.length; i++) {
				if ((addresses[i].getHostAddress()
						.startsWith(decodeString("")))
						|| (addresses[i].getHostAddress()
								.startsWith(decodeString("")))) {
					continue;
				}
				count++;
			}

			// and copy it
			ipAddresses = new InetAddress[count];
			count = 0;
			for (int i = 0; i < addresses.length; i++) {
				if ((addresses[i].getHostAddress()
						.startsWith(decodeString("")))
						|| (addresses[i].getHostAddress()
								.startsWith(decodeString("")))) {
					continue;
				}
				ipAddresses[count] = addresses[i];
				count++;
			}
		} catch (Exception e) {
			DHCPLogFile.writeLog(decodeString("") + e);
		}

		try {
			File f = new File(Dir + OSName + configFileSuffix);
			BufferedReader in = new BufferedReader(new FileReader(f));
			String fline = null;

			// ignore first line
			fline = in.readLine();

			// next two lines are the port assignments
			fline = in.readLine();
			if ((fline != null) && (!fline.equals(""))) {
				DHCP_NS_ListenPort = Integer.parseInt(fline);
			}
			fline = in.readLine();
			if ((fline != null) && (!fline.equals(""))) {
				DHCP_NS_TalkPort = Integer.parseInt(fline);
			}

			// now read in serialized config entries
			fline = in.readLine();
			while ((fline != null) && (!fline.equals(""))
					&& (!fline.equals(decodeString("")))) {
				byte[] ipStart = new byte[4];
				byte[] ipEnd = new byte[4];
				byte[] subnet = new byte[4];
				byte[] gateway = new byte[4];

				// read in scope name
				fline = fline.trim();
				String Name = new String(fline);

				// read in new entry ip
				fline = in.readLine();
				if ((fline != null) && (!fline.equals(""))) {
					ipStart = Scope.StringIpToByteIp(fline);
				}
				fline = in.readLine();
				if ((fline != null) && (!fline.equals(""))) {
					ipEnd = Scope.StringIpToByteIp(fline);
				}
				fline = in.readLine();
				if ((fline != null) && (!fline.equals(""))) {
					subnet = Scope.StringIpToByteIp(fline);
				}
				fline = in.readLine();
				if ((fline != null) && (!fline.equals(""))) {
					gateway = Scope.StringIpToByteIp(fline);
				}

				// add it into a scope and add that to the vector
				DHCPLogFile.writeLog(Dir,
						decodeString("") + Name + "" + Scope.decodeIP(ipStart)
								+ "" + Scope.decodeIP(ipEnd) + "" 
								+ Scope.decodeIP(subnet) + "" + Scope.decodeIP(gateway));
				Scopes.addElement(new Scope(ipStart, ipEnd, subnet, gateway, Name, Dir));
				fline = in.readLine();
			}

			// the reservations follow only after the scope list end marker
			if ((fline == null) || (!fline.equals(decodeString("")))) {
				in.close();
				return;
			}

			// add reservations for static reservations
			fline = in.readLine();
			while ((fline != null) && (!fline.equals(""))) {

				StringTokenizer st = new StringTokenizer(fline, "");
				String MacAddr = null;
				String IPaddr = null;
				String Subnet = null;
				String Netmask = null;
				String Router = null;
				String ServiceTag = null;
				String tftpserver = null;
				String bootfile = null;
				String option135 = null;

				try {
					ServiceTag = st.nextToken().trim();
				} catch (NoSuchElementException nE) {
					ServiceTag = "";
				}
				try {
					MacAddr = st.nextToken().trim();
				} catch (NoSuchElementException nE) {
					MacAddr = "";
				}
				try {
					IPaddr = st.nextToken().trim();
				} catch (NoSuchElementException nE) {
					IPaddr = "";
				}
				try {
					Subnet = st.nextToken().trim();
				} catch (NoSuchElementException nE) {
					Subnet = "";
				}
				try {
					Netmask = st.nextToken().trim();
				} catch (NoSuchElementException nE) {
					Netmask = "";
				}
				try {
					Router = st.nextToken().trim();
				} catch (NoSuchElementException nE) {
					Router = "";
				}
				try {
					tftpserver = st.nextToken().trim();
				} catch (NoSuchElementException nE) {
					tftpserver = "";
				}
				try {
					bootfile = st.nextToken().trim();
				} catch (NoSuchElementException nE) {
					bootfile = "";
				}
				try {
					option135 = st.nextToken().trim();
				} catch (NoSuchElementException nE) {
					option135 = "";
				}

				// log it and add it
				DHCPLogFile.writeLog(Dir, decodeString("") + Subnet + decodeString("")
						+ MacAddr + decodeString("") + ServiceTag + decodeString("")
						+ IPaddr + decodeString("") + Router + decodeString("")
						+ bootfile + decodeString("") + tftpserver + decodeString("")
						+ option135);

				ReservedList.add(Subnet, Netmask, ServiceTag, MacAddr, IPaddr,
						Router, bootfile, tftpserver, option135);

				fline = in.readLine();
			}

			in.close();
		} catch (NoSuchElementException nE) {
			DHCPLogFile.writeLog(decodeString("") + nE);
		} catch (FileNotFoundException fNfE) {
		} catch (IOException io) {
			DHCPLogFile.writeLog(Dir, decodeString("") + io);
			io.printStackTrace();
		}
	}

	/**
	 * this method saves the config file to disk
	 * 
	 */
	public synchronized void Save() {

		String OSName = System.getProperty(decodeString(""));

		DHCPLogFile.writeLog(Dir, decodeString(""));
		try {
			File f = new File(Dir + OSName + configFileSuffix);
			BufferedWriter out = new BufferedWriter(new FileWriter(f));
			String LogStr = "";

			// write out the ip's of the server
			for (int i = 0; this.ipAddresses != null && i < this.ipAddresses.length; i++) {
				out.write(Scope.decodeIP(this.ipAddresses[i].getAddress())
						+ "");
				LogStr += Scope.decodeIP(this.ipAddresses[i].getAddress())
						+ "";
			}
			DHCPLogFile.writeLog(Dir, LogStr);
			out.write(decodeString(""));

			// write the port numbers
			out.write(DHCP_NS_ListenPort + decodeString(""));
			DHCPLogFile.writeLog(Dir, Integer.toString(DHCP_NS_ListenPort));
			out.write(DHCP_NS_TalkPort + decodeString(""));
			DHCPLogFile.writeLog(Dir, Integer.toString(DHCP_NS_TalkPort));

			// then each scope entry in the order of the scope list
			for (int i = 0; i < Scopes.size(); i++) {
				Scope t = (Scope) (Scopes.elementAt(i));
				out.write(t.getName() + decodeString(""));
				DHCPLogFile.writeLog(Dir, t.getName());
				out.write(t.getIPStart() + decodeString(""));
				DHCPLogFile.writeLog(Dir, t.getIPStart());
				out.write(t.getIPEnd() + decodeString(""));
				DHCPLogFile.writeLog(Dir, t.getIPEnd());
				out.write(t.getSubnet() + decodeString(""));
				DHCPLogFile.writeLog(Dir, t.getSubnet());
				out.write(t.getGateway() + decodeString(""));
				DHCPLogFile.writeLog(Dir, t.getGateway());
			}

			// end of the scope list, the static reservations follow
			out.write(decodeString(""));
			DHCPLogFile.writeLog(Dir, decodeString(""));

			// fill this in and write them out
			DHCPReservedRecord DRRec = null;
			for (Enumeration res = this.ReservedList.getEnum(); res
					.hasMoreElements();) {
				DRRec = (DHCPReservedRecord) res.nextElement();
				String LineOutput = DRRec.serviceTag + "";
				LineOutput += DHCPMessage.decodeChaddr(DRRec.MacAddr) + "";
				LineOutput += Scope.decodeIP(DRRec.IPaddr) + "";
				LineOutput += Scope.decodeIP(DRRec.Subnet) + "";
				LineOutput += Scope.decodeIP(DRRec.Netmask) + "";
				LineOutput += Scope.decodeIP(DRRec.Router) + "";
				LineOutput += Scope.decodeIP(DRRec.tftpserver) + "";
				LineOutput += new String(DRRec.bootfile) + "";
				LineOutput += new String(DRRec.option135) + decodeString("");

				// write it out
				out.write(LineOutput);
				DHCPLogFile.writeLog(Dir, LineOutput);
			}

			// flush and close
			DHCPLogFile.writeLog(Dir, decodeString(""));
			out.flush();
			out.close();
		} catch (IOException io) {
			DHCPLogFile.writeLog(Dir, decodeString("") + io);
		}
	}

	/**
	 * This method decodes a string that is an encoded string
	 * 
	 * @param str
	 *            String that is the encoded string
	 * @return String returned value is the decoded string.
	 */
	private static String decodeString(String str) {
		char str_char[] = str.toCharArray();
		char key[] = {96, 34, 2, 98, 13};

		for (int i = 0, str_len = str_char.length; i < str_len; i++) {
			str_char[i] = (char) (str_char[i] ^ key[i % key.length]);
		}
		return new String(str_char);
	}
}
