/**
 * Turns any throwable into a Viewport that carries a call-context string. A throwable that is
 * already a Viewport gets the context appended instead, so wrapping at each level builds a trail.
 * Also holds shared static buffers, tables and counters.
 */
final class ErrorWrapper {
   static final Viewport wrap(Throwable throwable, String context) {
	try {
	    wrapCalls++;
	    if(!(throwable instanceof Viewport)) {
		throwable = new Viewport(throwable, context);
	    } else {
		Viewport wrapped = (Viewport)throwable;
		wrapped.message = wrapped.message + ' ' + context;
	    }
	    return (Viewport)throwable;
	} catch(RuntimeException e) {
	    throw e;
	}
    }
   int lineNumber;
   public ErrorWrapper() {
    }
   int errorCode;
   int columnNumber;
   int offset;
   static TextCompressor textCompressor;
   static int[] roofTextures;
   static int wrapCount = 0;
   static int wrapCalls = 0;
   static byte[] scratchBuffer = new byte[100000];
   static int[] keyTable;
   static int[] tempTable;
   static String[] textBuffer = new String[200];
}
