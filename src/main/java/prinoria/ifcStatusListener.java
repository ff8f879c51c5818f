/*
 * Callback that receives a single integer status code from the engine.
 */
package prinoria;

public interface ifcStatusListener
{
	void StatusUpdate(int status);
}
