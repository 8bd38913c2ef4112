final class BitMask {

    /**
     * Advances the walk begun by firstNode: returns the node under the cursor and moves the cursor
     * on, or clears the cursor and returns null at the sentinel. Any argument other than -5311
     * also clears the shared slotIndexes.
     */
    final LinkNode nextNode(int i) {
        try {
            nextCount++;
            if (i != -5311) {
                slotIndexes = null;
            }
            LinkNode node = cursor;
            if (node == sentinel) {
                cursor = null;
                return null;
            } else {
                cursor = node.next;
                return node;
            }
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("a.A(")).append(i).append(')').toString());
        }
    }

    /**
     * Begins a walk at the head and leaves the cursor on the returned node's successor, so the
     * cursor already points past that node. Returns null for an empty list, or when the argument
     * is not 4.
     */
    final LinkNode firstNode(int i) {
        try {
            removeCount++;
            LinkNode node = sentinel.next;
            if (node == sentinel) {
                cursor = null;
                return null;
            } else {
                cursor = node.next;
                if (i != 4) {
                    return null;
                }
                return node;
            }
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("a.D(")).append(i).append(')').toString());
        }
    }

    final void insertNode(int i, LinkNode node) {
        try {
            if (i >= -15) {
                insertNode(36, null);
            }
            if (node.previous != null) {
                node.unlink(-2);
            }
            // Inserting at the front means firstNode returns the most recently inserted node
            // first.
            insertCount++;
            // The node's own links are set first because its neighbours are then repointed through
            // them.
            node.next = sentinel.next;
            node.previous = sentinel;
            node.previous.next = node;
            node.next.previous = node;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("a.C(")).append(i).append(',').append(node != null ? "{...}" : "null").append(')').toString());
        }
    }

    static int bitAnd(int i, int j) {
        try {
            return i & j;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("a.B(")).append(i).append(',').append(j).append(')').toString());
        }
    }

    public BitMask() {
        try {
            sentinel.next = sentinel;
            sentinel.previous = sentinel;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("a.<init>(")).append(')').toString());
        }
    }

    static int removeCount;
    static int nextCount;
    static int insertCount;
    static int[] slotIndexes;
    static FileStore localScope;
    // circular list head; an empty list points to itself
    LinkNode sentinel = new LinkNode();
    private LinkNode cursor;
    static String names[];
    static 
    {
        localScope = new FileStore("LOCAL", "", "local", 4);
    }
}
