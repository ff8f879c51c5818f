// Stand-in for the host program that embeds this DHCP server (a deployment server that commands
// other machines, not rebuilt here): it starts the server through IfcDHCPServer, prints isRunning,
// and stops the server at the end of its standard input.
// Arguments: the configuration files directory and the log directory.

import java.io.InputStream;

import prinoria.DHCPServer;
import prinoria.IfcDHCPServer;

public class EmbeddingHost {
	public static void main(String[] args) throws Exception {
		IfcDHCPServer server = new DHCPServer();
		server.initialize(args[0], false, false, args[1], false, false);
		System.out.println("isRunning: " + server.isRunning());
		InputStream in = System.in;
		while (in.read() != -1) {
		}
		server.Stop();
		System.out.println("isRunning: " + server.isRunning());
	}
}
