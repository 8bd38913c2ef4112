final class SoundMixer extends IntSink {

    private final void writeAll(int ai[], int i, int j) {
        for (IntSink intsink = (IntSink)readyQueue.firstNode(4); intsink != null; intsink = (IntSink)readyQueue.nextNode(-5311))
            intsink.writeSamples(ai, i, j);

    }

    /**
     * Writes j samples into ai from offset i, cutting the block at each pending node's due point
     * so the node is evaluated at that exact sample. Example: nextDelay 100, elapsed 80, j 50
     * writes 20, evaluates the head node, then loops for the remaining 30.
     */
    final synchronized void writeBlock(int ai[], int i, int j) {
        do {
            if (nextDelay < 0) {
                writeAll(ai, i, j);
                return;
            }
            if (elapsed + j < nextDelay) {
                elapsed += j;
                writeAll(ai, i, j);
                return;
            }
            int k = nextDelay - elapsed;
            writeAll(ai, i, k);
            i += k;
            j -= k;
            elapsed += k;
            // Rebases every depth to the current position, so the head's depth and the value
            // evaluate returns are both relative to now.
            flushPending();
            PendingNode pendingnode = (PendingNode)delayQueue.firstNode(4);
            synchronized(pendingnode) {
                k = pendingnode.evaluate(this);
                // A negative result retires and executes the node; otherwise it is requeued that
                // many samples ahead.
                if (k < 0) {
                    pendingnode.depth = 0;
                    removeNode(pendingnode);
                } else {
                    pendingnode.depth = k;
                    insertSorted(pendingnode.next, pendingnode);
                }
            }
        } while (j != 0);
    }

    /**
     * Unlinks and executes the node, then takes nextDelay from the new head, or -1 when the queue
     * is empty.
     */
    private final void removeNode(PendingNode pendingnode) {
        pendingnode.unlink(-2);
        pendingnode.execute();
        LinkNode linknode = delayQueue.sentinel.next;
        if (linknode == delayQueue.sentinel)
            nextDelay = -1;
        else
            nextDelay = ((PendingNode)linknode).depth;
    }

    final void addSource(AudioSource audiosource, int i, int j) {
        addNode(SampleNodeFactory.create(audiosource, i, j));
    }

    private final synchronized void addNode(IntSink intsink) {
        readyQueue.insertNode(-30, intsink);
    }

    final IntSink getNext() {
        return (IntSink)readyQueue.firstNode(4);
    }

    public SoundMixer() {
        readyQueue = new BitMask();
        delayQueue = new BitMask();
        elapsed = 0;
        nextDelay = -1;
    }

    final int getState() {
        return 0;
    }

    final IntSink getPrevious() {
        return (IntSink)readyQueue.nextNode(-5311);
    }

    /**
     * Same scheduling as writeBlock, but sources are advanced through flushBuffer instead of
     * writing samples.
     */
    final synchronized void flushBuffer(int i) {
        do {
            if (nextDelay < 0) {
                skipAll(i);
                return;
            }
            if (elapsed + i < nextDelay) {
                elapsed += i;
                skipAll(i);
                return;
            }
            int j = nextDelay - elapsed;
            skipAll(j);
            i -= j;
            elapsed += j;
            flushPending();
            PendingNode pendingnode = (PendingNode)delayQueue.firstNode(4);
            synchronized(pendingnode) {
                j = pendingnode.evaluate(this);
                if (j < 0) {
                    pendingnode.depth = 0;
                    removeNode(pendingnode);
                } else {
                    pendingnode.depth = j;
                    insertSorted(pendingnode.next, pendingnode);
                }
            }
        } while (i != 0);
    }

    private final void flushPending() {
        // Example: depths 100 and 250 with elapsed 100 become 0 and 150, and elapsed resets to 0.
        if (elapsed > 0) {
            for (PendingNode pendingnode = (PendingNode)delayQueue.firstNode(4); pendingnode != null; pendingnode = (PendingNode)delayQueue.nextNode(-5311))
                pendingnode.depth -= elapsed;

            nextDelay -= elapsed;
            elapsed = 0;
        }
    }

    // keeps the delay queue ordered by ascending depth
    private final void insertSorted(LinkNode linknode, PendingNode pendingnode) {
        // Using <= places a node after others of equal depth, so equal-time nodes keep insertion
        // order.
        while (linknode != delayQueue.sentinel && ((PendingNode)linknode).depth <= pendingnode.depth) 
            linknode = linknode.next;
        Buffer.linkAfter(pendingnode, linknode, (byte)-18);
        nextDelay = ((PendingNode)delayQueue.sentinel.next).depth;
    }

    private final void skipAll(int i) {
        for (IntSink intsink = (IntSink)readyQueue.firstNode(4); intsink != null; intsink = (IntSink)readyQueue.nextNode(-5311))
            intsink.flushBuffer(i);

    }

    private BitMask readyQueue;
    private BitMask delayQueue;
    // -1 while no pending node is queued
    private int nextDelay;
    private int elapsed;
}
