/**
 * Plain holder with a next link, payload fields, and volatile cachedValue and version.
 */
public class SharedState {

    SharedState next;
    Object payload;
    int offset;
    int flags;
    public int count;
    public volatile Object cachedValue;
    public volatile int version;

    public SharedState() {
        version = 0;
    }
}
