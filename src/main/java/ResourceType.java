final class ResourceType {
    public final String toString() {
		try {
			toStringCalls++;
			// toString always throws, so this type cannot be printed.
			throw new IllegalStateException();
		} catch (RuntimeException runtimeexception) {
			throw ErrorWrapper.wrap(runtimeexception, "tb.toString(" + ')');
		}
	}
   ResourceType(String name, int value) {
	try {
	    this.value = value;
	} catch(RuntimeException runtimeexception) {
	    throw ErrorWrapper.wrap(runtimeexception, "tb.<init>(" + (name != null ? "{...}" : "null") + ',' + value + ')');
	}
    }
   int value;
	static int toStringCalls = 0;
}
