/*
 * Reads length-prefixed compressed strings from a ChecksumReader and finds or adds names in a
 * shared name table. readString caps the length at maxLength, decompresses that many bytes,
 * decodes them to text, and returns a fixed fallback string on any failure. indexOfString matches
 * names case-insensitively against ChecksumReader.nameTable and appends unknown names, growing
 * ScreenSize.nameCount.
 */
import java.io.IOException;

final class TextException extends IOException {
	static final String readString(byte check, int maxLength,
			ChecksumReader reader) {
		try {
			TextException.readCount++;
			try {
				int stringLength = reader.readLength(-16384);
				if (stringLength > maxLength) {
					stringLength = maxLength;
				}
				byte[] bytes = new byte[stringLength];
				// reader.position moves on by the count decompress returns, so the next read
				// starts after this string.
				reader.position += ErrorWrapper.textCompressor.decompress(reader.data, bytes,
						stringLength, 0, reader.position, -10340);
				String text = TextDecoder.decode(check ^ 0xffffdeb8, 0, stringLength, bytes);
				if (check != 72) {
					TextException.keyTable = null;
				}
				return text;
			} catch (Exception exception) {
				return "Cabbage";
			}
		} catch (RuntimeException e) {
			throw ErrorWrapper.wrap(e, "ta.A(" + check + ','
					+ maxLength + ','
					+ (reader != null ? "{...}" : "null") + ')');
		}
	}

	static final int indexOfString(byte check, String name) {
		int controlFlag = client.controlFlag;
		try {
			callCount++;
			if (check >= -40) {
				return -13;
			}
			// "na" maps to index 0 without a search.
			if (name.equalsIgnoreCase("na")) {
				return 0;
			}
			int i = 0;
			// A set control flag forces one pass before the bound check
			boolean first = controlFlag != 0;
			for (; i < ScreenSize.nameCount || first; i++) {
				first = false;
				if (!ChecksumReader.nameTable[i].equalsIgnoreCase(name)) {
					continue;
				}
				return i;
			}
			// An unknown name takes the next free slot: with 3 names stored it goes in slot 3, and
			// nameCount becomes 4.
			ChecksumReader.nameTable[ScreenSize.nameCount++] = name;
			return ScreenSize.nameCount - 1;
		} catch (RuntimeException e) {
			throw ErrorWrapper.wrap(e, "ta.B(" + check + ','
					+ (name != null ? "{...}" : "null") + ')');
		}
	}

	TextException(String message) {
		super(message);
	}

	static String[] strings;
	static int[] poolCounts;
	static String[] textTable;
	static String[] offerPrompt;
	static ResourceType rcType;
	static int readCount;
	static int callCount;
	static int keyTable[];
	static int[] sampleBuffer;
	static {
		textTable = new String[100];
		offerPrompt = (new String[] { "Enter number of items to offer and press enter" });
		rcType = new ResourceType("RC", 1);
		keyTable = new int[2048];
		sampleBuffer = new int[200];
	}

}
