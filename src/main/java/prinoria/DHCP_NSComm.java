/*
 * Runs a TCP listener thread that accepts one client at a time, reads a single XML request, acts
 * on the reserved-address list held by the DHCP configuration, and writes an XML reply on the same
 * connection. run parses the request's action, collects that action's fields, then calls the
 * reserved list's add, update, remove or enumeration, or the licence checker. It replies through
 * sendMessage, sendResult or sendStatus, which all write to the writer field of the current
 * connection. The public scope methods go the other way: they build requests, hand them to a new
 * message sender and return its raw reply or a small status code.
 */
package prinoria;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Extends Thread so the accept loop runs apart from its creator; start it once and end it with
 * stopIt.
 */
public class DHCP_NSComm extends Thread {
    /**
     * Action codes set from the request's action text; 0 stands for no recognized action and falls
     * to the default reply in run.
     */
    private static final int ACTION_ADD = 1;
    private static final int ACTION_UPDATE = 2;
    private static final int ACTION_REMOVE = 3;
    private static final int ACTION_LIST = 4;
    private static final int ACTION_LICENSE = 5;
    private static final String ELEMENT_ROOT = "";
    private static final String ELEMENT_SCOPE = "";
    private static final String ELEMENT_RECORD = "";
    private static final String ELEMENT_SERVICE_TAG = "";
    private static final String ELEMENT_MAC = "";
    private static final String ELEMENT_LICENSE_KEY = "";
    private static final String ELEMENT_RESULT = "";
    private static final String ELEMENT_VALUE = "";
    private static final String ELEMENT_NAMESPACE = "";
    private static final String ACTION_NAME_ADD = "";
    private static final String ACTION_NAME_UPDATE = "";
    private static final String ACTION_NAME_REMOVE = "";
    private static final String ACTION_NAME_LIST = "";
    private static final String ACTION_NAME_LICENSE = "";
    private static final String ELEMENT_STATUS = "";
    /**
     * Set by stopIt on another thread and checked by both loops in run; volatile so the listener
     * thread sees the change without locking.
     */
    private volatile boolean stopRequested = false;
    /**
     * Receives each request in one read call, so a request longer than 16384 characters is cut at
     * that length; it is zeroed before every read so characters left by a longer earlier request
     * cannot reach the parser.
     */
    private char[] buffer = new char[16384];
    /**
     * Reused for both the parsed request and the LIST reply.
     */
    private Document document;
    private BufferedReader reader;
    /**
     * Points at the current client's output stream for one request only; sendMessage, sendResult
     * and sendStatus write here, so they work only while run holds an open connection, and run
     * sets it to null after each completed request.
     */
    private PrintWriter writer;
    private ServerSocket serverSocket;
    private Socket clientSocket;
    private DHCPConfiguration configuration;
    /**
     * Shared by run for incoming requests and by deleteScope and addScope for parsing the replies
     * they get back.
     */
    private SAXBuilder saxBuilder = new SAXBuilder();
    /**
     * Every element built or looked up in this class uses this namespace, so a request whose
     * elements lie in another namespace yields no matching children.
     */
    private Namespace namespace = Namespace.getNamespace(decode(""),decode(""));
    /**
     * Created on the first licence request and reused for all later ones.
     */
    private LicenseChecker licenseChecker = null;
    /**
     * Used only to report rejected licences.
     */
    private ifcActionListener listener = null;

    // End of variables declaration

    DHCP_NSComm(DHCPConfiguration config, ifcActionListener lst)
    {
        // The configuration supplies the listen port, log directory and reserved list; nothing is
        // opened until Thread.start runs run.
        super();
        // Incoming messages come from the network: never resolve external entities
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        this.configuration = config;
        this.listener = lst;
    }

    /**
     * Fills the whole buffer with NUL characters. String.trim removes every leading and trailing
     * character at or below U+0020, NUL included, so after a 300-character request the remaining
     * 16084 zeros vanish from msg; without this, those positions would still hold text from an
     * earlier, longer request.
     */
    private void clearBuffer()
    {
        int  i;

        for(i = 0; i < buffer.length; i++)
        {
            buffer[i] = 0;
        }
    }

