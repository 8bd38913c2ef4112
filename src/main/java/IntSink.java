abstract class IntSink extends LinkNode
{

	/**
	 * When disabled, nothing is written and flushBuffer receives only the length.
	 */
	final void writeSamples(int samples[], int offset, int length)
	{
		if (enabled) {
			writeBlock(samples, offset, length);
		} else {
			flushBuffer(length);
		}
	}

	int getMask()
	{
		return 255;
	}

	abstract IntSink getNext();

	abstract int getState();

	abstract IntSink getPrevious();

	abstract void writeBlock(int samples[], int offset, int length);

	abstract void flushBuffer(int count);

	public IntSink()
	{
		enabled = true;
	}

	/**
	 * Volatile, so a change made on one thread is seen by the next call on another.
	 */
	volatile boolean enabled;
	Filter cursor;
	int position;
	IntSink parent;
}
