/**
 * Pairs an integer value with a resource kind. The name argument is not stored, and toString
 * always throws, wrapped with its call context.
 */
final class ResourceType {
    public final String toString() {
		try {
			toStringCalls++;
			throw new IllegalStateException();
		} catch (RuntimeException e) {
			throw ErrorWrapper.wrap(e, "tb.toString(" + ')');
		}
	}
   ResourceType(String name, int value) {
	try {
	    this.value = value;
	} catch(RuntimeException e) {
	    throw ErrorWrapper.wrap(e, "tb.<init>(" + (name != null ? "{...}" : "null") + ',' + value + ')');
	}
    }
   int value;
	static int toStringCalls = 0;
}
