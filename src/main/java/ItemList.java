/*
 * Rows enter only through the add methods, and each of them passes its fields to insertItem.
 * insertItem grows the array by ten pre-built slots when it is full, fills the next free slot in
 * place, and then calls updateLayout to recompute the pixel size. removeItem and clear change the
 * rows and re-run updateLayout as well. findItem paints through layoutItems, and layoutItemsAt
 * only hit-tests through it; both read height and width, so the layout must be current before
 * either is called. The static block fills two 256-entry lookup tables and a prompt, and unpack
 * handles a six-byte-headered block apart from any list.
 */
import java.net.URL;

/**
 * Keeps a growable array of ConsumerSlot rows with an optional title row, plus the pixel size of
 * the whole list, for drawing it on its Surface and hit-testing it.
 */
final class ItemList
{
    /**
     * Counts findItem calls that get past its check; each of the other *Calls statics below counts
     * its own method in the same way.
     */
    static int findItemCalls;
    /**
     * Heading drawn above the rows. Null means there is no title row, so no height or width is
     * reserved for it.
     */
    private String title;
    private Surface surface;
    /**
     * Font id handed to every Surface measuring and drawing call, so measured and drawn text use
     * the same metrics.
     */
    private int font;
    /**
     * Backing array. Only indices below itemCount are live rows; the slots beyond hold
     * ConsumerSlot objects that insertItem reuses by calling set on them.
     */
    private ConsumerSlot[] items;
    /**
     * Pixel height: one lineHeight for the title, if present, plus one lineHeight per live row.
     */
    private int height;
    /**
     * Number of live rows, and also the index of the next free slot in items.
     */
    private int itemCount;
    /**
     * updateLayout sets this to the widest row text plus 5 pixels, the width of the list.
     */
    private int width;

    /**
     * Returns the slot field of the row at index. The index is not checked against itemCount, so
     * an index that is inside the array but past the live rows reads a spare or parked slot.
     */
    final int getItemSlot(int check, int index)
    {
        try
        {
            if(check != -28179)
                itemCount = 101;
            getItemSlotCalls++;
            return items[index].slot;
        } catch (RuntimeException e)
        {
            // Every method wraps a RuntimeException with a short tag and its arguments. Object
            // arguments show only as {...} or null, never their contents.
            throw ErrorWrapper.wrap(e, new StringBuffer("h.M(").append(check).append(',').append(index).append(')').toString());
        }
    }

