/**
 * Linked node for int sample output: writeSamples passes a block to writeBlock while enabled and
 * otherwise only advances by the length through skipSamples.
 */
abstract class IntSink extends LinkNode
{

	/**
	 * When disabled, nothing is written and skipSamples receives only the length.
	 */
	final void writeSamples(int samples[], int offset, int length)
	{
		if (enabled) {
			writeBlock(samples, offset, length);
		} else {
			skipSamples(length);
		}
	}

	int getBasePriority()
	{
		return 255;
	}

	abstract IntSink firstSubSink();

	abstract int getVoiceCount();

	abstract IntSink nextSubSink();

	abstract void writeBlock(int samples[], int offset, int length);

	abstract void skipSamples(int count);

	public IntSink()
	{
		enabled = true;
	}

	/**
	 * Volatile, so a change made from another thread is seen by the next writeSamples call.
	 */
	volatile boolean enabled;
	Filter filter;
	int priority;
	IntSink nextInBucket;
}
