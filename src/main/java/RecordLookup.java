/**
 * Offers two static helpers: a test that passes only ASCII letters and digits, and a scan of a
 * packed table of 10-byte records for the value stored under a hashed, upper-cased name.
 */
final class RecordLookup {

	static final boolean isSafeChar(char c, int check) {
		try {
			// Any check other than -66 accepts every char unchecked.
			if (check != -66)
				return true;
			++checkCalls;
			// Only ASCII digits and letters of either case pass, so accented letters fail.
			if ((c < '0' || c > '9') && !('A' <= c && c <= 'Z')
					&& !('a' <= c && c <= 'z'))
				return false;
			else
				return true;
		} catch (RuntimeException e) {
			throw ErrorWrapper.wrap(e, "wa.A(" + c + ','
					+ check + ')');
		}
	}

	static final int lookupRecordValue(byte check, byte[] data, String key) {
		try {
			++lookupCalls;
			int recordCount = PoolUtil.readUShort(data, 0, -101);
			key = key.toUpperCase();
			int nameHash = 0;
			for (int i = 0; i < key.length(); i++)
				nameHash = key.charAt(i) + (nameHash * 61 - 32);

			// Throws ArithmeticException when (check + 53) / 60 is zero
			int unused = -84 % ((check + 53) / 60);
			int record = 0;
			// Each 10-byte record: 4-byte name hash at offset 2, 3-byte value at offset 6
			while (record < recordCount) {
				// The hash bytes are read big-endian, so byte 2 is the most significant.
				int curHash = (data[record * 10 + 5] & 0xff)
						+ (((data[record * 10 + 3] & 0xff) << 16) + ((data[record * 10 + 2] & 0xff) << 24))
						+ ((data[record * 10 + 4] & 0xff) << 8);
				int value = ((data[record * 10 + 6] & 0xff) << 16)
						+ ((data[7 + record * 10] & 0xff) << 8)
						+ (data[10 * record + 8] & 0xff);
				if (nameHash == curHash)
					return value;
				++record;
			}
			// A record whose stored value is 0 also returns 0, so callers cannot tell it from a
			// miss.
			return 0;
		} catch (RuntimeException e) {
			throw ErrorWrapper.wrap(e, "wa.B(" + check + ','
					+ (data != null ? "{...}" : "null") + ','
					+ (key != null ? "{...}" : "null") + ')');
		}
	}

	static Buffer buffer;
	static int[] indexTable;
	static int[] objectWidths;
	static Reader reader;
	static String[] stringPool = new String[100];
	static int sequence = 0;
	static PendingItem pending = null;
	/**
	 * Counts every lookupRecordValue call, while checkCalls counts only isSafeChar calls made with
	 * check -66.
	 */
	static int lookupCalls;
	static int checkCalls;

}
