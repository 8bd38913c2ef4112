class LinkNode {

    /**
     * Takes this node out of its list and clears both links.
     */
    final void unlink(int check) {
        // Both links must be set. Unlinking a node that is already unlinked throws
        // NullPointerException.
        previous.next = next;
        next.previous = previous;
        next = null;
        previous = null;
    }

    LinkNode next;
    LinkNode previous;
}