    /**
     * Returns -1 for an empty layout, -2 when the pointer is over the title, otherwise the hovered
     * item index or the last result. Rows advance from top and are tested against mouseY; the column
     * starts at left, is width wide, and is tested against mouseX. With draw false it returns
     * at the first hit without painting.
     */
    private int layoutItems(int mouseY, boolean draw, int mouseX, int left, int top, int check)
    {
        // controlFlag is read once per call. Each loop here is a two-state machine on atTest that
        // acts like a plain for loop when controlFlag is zero.
        int controlFlag = client.controlFlag;
        try{
            layoutItemsCalls++;
            // An untitled list with no rows has zero height and width, so it answers -1 and draws
            // nothing.
            if(width == 0 || height == 0)
                return -1;
            if(draw)
                surface.drawBox(height, 160, left, width, 13684944, -155111351, top);
            // Row pitch is the text height plus one pixel, the same value updateLayout uses, so
            // the drawn rows exactly fill the height it computed.
            int lineHeight = 1 + surface.textHeight(12, font);
            // First baseline is top + lineHeight - 3; with a lineHeight of 13 and top = 100 it is 110,
            // and that row is hit for mouseY 101 to 112.
            int rowY = top + lineHeight - 3;
            if(check != -31464)
                itemCount = -53;
            int result = -1;
            if(title != null)
            {
                // All four bounds are exclusive, so a mouseX equal to left or to left + width
                // misses the row.
                if(left < mouseX && rowY - lineHeight + 3 < mouseY && 3 + rowY > mouseY && width + left > mouseX)
                {
                    if(!draw)
                        return -2;
                    // While drawing, the hit is remembered but painting continues, so every row is
                    // still drawn.
                    result = -2;
                }
                if(draw)
                    surface.drawString(font, -5549, title, 65535, rowY, left + 2);
                // Moves the baseline down one lineHeight, so the first item sits below the title.
                rowY += lineHeight;
            }
            int index = 0;
            int atTest;
            if (controlFlag != 0)
                atTest = 0;
            else
                atTest = 1;
             // A nonzero atTest means the bound is tested next, so with controlFlag zero an
             // empty list returns result at once.
             while(true) {
            	if (atTest != 0) {
            		if (itemCount <= index)
                        return result;
            		atTest = 0;
            	} else {
            		// Starts with the normal row color and switches to the highlight color only
            		// for the row under the pointer.
            		int color = 16777215;
                    // Same hit test as the title row.
                    if(left < mouseX && rowY - lineHeight + 3 < mouseY && 3 + rowY > mouseY && width + left > mouseX)
                    {
                        color = 16776960;
                        if(!draw)
                            return index;
                        // Row hit ranges are lineHeight - 1 pixels tall and spaced lineHeight
                        // apart, so they never overlap and at most one row matches.
                        result = index;
                    }
                    if(draw)
                        surface.drawString(font, check ^ 0x6f4b, (new StringBuffer()).append(items[index].name).append(" ").append(items[index].label).toString(), color, rowY, 2 + left);
                    rowY += lineHeight;
                    index++;
                    atTest = 1;
            	}
             }
        }catch(RuntimeException e)
        {
        	throw ErrorWrapper.wrap(e, "h.CA(" + mouseY + ',' + draw + ',' + mouseX + ',' + left + ',' + top + ',' + check + ')');
        }
     }