    /**
     * Sets the stop flag and closes the listening socket, which makes a blocked accept throw
     * SocketException; run logs it, both loop conditions then see the flag, and the thread ends.
     */
    public void stopIt()
    {
        stopRequested = true;
        // Closing the listening socket wakes the thread blocked in accept()
        try
        {
            if(serverSocket != null)
                serverSocket.close();
        }
        catch(Exception e)
        {
            DHCPLogFile.writeLog(configuration.Dir, "DHCP_NSComm close: " + e);
        }
    }

    /**
     * The outer loop binds a new server socket and is repeated only when binding or the startup
     * log throws, at once and with no pause. The inner loop serves one connection per pass.
     * scanSocket is never set to false, so the loops end once stopRequested is set.
     */
    public void run()
    {
        Element element;
        Element listRoot;
        Element listScope;
        Element listRecord;
        Element listServiceTag;
        Element listEntry;
        Element listTag;
        Element listMac;
        DHCPReservedRecord record;
        Enumeration recList;
        String     msg = null;
        // These locals live outside the loops, so values carry over between requests; REMOVE sets
        // only serviceTag and leaves the other fields from an earlier ADD or UPDATE, which REMOVE
        // does not read.
        String     netmask = null;
        String     subnet = null;
        String     serviceTag = null;
        String     mac = null;
        String     ipaddr = null;
        String     router = null;
        String     bootfile = null;
        String     tftpserver = null;
        String     option135 = null;
        String     cmd = null;
        XMLOutputter outputter;
        int    typeOfAction = 0;
        int    res = 0;
        boolean scanSocket = true;

        // Cleared on entry, so a stopIt call made before the thread reaches this line does not
        // stop it.
        stopRequested = false;

        // A failed request or socket ends only that client's connection
        while(scanSocket & (!stopRequested))
        {
            try
            {
                // Binds only to the address decode yields, with a queue of up to 20 pending
                // connections; a failure here goes to the outer catch and the bind is tried again.
                serverSocket = new ServerSocket(configuration.DHCP_NS_ListenPort, 20, InetAddress.getByName(decode("")));
                // Logged only after the bind succeeds, so it marks the moment the port is live.
                DHCPLogFile.writeLog(configuration.Dir, decode("") + configuration.DHCP_NS_ListenPort);

                while(scanSocket & (!stopRequested))
                {
                    try
                    {
                        // Blocks until a client connects
                        clientSocket = serverSocket.accept();
                        // No charset is given, so requests and replies use the platform default
                        // encoding.
                        reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                        writer = new PrintWriter(clientSocket.getOutputStream());
                        clearBuffer();
                        // Whatever the first read delivers, up to the buffer size, is taken as the
                        // whole request; the returned count is not used, the zero fill and the
                        // trim below mark the end instead.
                        reader.read(buffer);
                        msg = (new String(buffer)).trim();
                        // An empty request gets no reply; the finally block still closes the
                        // socket.
                        if((msg != null) && (msg.compareTo("") != 0  ))
                        {
                            // Malformed XML throws here and lands in the generic handler below,
                            // which logs it; the client gets no reply.
                            document = saxBuilder.build(new BufferedReader(new StringReader(msg)));
                            element = document.getRootElement();
                            typeOfAction = 0;
                            // Trimmed text of the root's action child; if that child is absent,
                            // cmd is null, typeOfAction stays 0 and the request falls to the
                            // default reply, sendResult(0).
                            cmd = element.getChildTextTrim(decode(""), namespace);
                            if(cmd != null)
                            {
                            	// Each known action text maps to one code; the comparison is exact
                            	// and case sensitive.
                            	if(cmd.compareTo(decode("")) == 0)
                            	{
                            		typeOfAction = ACTION_ADD;
                            	}
                            	else
                            	{
                            		if(cmd.compareTo(decode("")) == 0)
                            		{
                                		typeOfAction = ACTION_UPDATE;
                            		}
                            		else
                            		{
                            			if(cmd.compareTo(decode("")) == 0)
                            			{
                                    		typeOfAction = ACTION_REMOVE;
                            			}
                            			else
                            			{
                                			if(cmd.compareTo(decode("")) == 0)
                                			{
                                        		typeOfAction = ACTION_LIST;
                                			}
                                			else
                                			{
                                    			if(cmd.compareTo(decode("")) == 0)
                                    			{
                                            		typeOfAction = ACTION_LICENSE;
                                    			}
                    							else
                    							{
                    								// Unknown action: no reply, wait for the next client
                    								typeOfAction = 0;
                    								DHCPLogFile.writeLog(configuration.Dir, decode(""));
                    								// continue skips the logging, reply and stream
                    								// closing below; only the finally block runs, which
                    								// closes the client socket.
                    								continue;
                    							}
                                			}
                            			}
                            		}
                            	}
                            }
							// The raw request is logged between two marker lines before any action
							// runs.
							DHCPLogFile.writeLog(configuration.Dir, decode(""));
							DHCPLogFile.writeLog(configuration.Dir, msg);
                            DHCPLogFile.writeLog(configuration.Dir, decode(""));

                            // Read the fields the action needs
                            switch(typeOfAction)
                            {
                                // ADD and UPDATE read the same nine fields from one container
                                // child. Each read has its own try: if the container is missing,
                                // elem is null, every call throws and every field becomes an empty
                                // string; if only one child is missing, getChildTextTrim returns
                                // null for that field instead.
                                case ACTION_ADD:
                                case ACTION_UPDATE:
                                {
                                	Element elem = element.getChild(decode(""), namespace);
                                    try
                                    {
                                        subnet = elem.getChildTextTrim(decode(""), namespace);
                                    }
                                    catch( Exception ex )
                                    {
                                    	subnet = "";
                                    }

                                    try
                                    {
                                        netmask = elem.getChildTextTrim(decode(""), namespace);
                                    }
                                    catch( Exception ex )
                                    {
                                    	netmask = "";
                                    }

									try
									{
										serviceTag = elem.getChildTextTrim(decode(""), namespace);
									}
									catch( Exception ex )
									{
										serviceTag = "";
									}
                                    try
                                    {
                                        mac = elem.getChildTextTrim(decode(""), namespace);
                                    }
                                    catch( Exception ex )
                                    {
                                    	mac = "";
                                    }
                                    
                                    try
                                    {
                                        ipaddr = elem.getChildTextTrim(decode(""), namespace);
                                    }
                                    catch( Exception ex )
                                    {
                                    	ipaddr = "";
                                    }
                                    
                                    try
                                    {
                                        router = elem.getChildTextTrim(decode(""), namespace);
                                    }
                                    catch( Exception ex )
                                    {
                                    	router = "";
                                    }

									try
									{
										bootfile = elem.getChildTextTrim(decode(""), namespace);
									}
									catch( Exception ex )
									{
										bootfile = "";
									}
                                    
                                    try
                                    {
                                        tftpserver = elem.getChildTextTrim(decode(""), namespace);
                                    }
                                    catch( Exception ex )
                                    {
                                    	tftpserver = "";
                                    }
                                    
                                    try
                                    {
                                        option135 = elem.getChildTextTrim(decode(""), namespace);
                                    }
                                    catch( Exception ex )
                                    {
                                    	option135 = "";
                                    }
                                }
                                break;
                                case ACTION_REMOVE:
                                {
                                	// serviceTag is read here for the log only; the removal below
                                	// reads its two keys from the container again.
                                	Element elem = element.getChild(decode(""), namespace);
                                    try
                                    {
                                        serviceTag = elem.getChildTextTrim(decode(""), namespace);
                                    }
                                    catch( Exception ex )
                                    {
                                    	serviceTag = "";
                                    }
                                }
                                break;
                            }

                            switch(typeOfAction)
                            {
                                case ACTION_ADD:
                                {
                                	DHCPLogFile.writeLog(configuration.Dir, decode("") + serviceTag);
									// Zero from the reserved list means success and gets
									// sendMessage, which also saves the configuration; any other
									// value is sent back as a number by sendResult and nothing is
									// saved.
									res = configuration.ReservedList.add(subnet, netmask, serviceTag, mac, ipaddr, router, bootfile, tftpserver, option135);
									if(res == 0)
									{
										sendMessage(decode(""));
									}
									else
									{
										sendResult(res);
									}
                                }
                                break;
                                case ACTION_UPDATE:
                                {
                                	DHCPLogFile.writeLog(configuration.Dir, decode("") + serviceTag);
                                	element.getChild(decode(""), namespace);
									// Same rule as ADD: zero replies through sendMessage and
									// saves, any other value goes back through sendResult.
									res = configuration.ReservedList.update(subnet, netmask, serviceTag, mac, ipaddr, router, bootfile, tftpserver, option135);
									if(res == 0)
									{
										sendMessage(decode(""));
									}
									else
									{
										sendResult(res);
									}
                                }
                                break;
                                case ACTION_REMOVE:
                                {
                                	DHCPLogFile.writeLog(configuration.Dir, decode("") + serviceTag);
                                	Element elem = element.getChild(decode(""), namespace);
									// The two keys come straight from the container; if it is
									// missing this line throws, the generic handler logs it and
									// the client gets no reply. Zero again means success and a
									// save.
									res = configuration.ReservedList.remove(elem.getChildTextTrim(decode(""), namespace), elem.getChildTextTrim(decode(""), namespace));
									if(res == 0)
									{
										sendMessage(decode(""));
									}
									else
									{
										sendResult(res);
									}
                                }
                                break;

                                // LIST builds one reply: a root holding fixed scope and record
                                // texts, then a container with one entry per reserved record, each
                                // carrying its service tag and MAC address; an empty list gives an
                                // empty container.
                                case ACTION_LIST:
                                    DHCPLogFile.writeLog(configuration.Dir, decode(""));
                                    recList = configuration.ReservedList.getEnum();
                                    record = null;

                                    listRoot     = new Element(decode(""), namespace);
                                    listScope    = new Element(decode(""), namespace);
                                    listRecord   = new Element(decode(""), namespace);
                                    listServiceTag = new Element(decode(""), namespace);

                                    listScope.setText(decode(""));
                                    listRecord.setText(decode(""));

                                    while(recList.hasMoreElements())
                                    {
                                        // The cast requires every enumerated item to be a
                                        // DHCPReservedRecord; any other object throws
                                        // ClassCastException and the request ends with no reply.
                                        record = (DHCPReservedRecord)recList.nextElement();

                                        listEntry = new Element(decode(""), namespace);
                                        listTag   = new Element(decode(""), namespace);
                                        listMac   = new Element(decode(""), namespace);

                                        listTag.setText(record.serviceTag);
                                        listEntry.addContent(listTag);

                                        // Keeps the first 17 characters, enough for six two-digit
                                        // hex groups with five colons (6 × 2 + 5 = 17), so further
                                        // address bytes are dropped; a shorter string throws here
                                        // and the request ends with no reply.
                                        listMac.setText(DHCPMessage.decodeChaddrColon(record.MacAddr).substring(0, 17));
                                        listEntry.addContent(listMac);

                                        listServiceTag.addContent(listEntry);
                                    }
                                    listRoot.addContent(listScope);
                                    listRoot.addContent(listRecord);
                                    listRoot.addContent(listServiceTag);

                                    document = new Document(listRoot);

                                    outputter = new XMLOutputter();
                                    try
                                    {
                                        // Unlike the send helpers, this reply gets no trailing
                                        // newline and is neither logged nor followed by a save.
                                        outputter.output(document, writer);
                                        writer.flush();
                                    }
                                    catch(Exception ex)
                                    {
                                        DHCPLogFile.writeLog(configuration.Dir, decode("") + ex);
                                    }
                                    break;

                                case ACTION_LICENSE:
                                {
                                	String szLicName = "";
                                	String szLicKey = "";
                                	Element elem = element.getChild(decode(""), namespace);
                                    try
                                    {
                                    	szLicName = elem.getChildTextTrim(decode(""), namespace);
                                    }
                                    catch( Exception ex )
                                    {
                                    	szLicName = "";
                                    }
                                    try
                                    {
                                    	szLicKey = elem.getChildTextTrim(decode(""), namespace);
                                    }
                                    catch( Exception ex )
                                    {
                                    	szLicKey = "";
                                    }
									DHCPLogFile.writeLog(configuration.Dir, decode("") + szLicName + decode("") + szLicKey);
									// Built on first use and kept in the field, so later licence
									// requests reuse the same checker.
									if(licenseChecker == null)
									{
										licenseChecker = new LicenseChecker(configuration);
									}
									// A passing key gets one status text; a failing key gets
									// another, and the listener is told only after that reply has
									// been written.
									if(licenseChecker.CheckLicense(szLicName, szLicKey) == true)
									{
										sendStatus(decode(""));
									}
									else
									{
										sendStatus(decode(""));
										this.listener.ActionUpdate(DHCPEngine.ACTION_LicenseReject, szLicName, szLicKey); // Notify the listener of the rejected licence
									}
                                }
                                break;
                                default:
                                    // Reached only when typeOfAction is 0, that is when the
                                    // request had no action child.
                                    sendResult(0);
                            }
                            // Streams are closed after the reply; the finally block then closes
                            // the socket itself.
                            writer.flush();
                            reader.close();
                            writer.close();
                            reader = null;
                            writer = null;
                        }
                    }
                    catch(SocketException e)
                    {
                        // A socket error on one client, including the one stopIt causes by closing
                        // the server socket, is logged and the loop goes on to check
                        // stopRequested.
                        DHCPLogFile.writeLog(configuration.Dir, decode("") + e);
                        scanSocket = true;
                    }
                    catch(Exception e2)
                    {
                        // Parse errors, missing container elements and any other failure in this
                        // request are logged here; the client gets no reply.
                        DHCPLogFile.writeLog(configuration.Dir, decode("") + e2);
                        scanSocket = true;
                    }
                    finally
                    {
                        // Whatever the request did, its connection ends here
                        try
                        {
                            // Runs on every pass, including the continue for an unknown action, so
                            // each accepted connection is closed before the next accept.
                            if(clientSocket != null)
                                clientSocket.close();
                        }
                        catch(Exception e4)
                        {
                            DHCPLogFile.writeLog(configuration.Dir, "DHCP_NSComm close: " + e4);
                        }
                    }
                }
            }
            catch(Exception e3)
            {
                // Reached only when the server socket cannot be created or bound; the outer loop
                // then tries again straight away.
                DHCPLogFile.writeLog(configuration.Dir, decode("") + e3);
            }
        }
    }

