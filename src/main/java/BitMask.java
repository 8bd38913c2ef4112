/**
 * Keeps a circular doubly linked list of LinkNode around a sentinel and walks it with a single
 * cursor. insertNode splices a node in right after the sentinel, so the newest node comes first.
 * firstNode starts a walk and nextNode continues it until it returns null. The cursor belongs to
 * the instance and is shared by every walk, so two interleaved walks over one list disturb each
 * other.
 */
final class BitMask {

    /**
     * Advances the walk begun by firstNode: returns the node under the cursor and moves the cursor
     * on, or clears the cursor and returns null at the sentinel. Any argument other than -5311
     * also clears the shared decorationColours.
     */
    final LinkNode nextNode(int check) {
        try {
            nextCount++;
            if (check != -5311) {
                decorationColours = null;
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
            throw ErrorWrapper.wrap(e, (new StringBuffer("a.A(")).append(check).append(')').toString());
        }
    }

    /**
     * The cursor moves to the second node before check is tested, so any check other than 4
     * returns null yet still advances the walk. An empty list clears the cursor instead.
     */
    final LinkNode firstNode(int check) {
        try {
            firstCount++;
            LinkNode node = sentinel.next;
            if (node == sentinel) {
                cursor = null;
                return null;
            } else {
                cursor = node.next;
                if (check != 4) {
                    return null;
                }
                return node;
            }
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("a.D(")).append(check).append(')').toString());
        }
    }

    final void insertNode(int check, LinkNode node) {
        try {
            if (check >= -15) {
                insertNode(36, null);
            }
            // A set previous link means the node is already in a list, so it is unlinked before
            // being spliced in again.
            if (node.previous != null) {
                node.unlink(-2);
            }
            insertCount++;
            // Both links of node are set before its neighbours point at it. Example: on an empty
            // list both neighbours are the sentinel, which gives a one-node ring.
            node.next = sentinel.next;
            node.previous = sentinel;
            node.previous.next = node;
            node.next.previous = node;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("a.C(")).append(check).append(',').append(node != null ? "{...}" : "null").append(')').toString());
        }
    }

    static int bitAnd(int a, int b) {
        try {
            return a & b;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("a.B(")).append(a).append(',').append(b).append(')').toString());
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

    static int firstCount;
    static int nextCount;
    static int insertCount;
    static int[] decorationColours;
    static FileStore localScope;
    // circular list head; an empty list points to itself
    LinkNode sentinel = new LinkNode();
    /**
     * Node the next nextNode call returns; null when no walk has begun or the last walk reached
     * the sentinel.
     */
    private LinkNode cursor;
    static String names[];
    static 
    {
        // Created once when the class loads, before any instance exists.
        localScope = new FileStore("LOCAL", "", "local", 4);
    }
}
