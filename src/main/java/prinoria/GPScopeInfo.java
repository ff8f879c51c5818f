/*
 * Holds a named address range: start, end and subnet bytes.
 */
package prinoria;

public class GPScopeInfo {
public String Name;
public byte[] ipStart;
public byte[] ipEnd;
public byte[] Subnet;
}