    /**
     * Success reply: a root with a fixed scope text and a message element holding a decoded prefix
     * followed by msg. It is written to the current client, newline-terminated and flushed, then
     * rendered again into a StringWriter for the log. Afterwards the configuration is saved unless
     * inUpdate is set, even when writing the reply failed, so each successful ADD, UPDATE or
     * REMOVE is persisted here.
     */
    private void sendMessage(String msg)
    {
        Element      messageRoot;
        Element      messageScope;
        Element      messageMsg;
        Document      document;
        StringWriter  sw;
        XMLOutputter outputter;

        messageRoot  = new Element(decode(""), namespace);
        messageScope = new Element(decode(""), namespace);
        messageMsg   = new Element(decode(""), namespace);

        messageScope.setText(decode(""));
        messageMsg.setText(decode("")+ msg);

        messageRoot.addContent(messageScope);
        messageRoot.addContent(messageMsg);

        document = new Document(messageRoot);

        outputter = new XMLOutputter();
        try
        {
            outputter.output(document, writer);
            // A newline follows the document, so a client that reads by lines receives the whole
            // reply in one line.
            writer.print('\n');
            writer.flush();
            sw = new StringWriter();
            outputter.output(document, sw);
            DHCPLogFile.writeLog(configuration.Dir, decode(""));
            DHCPLogFile.writeLog(configuration.Dir, sw.toString());
            DHCPLogFile.writeLog(configuration.Dir, decode(""));
            sw.close();
        }
        catch(Exception ex)
        {
            DHCPLogFile.writeLog(configuration.Dir, decode("") + ex);
        }

        if (configuration.inUpdate == false)
            configuration.Save();

    }

