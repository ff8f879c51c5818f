/*
 * Keeps a synchronized first-in, first-out queue of arbitrary objects in a Vector, with a separate
 * count kept in step with it. GetQueueItem blocks on the monitor until AddQueueItem notifies,
 * while GetQueueItemNoWait returns null when the queue is empty.
 */
package prinoria;

import java.util.Vector;

class MessageQueue {
	protected Vector items = new Vector();
	protected String name;
	protected int count;

	public MessageQueue(String name)
	{
		this.name = name;
		this.count = 0;
	}

	public synchronized Object GetQueueItem()
	{
		Object item = null;
		if (this.count == 0) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				;
			}
		}

		item = this.items.firstElement();
		this.items.removeElement(item);
		--this.count;
		return item;
	}

	public synchronized Object GetQueueItemNoWait()
	{
		Object item = null;
		if (this.count == 0) {
			return null;
		} else {
			item = this.items.firstElement();
			this.items.removeElement(item);
			--this.count;
			return item;
		}
	}

	public synchronized void AddQueueItem(Object item)
	{
		++this.count;
		this.items.addElement(item);
		// Wakes one thread blocked in GetQueueItem.
		this.notify();
	}

	public synchronized void BumpQueue()
	{
		this.notify();
	}
}
