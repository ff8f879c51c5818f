/*
 * Pings an IPv4 address either through a JNI method or by running an external command and
 * returning its exit code. A static initializer picks the mode once per class load from a system
 * property and DHCPMessage.controlFlag. Instances only carry a host address that tags log entries.
 */
package prinoria;

public class DHCPNative
{
    public native int NativePing(int ipAddress);
    private static boolean useShellPing;
    private String hostAddress;
    public static final int ERROR = -1;
    public static int FOUND_ADDRESS = 0;

    static
    {

        String name = System.getProperty(decodeString(""));

        char c = 0;


         int j = name.indexOf(decodeString(""));

        // Ping through the shell when the property matches; otherwise load the native library
        if (DHCPMessage.controlFlag == 0) {

            if (j != -1)
            useShellPing = true;
            else
            {
            // c is 0 here, so this selects the native path.
            useShellPing = (c & 1) != 0;
            System.loadLibrary(decodeString(""));
            }
        } else {
            // j of -1 gives -1 & 1 = 1, so the shell is used, while j of 4 keeps the native path.
            useShellPing = (j & 1) != 0;
            System.loadLibrary(decodeString(""));
        }
    }




    public DHCPNative(String msgHostAddress)
    {
        hostAddress = new String(msgHostAddress);
    }


    public void Log(String msg)
    {
        DHCPLogFile.writeLog(hostAddress, msg);
    }



    /**
     * Returns the native result, the command's exit code, or 1 when starting or waiting fails.
     */
    public int Ping(int ipAddress)
    {

        if (!useShellPing)
          return NativePing(ipAddress);

        try
        {

            Process myProcess = Runtime.getRuntime().exec(decodeString("") + Scope.decodeIP(Scope.IntIpToByteArrayIp(ipAddress)));

            // waitFor blocks until the process ends, so exitValue does not throw.
            myProcess.waitFor();

            return myProcess.exitValue();

        } catch (InterruptedException e)
        {
            DHCPLogFile.writeLog(hostAddress, decodeString("") + e);
        } catch (Exception e)
        {
            DHCPLogFile.writeLog(hostAddress, decodeString("") + e);
        }

        return 1;
    }


    private static String decodeString(String s)
    {

        char first[] = s.toCharArray();

        for (int i = 0; i < first.length; i++)
        {
            // XORs each char with a five-entry repeating key chosen by i % 5; index 7 uses 23.
            first[i] = (char) (first[i] ^ ((i % 5) == 0 ? '>' :
                    (i % 5) == 1 ? '|' :
                            (i % 5) == 2 ? 23 :
                                    (i % 5) == 3 ? '^' : '6'));
        }

        return new String(first);
    }
}