    /**
     * Numeric reply with the same layout plus a value element holding Res as decimal text, so Res
     * 7 becomes the text 7. It never saves; run uses it for non-zero reserved-list results and,
     * with 0, for requests without an action.
     */
    private void sendResult(int Res)
    {
        Element      messageRoot;
        Element      messageScope;
        Element      messageResult;
        Element      messageValue;
        Element      elem;
        Document      document;
        StringWriter  sw;
        XMLOutputter outputter;

        messageRoot   = new Element(decode(""), namespace);
        messageScope  = new Element(decode(""), namespace);
        messageResult = new Element(decode(""), namespace);
        messageValue  = new Element(decode(""), namespace);
        elem          = new Element(decode(""), namespace);

        messageScope.setText(decode(""));
        messageResult.setText(decode(""));
        elem.setText(Integer.toString(Res));
        messageValue.addContent(elem);

        messageRoot.addContent(messageScope);
        messageRoot.addContent(messageResult);
        messageRoot.addContent(messageValue);

        document = new Document(messageRoot);

        outputter = new XMLOutputter();
        try
        {
            outputter.output(document, writer);
            writer.print('\n');
            writer.flush();
            sw = new StringWriter();
            outputter.output(document, sw);
            DHCPLogFile.writeLog(configuration.Dir, decode(""));
            DHCPLogFile.writeLog(configuration.Dir, sw.toString());
            DHCPLogFile.writeLog(configuration.Dir, decode(""));
            sw.close();
        }
        catch(Exception ex)
        {
            DHCPLogFile.writeLog(configuration.Dir, decode("") + ex);
        }
    }

