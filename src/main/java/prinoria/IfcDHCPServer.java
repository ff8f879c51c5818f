package prinoria;

// -----------------------------------------------------------------------
// Interface to control DHCPServer.      
// -----------------------------------------------------------------------

public interface IfcDHCPServer {
	/**
	 * Initializes the DHCPServer.
	 */
  void initialize(String configFilesDirectory, boolean strict, boolean verbose,
                  String logPath, boolean tracePerformance, boolean persistence);

	/**
	 * Stops the DHCPServer.
	 */
	void Stop();
	/**
	 * Verify if the server is running or is stopped.
	 *
	 * @return True if the server is running, false if the server is stopped
	 */
	boolean isRunning();
	/**
	 * @return the leased IP addresses
	 */
	String[] GetLeasedAddresses();
	/**
	 * @param targetIP the target IP address
	 * @return a status code
	 */
	int Ping(String targetIP);
}
