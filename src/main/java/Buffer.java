final class Buffer extends ChecksumReader
{
	static int linkCount;
	static EventSource eventSource;
	static int bitCalls;

	/**
	 * Returns the current bit position, not a byte offset.
	 */
	final int getBitPosition(int check)
	{
		try
		{
			if (check != -8770) {
                eventSource = null;
            }
			bitCalls++;
			return bitOffset;
		}
		catch (RuntimeException e)
		{
			throw ErrorWrapper.wrap(e, (new StringBuilder()).append("hb.AA(").append(check).append(')').toString());
		}
	}

	/**
	 * Links node just before successor, not behind it. A node already in a list is unlinked first, so
	 * it never sits in two places. successor must be linked, or the previous.next write fails.
	 */
	static final void linkBefore(LinkNode node, LinkNode successor, byte check)
	{
		try
		{
			linkCount++;
			if (node.previous != null) {
                node.unlink(-2);
            }
			node.previous = successor.previous;
			if (check > -9) {
                maskByte(61, (byte) 88);
            }
			node.next = successor;
			node.previous.next = node;
			node.next.previous = node;
		}
		catch (RuntimeException e)
		{
			throw ErrorWrapper.wrap(e, (new StringBuilder()).append("hb.CA(").append(node != null ? "{...}" : "null").append(',').append(successor != null ? "{...}" : "null").append(',').append(check).append(')').toString());
		}
	}

	/**
	 * Sets only the byte position; bitOffset is left alone. A bitOffset of 13 and a bitCount of 3
	 * give position 2.
	 */
	final void advanceByteIndex(int bitCount)
	{
		try
		{
			position = (bitOffset + bitCount) / 8;
			advanceByteCalls++;
		}
		catch (RuntimeException e)
		{
			throw ErrorWrapper.wrap(e, (new StringBuilder()).append("hb.FA(").append(bitCount).append(')').toString());
		}
	}

	/**
	 * Moves the bit cursor to the start of the current byte position.
	 */
	final void alignToByte(byte check)
	{
		try
		{
			bitOffset = position * 8;
			alignCalls++;
			if (check != 88) {
                maskByte(42, (byte) -45);
            }
		}
		catch (RuntimeException e)
		{
			throw ErrorWrapper.wrap(e, (new StringBuilder()).append("hb.BA(").append(check).append(')').toString());
		}
	}

	static final int maskByte(int check, byte value)
	{
		try
		{
			maskCalls++;
			// Only check 255 yields the unsigned byte value; any other check returns -124.
			if (check != 255) {
                return -124;
            }
			return value & 0xff;
		}
		catch (RuntimeException e)
		{
			throw ErrorWrapper.wrap(e, (new StringBuilder()).append("hb.DA(").append(check).append(',').append(value).append(')').toString());
		}
	}

	Buffer(int size)
	{
		super(size);
	}

	/**
	 * Reads width bits most significant first, crossing byte boundaries. bitOffset is advanced
	 * before reading, so afterwards it points past the field.
	 */
	final int readBits(int check, int width)
	{
		int controlFlag = client.controlFlag;
		try
		{
			readBitsCalls++;
			// The shift is masked to 3, so this is bitOffset / 8; bitsLeft is the number of bits still
			// unread in that byte.
			int byteIndex = bitOffset >> 1110573507;
			int bitsLeft = 8 - (7 & bitOffset);
			int result = 0;
			if (check > -11) {
                maskByte(0, (byte) 35);
            }
			bitOffset += width;
			int atTest;
			if (controlFlag != 0) {
                atTest = 0;
            } else {
                atTest = 1;
            }
			while (true)
			{
				if (atTest != 0)
				{
					if (width <= bitsLeft)
					{
						if (bitsLeft != width)
						{
							result += data[byteIndex] >> bitsLeft - width & Clock.bitMasks[width];
							if (controlFlag == 0) {
								return result;
							}
						}
						result += data[byteIndex] & Clock.bitMasks[bitsLeft];
						return result;
					}
					atTest = 0;
					continue;
				}
				// Takes all remaining bits of this byte as the high part. For example, bitOffset 5
				// and width 6 take 3 bits here, then the top 3 bits of the next byte.
				result += (data[byteIndex++] & Clock.bitMasks[bitsLeft]) << width - bitsLeft;
				width -= bitsLeft;
				bitsLeft = 8;
				atTest = 1;
			}
		}
		catch (RuntimeException e)
		{
			throw ErrorWrapper.wrap(e, (new StringBuilder()).append("hb.EA(").append(check).append(',').append(width).append(')').toString());
		}
	}

	private int bitOffset;
	static String sellPrompts[] = { "Type the number of items to sell and press enter" };
	static String sellNames[];
	static int readBitsCalls;
	static int alignCalls;
	static int advanceByteCalls;
	static int bitScratch[];
	static int maskCalls;


}