	/**
	 * Same layout as sendResult, but the value text is the given status string; used only for
	 * licence replies and never saves.
	 */
	private void sendStatus(String status)
	{
		Element      messageRoot;
		Element      messageScope;
		Element      messageResult;
		Element      messageValue;
		Element      elem;
		Document      document;
		StringWriter  sw;
		XMLOutputter outputter;
	
		messageRoot   = new Element(decode(""), namespace);
		messageScope  = new Element(decode(""), namespace);
		messageResult = new Element(decode(""), namespace);
		messageValue  = new Element(decode(""), namespace);
		elem          = new Element(decode(""), namespace);
	
		messageScope.setText(decode(""));
		messageResult.setText(decode(""));
		elem.setText(status);
		messageValue.addContent(elem);
	
		messageRoot.addContent(messageScope);
		messageRoot.addContent(messageResult);
		messageRoot.addContent(messageValue);
	
		document = new Document(messageRoot);
	
		outputter = new XMLOutputter();
		try
		{
			outputter.output(document, writer);
			writer.print('\n');
			writer.flush();
			sw = new StringWriter();
			outputter.output(document, sw);
			DHCPLogFile.writeLog(configuration.Dir, decode(""));
			DHCPLogFile.writeLog(configuration.Dir, sw.toString());
			DHCPLogFile.writeLog(configuration.Dir, decode(""));
			sw.close();
		}
		catch(Exception ex)
		{
			DHCPLogFile.writeLog(configuration.Dir, decode("") + ex);
		}
	}