    /**
     * A non-negative check returns null before data is read. Otherwise data must begin with the
     * six-byte header.
     */
    static final byte[] unpack(boolean showProgress, byte[] data, byte check)
    {
        try
        {
            if(check >= 0)
                return null;
            unpackCalls++;
            // header: 3-byte unpacked size followed by 3-byte packed size
            int unpackedSize = (data[1] << -1533320920 & 0xff00) + (0xff0000 & data[0] << 1672237680) + (data[2] & 0xff);
            int packedSize = (data[3] << 948696080 & 0xff0000) + (((0xff & data[4]) << -1383181880) + (data[5] & 0xff));
            // Equal sizes mean the body is stored uncompressed, so it is copied out past the
            // header without decompressing.
            if(unpackedSize == packedSize)
            {
                // The copy length comes from the array length rather than from the header, so
                // everything after the six header bytes is kept.
                byte[] stored = new byte[data.length - 6];
                ArrayUtil.copy(data, 6, stored, 0, stored.length);
                return stored;
            }
            if(showProgress)
                ProgressDisplay.show(91, 0, "Unpacking ");
            // The output size comes from the header. Decompressor receives the packed size and the
            // body offset of 6.
            byte[] unpacked = new byte[unpackedSize];
            Decompressor.decompress(unpacked, unpackedSize, data, packedSize, 6);
            return unpacked;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.W(").append(showProgress).append(',').append(data != null ? "{...}" : "null").append(',').append(check).append(')').toString());
        }
    }

    /**
     * A true check returns null without reading. A false check returns the label at index,
     * unchecked against itemCount.
     */
    final String getItemLabel(int index, boolean check)
    {
        try
        {
            if(check)
                return null;
            getItemLabelCalls++;
            return items[index].label;
        } catch (RuntimeException e)
        {
        	throw ErrorWrapper.wrap(e, "h.F(" + index + ',' + check + ')');
        }
    }

    /**
     * With check 0 it returns the value field of the row at index.
     */
    final int getItemValue(int index, int check)
    {
        try
        {
            getItemValueCalls++;
            if(check != 0)
                getItemModifier(80, 11);
            return items[index].value;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.AA(").append(index).append(',').append(check).append(')').toString());
        }
    }

    /**
     * Only a check of -9 or below returns itemCount; any higher check returns 79.
     */
    final int getCount(byte check)
    {
        try
        {
            getCountCalls++;
            if(check > -9)
                return 79;
            else
                return itemCount;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.J(").append(check).append(')').toString());
        }
    }

    /**
     * With a check of 83 or more, only the counter changes before the target of the row at index
     * is read.
     */
    final int getItemTarget(int index, int check)
    {
        try
        {
            if(check < 83)
                surface = null;
            getItemTargetCalls++;
            return items[index].target;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.A(").append(index).append(',').append(check).append(')').toString());
        }
    }

    /**
     * Adds a row through insertItem with modifier and value zero and no title, targetName or
     * targetText.
     */
    final void addItem(int id, int slot, String name, String label, int amount, int target, boolean check)
    {
        try
        {
            insertItem(id, null, 0, target, null, name, amount, label, 0, null, true, slot);
            addItemCalls++;
            if(!check)
                return;
            width = -52;
            return;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.C(" + id + ',' + slot + ',' + (name != null ? "{...}" : "null") + ',' + (label != null ? "{...}" : "null") + ',' + amount + ',' + target + ',' + check + ')');
        }
    }

    /**
     * Collects every item's id as a sort key. A check above -7 returns before sorting, so the order
     * stays unchanged. An empty list returns at once.
     */
    final void sortItems(int check)
    {
        int controlFlag = client.controlFlag;
        try
        {
            sortItemsCalls++;
            if(itemCount == 0)
                return;
            // Parallel arrays: keys[i] is the id of values[i], so the sorter can move each row
            // along with its key.
            int keys[] = new int[itemCount];
            Object values[] = new Object[itemCount];
            int index = 0;
            int atTest;
            if (controlFlag != 0)
                atTest = 0;
            else
                atTest = 1;
            while (true)
            {
                if (atTest != 0) {
                	if (index >= itemCount)
                        break;
                	
                	atTest = 0;
                }
                else
                {
                    ConsumerSlot slot = items[index];
                    keys[index] = slot.id;
                    values[index] = slot;
                    index++;
                    atTest = 1;
                }
            }
            if (check > -7)
                return;
            Sorter.sort(keys, values, true);
            // Only the first itemCount slots take part in the sort; spare slots past itemCount
            // stay where they are.
            int position = 0;
            int atCopyTest;
            if (controlFlag != 0)
                atCopyTest = 0;
            else
                atCopyTest = 1;
            while (true)
            {
                if (atCopyTest != 0) {
                	if (position >= itemCount)
                        break;
                	
                	atCopyTest = 0;
                }
                else
                {
                    // items is rewritten from values in the order Sorter.sort left them by id.
                    items[position] = (ConsumerSlot) values[position];
                    position++;
                    atCopyTest = 1;
                }
            }
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.DA(" + check + ')');
        }
    }

    /**
     * A false argument returns 74; a true argument returns the list width.
     */
    final int getWidth(boolean check)
    {
        try
        {
            getWidthCalls++;
            if(!check)
                return 74;
            else
                return width;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.B(").append(check).append(')').toString());
        }
    }

    /**
     * Drops the rows by resetting itemCount only. The ConsumerSlot objects stay in items and later
     * inserts reuse them.
     */
    final void clear(byte check)
    {
        try
        {
            clearCalls++;
            itemCount = 0;
            // (-33 - check) / 49 must not be zero. With check -100 it is 1, but any check from -81 to
            // 15 throws ArithmeticException after itemCount is already zero and before the layout
            // is recomputed.
            int unused = 75 % ((-33 - check) / 49);
            // With no rows left, the layout shrinks to the title line alone or to zero, and an
            // untitled list then makes layoutItems return -1.
            updateLayout(true);
            return;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.V(" + check + ')');
        }
    }

    /**
     * Adds a row carrying every field. Only check 1 returns right after the insert.
     */
    final void addEntry(String name, int value, int target, int id, String label, int check, int amount, int slot, int modifier)
    {
        try
        {
            insertItem(id, null, modifier, target, null, name, amount, label, value, null, true, slot);
            addEntryCalls++;
            if(check == 1)
                return;
            removeItem(-30, 23);
            return;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.U(" + (name != null ? "{...}" : "null") + ',' + value + ',' + target + ',' + id + ',' + (label != null ? "{...}" : "null") + ',' + check + ',' + amount + ',' + slot + ',' + modifier + ')');
        }
    }

    /**
     * Any index that is negative, or at or past itemCount, is ignored, and the layout is not
     * recomputed.
     */
    final void removeItem(int check, int index)
    {
        int controlFlag = client.controlFlag;
        try
        {
            removeItemCalls++;
            if(index < 0 || index >= itemCount)
                return;
            // Keeps the removed slot object so it can be parked after the shifted rows and reused
            // later.
            ConsumerSlot slot = items[index];
            int position = index;
            int atTest;
            // With check -20369, the loop always starts at its bound test whatever controlFlag
            // holds.
            if (check != -20369)
            {
                lastSortKey = 45;
                if (controlFlag != 0)
                    atTest = 0;
                else
                    atTest = 1;
            }
            else
            {
                atTest = 1;
            }
            while (true)
            {
                if (atTest != 0) {
                	if (position >= itemCount - 1)
                        break;
                	
                	atTest = 0;
                }
                else
                {
                    // Shifts each later row down one place. For 5 rows and index 1, rows 2 to 4
                    // move to 1 to 3, and the loop stops when position reaches 4.
                    items[position] = items[position + 1];
                    position++;
                    atTest = 1;
                }
            }
            // Puts the removed slot into the freed last place. This replaces the second reference
            // the shift left there, so no slot object is lost.
            items[--itemCount] = slot;
            // Shrinks height and width to fit the remaining rows.
            updateLayout(true);
            return;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.S(" + check + ',' + index + ')');
        }
    }

    /**
     * Only check -1 reads the name of the row at index; any other check returns null.
     */
    final String getItemName(int index, int check)
    {
        try
        {
            if(check != -1)
                return null;
            getItemNameCalls++;
            return items[index].name;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.BA(").append(index).append(',').append(check).append(')').toString());
        }
    }

    /**
     * With check 0 it returns the id field of the row at index.
     */
    final int getItemId(int index, int check)
    {
        try
        {
            getItemIdCalls++;
            if(check != 0)
                items = null;
            return items[index].id;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.G(").append(index).append(',').append(check).append(')').toString());
        }
    }

    /**
     * Adds a row with the same shape as addItem: modifier and value zero, and no title or target
     * text.
     */
    final void addEntryPair(String label, int id, String name, int amount, int slot, int target)
    {
        try
        {
            addEntryPairCalls++;
            insertItem(id, null, 0, target, null, name, amount, label, 0, null, true, slot);
            return;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.D(" + (label != null ? "{...}" : "null") + ',' + id + ',' + (name != null ? "{...}" : "null") + ',' + amount + ',' + slot + ',' + target + ')');
        }
    }

    /**
     * Recomputes height and width from scratch. It must run after every change to the
     * rows or the title, because layoutItems draws and hit-tests from these two fields.
     */
    private void updateLayout(boolean check)
    {
        int controlFlag = client.controlFlag;
        try
        {
            updateLayoutCalls++;
            // With a textHeight of 12, lineHeight is 13, so a titled list with 3 items gets a
            // height of 52.
            int lineHeight = surface.textHeight(12, font) + 1;
            // The title adds one line to height and its text width plus 5 to width. Without a
            // title, both start at zero before the rows are added.
            if(title != null)
            {
                height = lineHeight;
                width = 5 + surface.textWidth(title, font, -78);
                // A nonzero controlFlag discards the title's share before the rows are counted.
                if (controlFlag != 0) {
                    height = 0;
                    width = 0;
                }
            }
            else
            {
                height = 0;
                width = 0;
            }
            
            int index = 0;
            int atTest;
            if (controlFlag != 0)
            	atTest = 0;
            else
            	atTest = 1;
            while (true){
            	if (atTest != 0) {
                	if (index >= itemCount)
                        break;
                	
                	atTest = 0;
                }
                else
                {
                    height += lineHeight;
                    // Measures the same name, space, label string that layoutItems draws, plus 5
                    // pixels of margin.
                    int rowWidth = surface.textWidth((new StringBuffer()).append(items[index].name).append(" ").append(items[index].label).toString(), font, 82) + 5;
                    // The widest row wins.
                    if(rowWidth > width)
                        width = rowWidth;
                    index++;
                    atTest = 1;
                }
            }
            
            if(!check)
                addItemEntry(19, null, 22, 120, 58, 99, -66, null);
            return;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.I(" + check + ')');
        }
    }

    /**
     * Adds a row with id, target, modifier and value all zero.
     */
    final void addOption(int check, int amount, int slot, String name, String label)
    {
        try
        {
            addOptionCalls++;
            insertItem(0, null, 0, 0, null, name, amount, label, 0, null, true, slot);
            if(check >= 57)
                return;
            else
                height = -31;
            return;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.Q(" + check + ',' + amount + ',' + slot + ',' + (name != null ? "{...}" : "null") + ',' + (label != null ? "{...}" : "null") + ')');
        }
    }

    private void insertItem(int id, String targetName, int modifier, int target, String targetText, String name, int amount, String label, int value, String title, boolean check, int slot)
    {
        int controlFlag = client.controlFlag;
        try
        {
            insertItemCalls++;
            // The array grows only when every slot holds a live row, and it grows by ten: 10 full
            // rows become 20 slots.
            if(itemCount == items.length)
            {
                ConsumerSlot old[] = items;
                items = new ConsumerSlot[itemCount + 10];
                int index = 0;
                int atTest;
                if (controlFlag != 0)
                    atTest = 0;
                else
                	atTest = 1;
                while (true)
                {
                    if (atTest != 0) {
                    	if (index >= items.length)
                            break;
                        
                    	atTest = 0;
                    }
                    else
                    {
                        // Indices past the old rows get fresh ConsumerSlot objects, so every slot
                        // is non-null and set can be called on it later.
                        if(index >= itemCount) {
                            items[index] = new ConsumerSlot();
                            if (controlFlag != 0)
                                items[index] = old[index];
                        }
                        else {
                        	// Existing rows keep their objects and their order.
                        	items[index] = old[index];
                        }
                    	index++;
                        atTest = 1;
                    }
                }
            }
            // Overwrites the next free slot in place, so a slot parked by removeItem or clear is
            // reused, and then counts it in itemCount.
            items[itemCount++].set((byte) -50, name, label, title, targetName, slot, modifier, amount, target, id, targetText, value);
            // Every caller in this class passes true here.
            updateLayout(check);
            return;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.R(" + id + ',' + (targetName != null ? "{...}" : "null") + ',' + modifier + ',' + target + ',' + (targetText != null ? "{...}" : "null") + ',' + (name != null ? "{...}" : "null") + ',' + amount + ',' + (label != null ? "{...}" : "null") + ',' + value + ',' + (title != null ? "{...}" : "null") + ',' + check + ',' + slot + ')');
        }
    }

    /**
     * Lookup table with one entry per byte value, filled in the static block below.
     */
    private static long crc64Table[] = new long[256];
    static int getCountCalls;
    static int removeItemCalls;
    static int layoutItemsCalls;
    static int getWidthCalls;
    static int getItemModifierCalls;
    static int clearCalls;
    static int getHeightCalls;
    static int addOptionCalls;
    static int addEntryCalls;
    static int getItemNameCalls;
    static int addItemEntryCalls;
    static int layoutItemsAtCalls;
    static int getItemIdCalls;
    static int updateLayoutCalls;
    static int sortItemsCalls;
    static int addLineCalls;
    static int addItemCalls;
    static int indexBuffer[];
    static int unpackCalls;
    static int getItemValueCalls;
    static int insertItemCalls;
    static int getItemLabelCalls;
    static int getItemTargetCalls;
    static int getItemAmountCalls;
    static int addActionCalls;
    static int addEntryPairCalls;
    static int crc32Table[];
    static int[] decorationTypes;
    static int getItemSlotCalls;
    static int getItemTitleCalls;
    static String prompts[];
    static int spareCounter;
    static URL baseUrl;
    /**
     * Within this class, only removeItem writes this field.
     */
    static int lastSortKey;

    static 
    {
        // Each byte value goes through eight right shifts, with the constant XORed in whenever the
        // low bit was set. 778468225 masked to 63 for a long is 1, so each step is a one-bit
        // shift.
        for(int i = 0; i < 256; i++)
        {
            long crc = i;
            for(int bit = 0; bit < 8; bit++)
                if((1L & crc) != 1L)
                    crc >>>= 1;
                else
                    crc = crc >>> 778468225 ^ 0xc96c5795d7870f42L;

            crc64Table[i] = crc;
        }

        crc32Table = new int[256];
        // Same per-byte table for ints: -676527263 masked to 31 is 1, so each step is again a
        // one-bit shift.
        for(int i = 0; i < 256; i++)
        {
            int crc = i;
            for(int bit = 0; bit < 8; bit++)
                if((1 & crc) != 1)
                    crc >>>= 1;
                else
                    crc = crc >>> -676527263 ^ 0xedb88320;

            crc32Table[i] = crc;
        }

        prompts = new String[] { "Enter number of items to remove and press enter" };
        baseUrl = null;
    }

    /**
     * Builds a list with no title row.
     */
    ItemList(Surface surface, int font)
    {
        this(surface, font, null);
    }

    /**
     * height, itemCount and width are zeroed before the try block. Ten spare ConsumerSlot objects
     * are then created, so no new array is needed until the eleventh row.
     */
    ItemList(Surface surface, int font, String title)
    {
        int controlFlag = client.controlFlag;
        height = 0;
        itemCount = 0;
        width = 0;
        try
        {
            this.title = title;
            this.font = font;
            items = new ConsumerSlot[10];
            this.surface = surface;
            int index = 0;
            int atTest;
            if (controlFlag != 0)
                atTest = 0;
            else
                atTest = 1;
            while (true)
            {
                if (atTest != 0) {
                	if (index >= 10)
                        break;
                        
                    atTest = 0;
                }
                else
                {
                    items[index] = new ConsumerSlot();
                    index++;
                    atTest = 1;
                }
            }
            // Sets the initial size: the title's line and width, or zero for an untitled list.
            updateLayout(true);
            return;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.<init>(" + (surface != null ? "{...}" : "null") + ',' + font + ',' + (title != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * Adds a row with a targetName and title but zero id, modifier, target, value and slot.
     */
    final void addAction(int amount, String label, String name, byte check, String targetName, String title) {
        try
        {
            addActionCalls++;
            insertItem(0, targetName, 0, 0, null, name, amount, label, 0, title, true, 0);
            // (-48 - check) / 55 is zero, and so throws, for any check from -102 to 6. When it
            // throws, the row has already been added.
            int unused = 123 / ((-48 - check) / 55);
        }catch(RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.L(" + amount + ',' + (label != null ? "{...}" : "null") + ',' + (name != null ? "{...}" : "null") + ',' + check + ',' + (targetName != null ? "{...}" : "null") + ',' + (title != null ? "{...}" : "null") + ')');
        }
	
    }
    /**
     * Only check 7668 adds a row. That row carries only name, label and amount; every other field
     * is zero or null.
     */
    final void addLine(int amount, String name, int check, String label) {
        try
        {
            if(check != 7668)
                return;
            addLineCalls++;
            insertItem(0, null, 0, 0, null, name, amount, label, 0, null, true, 0);
            return;
        }catch(RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.N(" + amount + ',' + (name != null ? "{...}" : "null") + ',' + check + ',' + (label != null ? "{...}" : "null") + ')');
        }
	
    }

    /**
     * Returns height, the summed row heights.
     */
    final int getHeight(byte check)
    {
        try
        {
            if(check != -50)
                crc64Table = null;
            getHeightCalls++;
            return height;
        }catch(RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.H(").append(check).append(')').toString());
        }
    }

    /**
     * (63 - check) / 52 is zero, and so throws, for any check from 12 to 114; 11 or less, or 115 or
     * more, pass.
     */
    final String getItemTitle(byte check, int index)
    {
        try
        {
            int unused = 28 % ((63 - check) / 52);
            getItemTitleCalls++;
            return items[index].title;
        }catch(RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.EA(").append(check).append(',').append(index).append(')').toString());
        }
    }

    /**
     * Draws the list and returns the hovered row. A check below 87 returns -66 without drawing.
     */
    final int findItem(int mouseY, int top, int mouseX, byte check, int left)
    {
        try
        {
            if(check < 87)
                return -66;
            findItemCalls++;
            // Draws with draw true and returns the hovered index, -2 for the title, or -1.
            return layoutItems(mouseY, true, mouseX, left, top, -31464);
        }catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.P(" + mouseY + ',' + top + ',' + mouseX + ',' + check + ',' + left + ')');
        }
    }

    /**
     * Hit-tests without drawing. Only check 778468225 reaches layoutItems, which then returns at
     * the first row under the pointer.
     */
    final int layoutItemsAt(int mouseY, int top, int mouseX, int check, int left)
    {
        try
        {
            if(check != 778468225)
                return -46;
            layoutItemsAtCalls++;
            return layoutItems(mouseY, false, mouseX, left, top, -31464);
        }catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.O(").append(mouseY).append(',').append(top).append(',').append(mouseX).append(',').append(check).append(',').append(left).append(')').toString());
        }
    }

    final int getItemModifier(int index, int check)
    {
        try
        {
            // (-27 - check) / 54 is zero, and so throws, for any check from -80 to 26. A check of
            // -81 or less, or 27 or more, reads the modifier.
            int unused = -88 % ((-27 - check) / 54);
            getItemModifierCalls++;
            return items[index].modifier;
        }catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.K(").append(index).append(',').append(check).append(')').toString());
        }
    }

    /**
     * Adds a row with every numeric field given but no title, targetName or targetText.
     */
    final void addItemEntry(int modifier, String label, int id, int slot, int target, int amount, int value, String name) {
        try
        {
            insertItem(id, null, modifier, target, null, name, amount, label, value, null, true, slot);
            addItemEntryCalls++;
            return;
        }catch(RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.E(").append(modifier).append(',').append(label != null ? "{...}" : "null").append(',').append(id).append(',').append(slot).append(',').append(target).append(',').append(amount).append(',').append(value).append(',').append(name != null ? "{...}" : "null").append(')').toString());
        }
	
    }
    /**
     * With check -21006, only the counter changes before the amount at index is read.
     */
    final int getItemAmount(int index, int check) {
        try
        {
            if(check != -21006)
                font = -49;
            getItemAmountCalls++;
            return items[index].amount;
        }catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.T(").append(index).append(',').append(check).append(')').toString());
        }
	
    }

}
