/*
 * Callback for engine actions, with overloads carrying zero to three string details.
 */
package prinoria;

public interface ifcActionListener
{
	void ActionUpdate(int action);

	void ActionUpdate(int action, String first);

	void ActionUpdate(int action, String first, String second);

	void ActionUpdate(int action, String first, String second, String third);
}