    /**
     * Concatenates printHex of each byte in array order; an empty array gives an empty string and
     * a null array throws.
     */
    public static String byteArraytoHexString(byte[] arrayb)
    {
        String strRet = "";
        int j;

        for(j = 0; j < arrayb.length; j++)
        {
            strRet = strRet + DHCPMessage.printHex(arrayb[j]);
        }
        return(strRet);
    }

    /**
     * Builds a request with fixed scope and message texts, sends it with the configuration through
     * a new sender and returns the reply text unparsed, null or empty included.
     */
    public String getAllScopes()
    {
        Element messageRoot;
        Element messageScope;
        Element messageMsg;
        Document     document = null;
        DHCPSendJarevaMsg  msg;

        messageRoot  = new Element(decode(""), namespace);
        messageScope = new Element(decode(""), namespace);
        messageMsg   = new Element(decode(""), namespace);
        messageScope.setText(decode(""));
        messageMsg.setText(decode(""));
        messageRoot.addContent(messageScope);
        messageRoot.addContent(messageMsg);
        document = new Document(messageRoot);
        DHCPLogFile.writeLog(configuration.Dir, decode(""));
        msg = new DHCPSendJarevaMsg();
        return(msg.Send(document, configuration));
    }

    /**
     * Same pattern with an action element and a body holding IPAddr; the reply is returned as raw
     * text.
     */
    public String getScope(String IPAddr)
    {
        Element messageRoot;
        Element messageScope;
        Element messageAction;
        Element messageBody;
        Element messageID;
        Document     document = null;
        DHCPSendJarevaMsg  msg;

        messageRoot   = new Element(decode(""), namespace);
        messageScope  = new Element(decode(""), namespace);
        messageAction = new Element(decode(""), namespace);
        messageBody   = new Element(decode(""), namespace);
        messageID     = new Element(decode(""), namespace);

        messageScope.setText(decode(""));
        messageAction.setText(decode(""));
        messageID.setText(IPAddr);
        messageBody.addContent(messageID);

        messageRoot.addContent(messageScope);
        messageRoot.addContent(messageAction);
        messageRoot.addContent(messageBody);
        document = new Document(messageRoot);

        DHCPLogFile.writeLog(configuration.Dir, decode(""));
        msg = new DHCPSendJarevaMsg();
        return(msg.Send(document, configuration));
    }

