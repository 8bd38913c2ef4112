import java.net.URL;

/**
 * Keeps a growable array of ConsumerSlot rows with an optional title row, plus the pixel size of
 * the whole list, for drawing it on host and hit-testing it.
 */
final class ItemList
{
    static int findItemCalls;
    private String label;
    private Surface host;
    private int key;
    /**
     * Every entry below items.length is a live ConsumerSlot, never null, because insertItem and
     * removeItem reuse slots through set instead of allocating new ones; only the first itemCount
     * entries are in use.
     */
    private ConsumerSlot[] items;
    /**
     * Sum of row heights: one line for the title when present, plus one per item; updateLayout
     * recomputes it.
     */
    private int totalWidth;
    private int itemCount;
    /**
     * updateLayout sets this to the widest row text plus 5 pixels, so it acts as the list width
     * rather than a selection.
     */
    private int selectedIndex;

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
            // Every method rethrows failures wrapped with a tag and its arguments; object
            // arguments appear only as {...} or null.
            throw ErrorWrapper.wrap(e, new StringBuffer("h.M(").append(check).append(',').append(index).append(')').toString());
        }
    }

    /**
     * Returns -1 for an empty layout, -2 when the pointer is over the title, otherwise the hovered
     * item index or the last result. Rows advance from x and are tested against mouseX; the column
     * starts at y, is selectedIndex wide, and is tested against mouseY. With draw false it returns
     * at the first hit without painting.
     */
    private int layoutItems(int mouseX, boolean draw, int mouseY, int y, int x, int flags)
    {
        int flag = client.controlFlag;
        try{
            layoutItemsCalls++;
            // ~selectedIndex == -1 means selectedIndex == 0.
            if(~selectedIndex == -1 || totalWidth == 0)
                return -1;
            if(draw)
                host.drawBox(totalWidth, 160, y, selectedIndex, 13684944, -155111351, x);
            int lineHeight = 1 + host.textHeight(12, key);
            // First baseline is x + lineHeight - 3; with a lineHeight of 13 and x = 100 it is 110,
            // and that row is hit for mouseX 101 to 112.
            int rowY = -3 + (x - -lineHeight);
            if(flags != -31464)
                itemCount = -53;
            int result = -1;
            if(label != null)
            {
                if(y < mouseY && -lineHeight + rowY + 3 < mouseX && 3 + rowY > mouseX && selectedIndex + y > mouseY)
                {
                    if(!draw)
                        return -2;
                    result = -2;
                }
                if(draw)
                    host.drawString(key, -5549, label, 65535, rowY, y + 2);
                rowY += lineHeight;
            }
            int index = 0;
            int loopStep;
            if (flag != 0)
                loopStep = 0;
            else
                loopStep = 1;
             // A nonzero loopStep means the bound is tested next, so with controlFlag zero an
             // empty list returns result at once.
             while(true) {
            	if (loopStep != 0) {
            		if (itemCount <= index)
                        return result;
            		loopStep = 0;
            	} else {
            		int color = 16777215;
                    // Same hit test as the title row: the ~ comparisons mean mouseX > rowY -
                    // lineHeight + 3 and mouseY < selectedIndex + y.
                    if(y < mouseY && ~mouseX < ~(-lineHeight + (3 + rowY)) && mouseX < 3 + rowY && ~(selectedIndex + y) < ~mouseY)
                    {
                        color = 16776960;
                        if(!draw)
                            return index;
                        result = index;
                    }
                    if(draw)
                        host.drawString(key, flags ^ 0x6f4b, (new StringBuffer()).append(items[index].name).append(" ").append(items[index].label).toString(), color, rowY, 2 + y);
                    rowY += lineHeight;
                    index++;
                    loopStep = 1;
            	}
             }
        }catch(RuntimeException e)
        {
        	throw ErrorWrapper.wrap(e, "h.CA(" + mouseX + ',' + draw + ',' + mouseY + ',' + y + ',' + x + ',' + flags + ')');
        }
     }

    /**
     * A check of 0 or more returns null. Otherwise it returns either the stored payload or the
     * decompressed one.
     */
    static final byte[] unpack(boolean showProgress, byte[] data, byte check)
    {
        try
        {
            if(check >= 0)
                return null;
            unpackCalls++;
            // header: 3-byte unpacked size followed by 3-byte packed size
            int unpackedSize = (data[1] << -1533320920 & 0xff00) + (0xff0000 & data[0] << 1672237680) - -(data[2] & 0xff);
            int packedSize = (data[3] << 948696080 & 0xff0000) + (((0xff & data[4]) << -1383181880) + (data[5] & 0xff));
            // Equal sizes mean the payload after the 6-byte header is stored as is and only copied
            // out.
            if(unpackedSize == packedSize)
            {
                byte[] stored = new byte[data.length - 6];
                ArrayUtil.copy(data, 6, stored, 0, stored.length);
                return stored;
            }
            if(showProgress)
                ProgressDisplay.show(91, 0, "Unpacking ");
            byte[] unpacked = new byte[unpackedSize];
            // The packed data starts at offset 6, directly after the header.
            Decompressor.decompress(unpacked, unpackedSize, data, packedSize, 6);
            return unpacked;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.W(").append(showProgress).append(',').append(data != null ? "{...}" : "null").append(',').append(check).append(')').toString());
        }
    }

    final String getItemLabel(int index, boolean skip)
    {
        try
        {
            if(skip)
                return null;
            getItemLabelCalls++;
            return items[index].label;
        } catch (RuntimeException e)
        {
        	throw ErrorWrapper.wrap(e, "h.F(" + index + ',' + skip + ')');
        }
    }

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

    final int getCount(byte mode)
    {
        try
        {
            getCountCalls++;
            if(mode > -9)
                return 79;
            else
                return itemCount;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.J(").append(mode).append(')').toString());
        }
    }

    final int getItemTarget(int index, int check)
    {
        try
        {
            if(check < 83)
                host = null;
            getItemTargetCalls++;
            return items[index].target;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.A(").append(index).append(',').append(check).append(')').toString());
        }
    }

    final void addItem(int type, int slot, String name, String text, int count, int width, boolean select)
    {
        try
        {
            insertItem(type, null, 0, width, null, name, count, text, 0, null, true, slot);
            addItemCalls++;
            if(!select)
                return;
            selectedIndex = -52;
            return;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.C(" + type + ',' + slot + ',' + (name != null ? "{...}" : "null") + ',' + (text != null ? "{...}" : "null") + ',' + count + ',' + width + ',' + select + ')');
        }
    }

    /**
     * Collects every item's id as a sort key. A mode above -7 returns before sorting, so the order
     * stays unchanged. An empty list returns at once.
     */
    final void sortItems(int mode)
    {
        int flag = client.controlFlag;
        try
        {
            sortItemsCalls++;
            if(itemCount == 0)
                return;
            int keys[] = new int[itemCount];
            Object objs[] = new Object[itemCount];
            int index = 0;
            int step;
            if (flag != 0)
                step = 0;
            else
                step = 1;
            while (true)
            {
                if (step != 0) {
                	// ~itemCount >= ~index means index >= itemCount.
                	if (~itemCount >= ~index)
                        break;
                	
                	step = 0;
                }
                else
                {
                    ConsumerSlot slot = items[index];
                    keys[index] = slot.id;
                    objs[index] = slot;
                    index++;
                    step = 1;
                }
            }
            if (mode > -7)
                return;
            Sorter.sort(keys, objs, true);
            int position = 0;
            int step2;
            if (flag != 0)
                step2 = 0;
            else
                step2 = 1;
            while (true)
            {
                if (step2 != 0) {
                	if (position >= itemCount)
                        break;
                	
                	step2 = 0;
                }
                else
                {
                    // items is rewritten from objs in the order Sorter.sort left them by id.
                    items[position] = (ConsumerSlot) objs[position];
                    position++;
                    step2 = 1;
                }
            }
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.DA(" + mode + ')');
        }
    }

    /**
     * A false argument returns 74; a true argument returns selectedIndex, the list width.
     */
    final int getSelection(boolean want)
    {
        try
        {
            getSelectionCalls++;
            if(!want)
                return 74;
            else
                return selectedIndex;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.B(").append(want).append(')').toString());
        }
    }

    /**
     * Zeroes itemCount but keeps the slot objects for reuse.
     */
    final void clear(byte mode)
    {
        try
        {
            clearCalls++;
            itemCount = 0;
            // (-33 - mode) / 49 must not be zero. With mode -100 it is 1, but any mode from -81 to
            // 15 throws ArithmeticException after itemCount is already zero and before the layout
            // is recomputed.
            int ratio = 75 % ((-33 - mode) / 49);
            updateLayout(true);
            return;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.V(" + mode + ')');
        }
    }

    final void addEntry(String name, int value, int slot, int kind, String text, int flag, int width, int height, int extra)
    {
        try
        {
            insertItem(kind, null, extra, slot, null, name, width, text, value, null, true, height);
            addEntryCalls++;
            if(flag == 1)
                return;
            removeItem(-30, 23);
            return;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.U(" + (name != null ? "{...}" : "null") + ',' + value + ',' + slot + ',' + kind + ',' + (text != null ? "{...}" : "null") + ',' + flag + ',' + width + ',' + height + ',' + extra + ')');
        }
    }

    /**
     * An out-of-range index is ignored. Later items shift down one place and the removed slot
     * moves to the old last position so its object is reused. For example, A B C D with index 1
     * becomes A C D B with a count of 3.
     */
    final void removeItem(int mode, int index)
    {
        int flag = client.controlFlag;
        try
        {
            removeItemCalls++;
            // ~index <= ~itemCount means index >= itemCount.
            if(index < 0 || ~index <= ~itemCount)
                return;
            ConsumerSlot slot = items[index];
            int position = index;
            int step;
            if (mode != -20369)
            {
                lastSortKey = 45;
                if (flag != 0)
                    step = 0;
                else
                    step = 1;
            }
            else
            {
                step = 1;
            }
            while (true)
            {
                if (step != 0) {
                	// The loop stops at position itemCount - 1, so it never reads past the last
                	// used slot.
                	if (~(-1 + itemCount) >= ~position)
                        break;
                	
                	step = 0;
                }
                else
                {
                    items[position] = items[position - -1];
                    position++;
                    step = 1;
                }
            }
            items[--itemCount] = slot;
            updateLayout(true);
            return;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.S(" + mode + ',' + index + ')');
        }
    }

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

    final void addEntryPair(String name, int value, String text, int count, int slot, int width)
    {
        try
        {
            addEntryPairCalls++;
            insertItem(value, null, 0, width, null, text, count, name, 0, null, true, slot);
            return;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.D(" + (name != null ? "{...}" : "null") + ',' + value + ',' + (text != null ? "{...}" : "null") + ',' + count + ',' + slot + ',' + width + ')');
        }
    }

    /**
     * Recomputes totalWidth and selectedIndex from scratch. It must run after every change to the
     * rows or the title, because layoutItems draws and hit-tests from these two fields.
     */
    private void updateLayout(boolean draw)
    {
        int flag = client.controlFlag;
        try
        {
            updateLayoutCalls++;
            // With a textHeight of 12, lineHeight is 13, so a titled list with 3 items gets a
            // totalWidth of 52.
            int lineHeight = host.textHeight(12, key) + 1;
            if(label != null)
            {
                totalWidth = lineHeight;
                selectedIndex = 5 + host.textWidth(label, key, -78);
                if (flag != 0) {
                    totalWidth = 0;
                    selectedIndex = 0;
                }
            }
            else
            {
                totalWidth = 0;
                selectedIndex = 0;
            }
            
            int index = 0;
            int step;
            if (flag != 0)
            	step = 0;
            else
            	step = 1;
            while (true){
            	if (step != 0) {
                	if (index >= itemCount)
                        break;
                	
                	step = 0;
                }
                else
                {
                    totalWidth += lineHeight;
                    int width = host.textWidth((new StringBuffer()).append(items[index].name).append(" ").append(items[index].label).toString(), key, 82) - -5;
                    // ~width < ~selectedIndex means width > selectedIndex, so the widest row wins.
                    if(~width < ~selectedIndex)
                        selectedIndex = width;
                    index++;
                    step = 1;
                }
            }
            
            if(!draw)
                addItemEntry(19, null, 22, 120, 58, 99, -66, null);
            return;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.I(" + draw + ')');
        }
    }

    final void addOption(int mode, int slot, int count, String name, String text)
    {
        try
        {
            addOptionCalls++;
            insertItem(0, null, 0, 0, null, name, slot, text, 0, null, true, count);
            if(mode >= 57)
                return;
            else
                totalWidth = -31;
            return;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.Q(" + mode + ',' + slot + ',' + count + ',' + (name != null ? "{...}" : "null") + ',' + (text != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * Doubles as the only way rows are added: it fills the next slot through set and then
     * relayouts.
     */
    private void insertItem(int type, String targetName, int extra, int width, String targetText, String name, int count, String text, int value, String hint, boolean draw, int slot)
    {
        int flag = client.controlFlag;
        try
        {
            insertItemCalls++;
            // When full, the array grows by 10. Old references are copied, and the new tail is
            // filled with fresh slots so set can be called on them later.
            if(~itemCount == ~items.length)
            {
                ConsumerSlot old[] = items;
                items = new ConsumerSlot[itemCount - -10];
                int index = 0;
                int step;
                if (flag != 0)
                    step = 0;
                else
                	step = 1;
                while (true)
                {
                    if (step != 0) {
                    	if (index >= items.length)
                            break;
                        
                    	step = 0;
                    }
                    else
                    {
                        if(index >= itemCount) {
                            items[index] = new ConsumerSlot();
                            if (flag != 0)
                                items[index] = old[index];
                        }
                        else {
                        	items[index] = old[index];
                        }
                    	index++;
                        step = 1;
                    }
                }
            }
            items[itemCount++].set((byte) -50, name, text, hint, targetName, slot, extra, count, width, type, targetText, value);
            updateLayout(draw);
            return;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.R(" + type + ',' + (targetName != null ? "{...}" : "null") + ',' + extra + ',' + width + ',' + (targetText != null ? "{...}" : "null") + ',' + (name != null ? "{...}" : "null") + ',' + count + ',' + (text != null ? "{...}" : "null") + ',' + value + ',' + (hint != null ? "{...}" : "null") + ',' + draw + ',' + slot + ')');
        }
    }

    /**
     * Both tables are built once for all 256 byte values: shift right 8 times, XORing the
     * polynomial whenever the low bit was 1.
     */
    private static long crc64Table[] = new long[256];
    static int getCountCalls;
    static int removeItemCalls;
    static int layoutItemsCalls;
    static int getSelectionCalls;
    static int getItemModifierCalls;
    static int clearCalls;
    static int getSelectedCountCalls;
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
    static int lastSortKey;

    static 
    {
        // ~i1 > -257 means i1 < 256.
        for(int i1 = 0; ~i1 > -257; i1++)
        {
            long l1 = i1;
            for(int i2 = 0; i2 < 8; i2++)
                if((1L & l1) != 1L)
                    l1 >>>= 1;
                else
                    l1 = l1 >>> 778468225 ^ 0xc96c5795d7870f42L;

            crc64Table[i1] = l1;
        }

        crc32Table = new int[256];
        for(int i1 = 0; ~i1 > -257; i1++)
        {
            int i2 = i1;
            for(int i3 = 0; ~i3 > -9; i3++)
                if((1 & i2) != 1)
                    i2 >>>= 1;
                else
                    i2 = i2 >>> -676527263 ^ 0xedb88320;

            crc32Table[i1] = i2;
        }

        prompts = new String[] { "Enter number of items to remove and press enter" };
        baseUrl = null;
    }

    ItemList(Surface host, int key)
    {
        this(host, key, null);
    }

    /**
     * Prefills 10 slots and runs updateLayout so the title's size is known before the first draw.
     */
    ItemList(Surface host, int key, String title)
    {
        int flag = client.controlFlag;
        totalWidth = 0;
        itemCount = 0;
        selectedIndex = 0;
        try
        {
            label = title;
            this.key = key;
            items = new ConsumerSlot[10];
            this.host = host;
            int index = 0;
            int step;
            if (flag != 0)
                step = 0;
            else
                step = 1;
            while (true)
            {
                if (step != 0) {
                	// ~index <= -11 means index >= 10.
                	if (~index <= -11)
                        break;
                        
                    step = 0;
                }
                else
                {
                    items[index] = new ConsumerSlot();
                    index++;
                    step = 1;
                }
            }
            updateLayout(true);
            return;
        } catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.<init>(" + (host != null ? "{...}" : "null") + ',' + key + ',' + (title != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * The item is inserted before the check. (-48 - check) / 55 is zero, and so throws, for any
     * check from -102 to 6.
     */
    final void addAction(int count, String text, String name, byte check, String targetName, String hint) {
        try
        {
            addActionCalls++;
            insertItem(0, targetName, 0, 0, null, name, count, text, 0, hint, true, 0);
            int unused = 123 / ((-48 - check) / 55);
        }catch(RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.L(" + count + ',' + (text != null ? "{...}" : "null") + ',' + (name != null ? "{...}" : "null") + ',' + check + ',' + (targetName != null ? "{...}" : "null") + ',' + (hint != null ? "{...}" : "null") + ')');
        }
	
    }
    /**
     * Any check other than 7668 makes this a no-op.
     */
    final void addLine(int count, String name, int check, String text) {
        try
        {
            if(check != 7668)
                return;
            addLineCalls++;
            insertItem(0, null, 0, 0, null, name, count, text, 0, null, true, 0);
            return;
        }catch(RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.N(" + count + ',' + (name != null ? "{...}" : "null") + ',' + check + ',' + (text != null ? "{...}" : "null") + ')');
        }
	
    }

    /**
     * Returns totalWidth, the summed row height.
     */
    final int getSelectedCount(byte mode)
    {
        try
        {
            if(mode != -50)
                crc64Table = null;
            getSelectedCountCalls++;
            return totalWidth;
        }catch(RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.H(").append(mode).append(')').toString());
        }
    }

    /**
     * (63 - mode) / 52 is zero, and so throws, for any mode from 12 to 114; 11 or less, or 115 or
     * more, pass.
     */
    final String getItemTitle(byte mode, int index)
    {
        try
        {
            int unused = 28 % ((63 - mode) / 52);
            getItemTitleCalls++;
            return items[index].title;
        }catch(RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.EA(").append(mode).append(',').append(index).append(')').toString());
        }
    }

    /**
     * Draws the list and returns the hovered row. A mode below 87 returns -66 without drawing.
     */
    final int findItem(int mouseX, int x, int mouseY, byte mode, int y)
    {
        try
        {
            if(mode < 87)
                return -66;
            findItemCalls++;
            return layoutItems(mouseX, true, mouseY, y, x, -31464);
        }catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, "h.P(" + mouseX + ',' + x + ',' + mouseY + ',' + mode + ',' + y + ')');
        }
    }

    /**
     * Hit-tests without drawing. Any check other than 778468225 returns -46.
     */
    final int layoutItemsAt(int mouseX, int x, int mouseY, int check, int y)
    {
        try
        {
            if(check != 778468225)
                return -46;
            layoutItemsAtCalls++;
            return layoutItems(mouseX, false, mouseY, y, x, -31464);
        }catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.O(").append(mouseX).append(',').append(x).append(',').append(mouseY).append(',').append(check).append(',').append(y).append(')').toString());
        }
    }

    /**
     * (-27 - check) / 54 is zero, and so throws, for any check from -80 to 26.
     */
    final int getItemModifier(int index, int check)
    {
        try
        {
            int unused = -88 % ((-27 - check) / 54);
            getItemModifierCalls++;
            return items[index].modifier;
        }catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.K(").append(index).append(',').append(check).append(')').toString());
        }
    }

    final void addItemEntry(int extra, String text, int type, int slot, int width, int count, int value, String name) {
        try
        {
            insertItem(type, null, extra, width, null, name, count, text, value, null, true, slot);
            addItemEntryCalls++;
            return;
        }catch(RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.E(").append(extra).append(',').append(text != null ? "{...}" : "null").append(',').append(type).append(',').append(slot).append(',').append(width).append(',').append(count).append(',').append(value).append(',').append(name != null ? "{...}" : "null").append(')').toString());
        }
	
    }
    final int getItemAmount(int index, int check) {
        try
        {
            if(check != -21006)
                key = -49;
            getItemAmountCalls++;
            return items[index].amount;
        }catch (RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, new StringBuffer("h.T(").append(index).append(',').append(check).append(')').toString());
        }
	
    }

}
