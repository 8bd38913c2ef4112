final class SoundMixer extends IntSink {

    private final void writeAll(int samples[], int offset, int length) {
        for (IntSink sink = (IntSink)readyQueue.firstNode(4); sink != null; sink = (IntSink)readyQueue.nextNode(-5311))
            sink.writeSamples(samples, offset, length);

    }

    /**
     * Writes length samples into samples from offset, cutting the block at each pending node's due
     * point so the node is evaluated at that exact sample. Example: nextDelay 100, elapsed 80,
     * length 50 writes 20, evaluates the head node, then loops for the remaining 30.
     */
    final synchronized void writeBlock(int samples[], int offset, int length) {
        do {
            if (nextDelay < 0) {
                writeAll(samples, offset, length);
                return;
            }
            if (elapsed + length < nextDelay) {
                elapsed += length;
                writeAll(samples, offset, length);
                return;
            }
            int delay = nextDelay - elapsed;
            writeAll(samples, offset, delay);
            offset += delay;
            length -= delay;
            elapsed += delay;
            // Rebases every delay to the current position, so the head's delay and the value
            // evaluate returns are both relative to now.
            rebaseDelays();
            PendingNode node = (PendingNode)delayQueue.firstNode(4);
            synchronized(node) {
                delay = node.evaluate(this);
                // A negative result retires and executes the node; otherwise it is requeued that
                // many samples ahead.
                if (delay < 0) {
                    node.delay = 0;
                    removeNode(node);
                } else {
                    node.delay = delay;
                    insertSorted(node.next, node);
                }
            }
        } while (length != 0);
    }

    /**
     * Unlinks and executes the node, then takes nextDelay from the new head, or -1 when the queue
     * is empty.
     */
    private final void removeNode(PendingNode node) {
        node.unlink(-2);
        node.execute();
        LinkNode head = delayQueue.sentinel.next;
        if (head == delayQueue.sentinel)
            nextDelay = -1;
        else
            nextDelay = ((PendingNode)head).delay;
    }

    final void addSource(AudioSource source, int rate, int volume) {
        addNode(SampleNodeFactory.create(source, rate, volume));
    }

    private final synchronized void addNode(IntSink sink) {
        readyQueue.insertNode(-30, sink);
    }

    final IntSink firstSubSink() {
        return (IntSink)readyQueue.firstNode(4);
    }

    public SoundMixer() {
        readyQueue = new BitMask();
        delayQueue = new BitMask();
        elapsed = 0;
        nextDelay = -1;
    }

    final int getVoiceCount() {
        return 0;
    }

    final IntSink nextSubSink() {
        return (IntSink)readyQueue.nextNode(-5311);
    }

    /**
     * Same scheduling as writeBlock, but sources are advanced through skipSamples instead of
     * writing samples.
     */
    final synchronized void skipSamples(int count) {
        do {
            if (nextDelay < 0) {
                skipAll(count);
                return;
            }
            if (elapsed + count < nextDelay) {
                elapsed += count;
                skipAll(count);
                return;
            }
            int delay = nextDelay - elapsed;
            skipAll(delay);
            count -= delay;
            elapsed += delay;
            rebaseDelays();
            PendingNode node = (PendingNode)delayQueue.firstNode(4);
            synchronized(node) {
                delay = node.evaluate(this);
                if (delay < 0) {
                    node.delay = 0;
                    removeNode(node);
                } else {
                    node.delay = delay;
                    insertSorted(node.next, node);
                }
            }
        } while (count != 0);
    }

    private final void rebaseDelays() {
        // Example: delays 100 and 250 with elapsed 100 become 0 and 150, and elapsed resets to 0.
        if (elapsed > 0) {
            for (PendingNode node = (PendingNode)delayQueue.firstNode(4); node != null; node = (PendingNode)delayQueue.nextNode(-5311))
                node.delay -= elapsed;

            nextDelay -= elapsed;
            elapsed = 0;
        }
    }

    // keeps the delay queue ordered by ascending delay
    private final void insertSorted(LinkNode successor, PendingNode node) {
        // Using <= places a node after others of equal delay, so equal-time nodes keep insertion
        // order.
        while (successor != delayQueue.sentinel && ((PendingNode)successor).delay <= node.delay) 
            successor = successor.next;
        Buffer.linkBefore(node, successor, (byte)-18);
        nextDelay = ((PendingNode)delayQueue.sentinel.next).delay;
    }

    private final void skipAll(int count) {
        for (IntSink sink = (IntSink)readyQueue.firstNode(4); sink != null; sink = (IntSink)readyQueue.nextNode(-5311))
            sink.skipSamples(count);

    }

    private BitMask readyQueue;
    private BitMask delayQueue;
    // -1 while no pending node is queued
    private int nextDelay;
    private int elapsed;
}