    /**
     * Sends a delete request for IPAddr and turns the reply into a code: 2 when it is null, empty
     * or unparsable, 1 when the root's checked child text equals the compared text, 0 for any
     * other parsed reply.
     */
    public int deleteScope(String IPAddr)
    {
        Element messageRoot;
        Element messageScope;
        Element messageAction;
        Element messageBody;
        Element messageID;
        Document     document = null;
        DHCPSendJarevaMsg  msg;
        String       msgBuffer;
        Document     doc;

        messageRoot   = new Element(decode(""), namespace);
        messageScope  = new Element(decode(""), namespace);
        messageAction = new Element(decode(""), namespace);
        messageBody   = new Element(decode(""), namespace);
        messageID     = new Element(decode(""), namespace);

        messageScope.setText(decode(""));
        messageAction.setText(decode(""));
        messageID.setText(IPAddr);
        messageBody.addContent(messageID);

        messageRoot.addContent(messageScope);
        messageRoot.addContent(messageAction);
        messageRoot.addContent(messageBody);
        document = new Document(messageRoot);

        DHCPLogFile.writeLog(configuration.Dir, decode(""));
        msg = new DHCPSendJarevaMsg();

        msgBuffer = msg.Send(document, configuration);
        // Null is tested first, so compareTo is only called on a real string.
        if(msgBuffer == null || (msgBuffer.compareTo("") == 0))
        {
            DHCPLogFile.writeLog(configuration.Dir, decode(""));
            return(2);
        }
        else
        {
            try
            {
                doc = saxBuilder.build(new BufferedReader(new StringReader(msgBuffer)));
                messageRoot = doc.getRootElement();
                // If the root lacks the checked child, getChildTextTrim returns null and compareTo
                // throws, which the catch below turns into 2.
                if(messageRoot.getChildTextTrim(decode(""), namespace).compareTo(decode("")) == 0)
                {
                    DHCPLogFile.writeLog(configuration.Dir, decode(""));
                    return(1);
                }
                else
                {
                    return(0);
                }
            }
            catch(Exception ex)
            {
                DHCPLogFile.writeLog(configuration.Dir, decode("") + ex);
                DHCPLogFile.writeLog(configuration.Dir, decode(""));
                return(2);
            }
        }
    }

    /**
     * Builds an add request for one range carrying ID, route, mask, start and end, and reads the
     * reply as deleteScope does, except that every failure returns 3 instead of 2.
     */
    public int addScope(String IPAddr, String Route, String Mask, String Starting, String Ending)
    {
        Element messageRoot;
        Element messageScope;
        Element messageAction;
        Element messageID;
        Element messageRange;
        Element messageStart;
        Element messageEnd;
        Element messageRoute;
        Element messageMask;
        Document    document = null;
        DHCPSendJarevaMsg msg;
        String      msgBuffer;
        Document    doc;

        messageRoot   = new Element(decode(""), namespace);
        messageScope  = new Element(decode(""), namespace);
        messageAction = new Element(decode(""), namespace);
        messageRange  = new Element(decode(""), namespace);
        messageID     = new Element(decode(""), namespace);
        messageRoute  = new Element(decode(""), namespace);
        messageMask   = new Element(decode(""), namespace);
        messageStart  = new Element(decode(""), namespace);
        messageEnd    = new Element(decode(""), namespace);

        messageScope.setText(decode(""));
        messageAction.setText(decode(""));
        messageID.setText(IPAddr);
        messageRoute.setText(Route);
        messageMask.setText(Mask);
        messageStart.setText(Starting);
        // A null Ending, or one equal to the compared text, gets an explicit empty text, so the
        // end element is always sent.
        if( ((Ending == null) || (Ending.compareTo(decode("")) == 0)) )
            messageEnd.setText("");
        else
        {
            messageEnd.setText(Ending);
        }
        messageRange.addContent(messageID);
        messageRange.addContent(messageRoute);
        messageRange.addContent(messageMask);
        messageRange.addContent(messageStart);
        messageRange.addContent(messageEnd);

        messageRoot.addContent(messageScope);
        messageRoot.addContent(messageAction);
        messageRoot.addContent(messageRange);
        document = new Document(messageRoot);

        DHCPLogFile.writeLog(configuration.Dir, decode(""));
        msg       = new DHCPSendJarevaMsg();
        msgBuffer = msg.Send(document, configuration);

        if(msgBuffer == null || (msgBuffer.compareTo("") == 0))
        {
            DHCPLogFile.writeLog(configuration.Dir, decode(""));
            return(3);
        }
        else
        {
            try
            {
                doc = saxBuilder.build(new BufferedReader(new StringReader(msgBuffer)));
                messageRoot = doc.getRootElement();
                if(messageRoot.getChildTextTrim(decode(""), namespace).compareTo(decode("")) == 0)
                {
                    DHCPLogFile.writeLog(configuration.Dir, decode(""));
                    return(1);
                }
                else
                {
                    return(0);
                }
            }
            catch(Exception ex)
            {
                DHCPLogFile.writeLog(configuration.Dir, decode("") + ex);
                DHCPLogFile.writeLog(configuration.Dir, decode(""));
                return(3);
            }
        }
    }

