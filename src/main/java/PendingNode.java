/**
 * Linked entry with a delay that subclasses evaluate against a SoundMixer.
 */
abstract class PendingNode extends LinkNode
{

	abstract int evaluate(SoundMixer mixer);

	abstract void execute();

	int delay;

	public PendingNode()
	{
	}
}