    /**
     * Builds the same range message as addScope but sends it with the extra false argument and
     * does not look at the reply, so it returns 0 whatever the sender does.
     */
    public int updateScope(String IPAddr, String Route, String Mask, String Starting, String Ending)
    {
        Element messageRoot;
        Element messageScope;
        Element messageAction;
        Element messageID;
        Element messageRange;
        Element messageStart;
        Element messageEnd;
        Element messageRoute;
        Element messageMask;
        Document    document = null;

        messageRoot   = new Element(decode(""), namespace);
        messageScope  = new Element(decode(""), namespace);
        messageAction = new Element(decode(""), namespace);
        messageRange  = new Element(decode(""), namespace);
        messageID     = new Element(decode(""), namespace);
        messageRoute  = new Element(decode(""), namespace);
        messageMask   = new Element(decode(""), namespace);
        messageStart  = new Element(decode(""), namespace);
        messageEnd    = new Element(decode(""), namespace);

        messageScope.setText(decode(""));
        messageAction.setText(decode(""));
        messageID.setText(IPAddr);
        messageRoute.setText(Route);
        messageMask.setText(Mask);
        messageStart.setText(Starting);
        // Here an Ending equal to the compared text leaves the end element with no text set,
        // rather than an explicit empty string.
        if(Ending.compareTo(decode("")) != 0)
        {
            messageEnd.setText(Ending);
        }

        messageRange.addContent(messageID);
        messageRange.addContent(messageRoute);
        messageRange.addContent(messageMask);
        messageRange.addContent(messageStart);
        messageRange.addContent(messageEnd);

        messageRoot.addContent(messageScope);
        messageRoot.addContent(messageAction);
        messageRoot.addContent(messageRange);
        document = new Document(messageRoot);

        DHCPLogFile.writeLog(configuration.Dir, decode(""));
        new DHCPSendJarevaMsg().Send(document, configuration, false);
        return(0);
    }
    
	/**
	 * XORs each character with one of five keys chosen by its index modulo 5, so indices 0, 5 and
	 * 10 use 0x16 while index 6 uses 0x6a. XOR is its own inverse, so the same routine maps text
	 * both ways; the length is kept and a null argument throws.
	 */
	private static String decode(String string) {

		char ca[] = string.toCharArray();
		char key = 0;
		int length = ca.length;

		for (int i = 0; i < length; i++) {

			switch (i % 5) {

			case 0:
				key = 0x16;
				break;

			case 1:
				key = 0x6a;
				break;

			case 2:
				key = 0x7f;
				break;

			case 3:
				key = 0x5d;
				break;

			default:
				key = 0x76;
			}

			// Every key is below 0x80, so only the low seven bits of a character can change and
			// any higher bits pass through unchanged.
			ca[i] = (char) (ca[i] ^ key);
		}

		return new String(ca);
	}
}
