import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.IndexColorModel;
import java.io.EOFException;
import java.io.IOException;

final class CacheStore {

    // Index entries are 6 bytes (3-byte size, 3-byte first sector); each 520-byte data sector
    // holds an 8-byte header (entry id, chunk number, next sector, cache id) and up to 512 data bytes.
    private final boolean writeEntry(int check, boolean inPlace, int length, int entryId, byte data[])
    {
        // Stores length bytes of data as entry entryId. With inPlace set it rewrites the entry's existing
        // sector chain in place and returns false if the index or a sector header does not match.
        // Without inPlace the chain starts at a new sector past the end of the data file. Nothing is
        // written unless check is 65280.
        int flowFlag = client.flowFlag;
        try
        {
            storeCount++;
            synchronized (dataFile)
            {
                try
                {
                    int sector;
                    if(!inPlace)
                    {
                        // Rounds the file length up to whole sectors: a 1040-byte file gives (1040
                        // + 519) / 520 = 2, so the chain starts at sector 2. Sector 0 is never
                        // used, so a next-sector value of 0 can mark the end of a chain.
                        sector = (int)((dataFile.length((byte)-101) + 520 - 1L) / 520);
                        if(sector == 0)
                            sector = 1;
                    } else
                    {
                        // The index must already cover entry entryId, that is entryId * 6 + 6 bytes.
                        if(indexFile.length((byte)-98) < entryId * 6 + 6)
                            return false;
                        indexFile.seek(entryId * 6, check - 84035);
                        indexFile.read(121, 6, AudioTables.scratch, 0);
                        // Shift counts use only their low five bits, so these large constants act
                        // as shifts of 16 and 8.
                        sector = ((0xff0000 & AudioTables.scratch[3] << -1492089680) + ((0xff & AudioTables.scratch[4]) << 1357349160) + (AudioTables.scratch[5] & 0xff));
                        if((sector <= 0 || sector > dataFile.length((byte)-82) / 520))
                            return false;
                    }
                    AudioTables.scratch[2] = (byte)length;
                    if(check != 65280)
                        return true;
                    AudioTables.scratch[1] = (byte)(length >> 1576826344);
                    AudioTables.scratch[0] = (byte)(length >> -1271734192);
                    AudioTables.scratch[3] = (byte)(sector >> 896437008);
                    AudioTables.scratch[4] = (byte)(sector >> 1681662056);
                    AudioTables.scratch[5] = (byte)sector;
                    // The index record, holding the length and first sector, is written before any
                    // data.
                    indexFile.seek(entryId * 6, check ^ 0xffff49bd);
                    indexFile.write(0, 6, 927, AudioTables.scratch);
                    int written = 0;
                    int chunk = 0;
                    boolean atBody = flowFlag != 0;
                    do
                    {
                        if(atBody)
                        {
                            int nextSector = 0;
                            if(inPlace)
                            {
                                dataFile.seek(sector * 520, -18755);
                                try
                                {
                                    dataFile.read(48, 8, AudioTables.scratch, 0);
                                }
                                catch(EOFException e)
                                {
                                    if(flowFlag == 0)
                                        return true;
                                }
                                int sectorEntry = ((0xff00 & AudioTables.scratch[0] << -374431704) + (AudioTables.scratch[1] & 0xff));
                                nextSector = ((0xff & AudioTables.scratch[6]) + ((0xff & AudioTables.scratch[4]) << 1342135152) + (0xff00 & AudioTables.scratch[5] << 2030678280));
                                int sectorChunk = ((0xff00 & AudioTables.scratch[2] << -687523128) + (AudioTables.scratch[3] & 0xff));
                                int sectorCache = (AudioTables.scratch[7] & 0xff);
                                // A sector belonging to another entry, chunk or cache ends the
                                // in-place rewrite with false, so write can fall back to
                                // appending.
                                if(entryId != sectorEntry || sectorChunk != chunk || sectorCache != cacheId)
                                    return false;
                                if((nextSector < 0 || nextSector > dataFile.length((byte)-127) / 520))
                                    return false;
                            }
                            // When the old chain runs out, or while appending, the next sector
                            // comes from the end of the file, and inPlace is cleared so later sectors
                            // are not read back. The current sector is skipped because, if it is
                            // the last one and not yet written, the rounded length still equals
                            // it.
                            if(nextSector == 0)
                            {
                                nextSector = (int)((dataFile.length((byte)-100) + 520 - 1L) / 520);
                                inPlace = false;
                                if(nextSector == 0)
                                    nextSector++;
                                if(nextSector == sector)
                                    nextSector++;
                            }
                            AudioTables.scratch[2] = (byte)(chunk >> 1025141576);
                            AudioTables.scratch[3] = (byte)chunk;
                            // length - written <= 512 means this is the last sector, so its next-sector
                            // field is 0.
                            if(length - written <= 512)
                                nextSector = 0;
                            AudioTables.scratch[1] = (byte)entryId;
                            AudioTables.scratch[0] = (byte)(entryId >> 1499389448);
                            AudioTables.scratch[5] = (byte)(nextSector >> 977686760);
                            AudioTables.scratch[7] = (byte)cacheId;
                            AudioTables.scratch[6] = (byte)nextSector;
                            AudioTables.scratch[4] = (byte)(nextSector >> 64172976);
                            dataFile.seek(sector * 520, -18755);
                            dataFile.write(0, 8, check ^ 0xfc9f, AudioTables.scratch);
                            // Example: 1200 bytes fill three sectors with 512, 512 and 176 bytes,
                            // numbered as chunks 0, 1 and 2.
                            int chunkLength = length - written;
                            if(chunkLength > 512)
                                chunkLength = 512;
                            dataFile.write(written, chunkLength, 927, data);
                            written += chunkLength;
                            chunk++;
                            sector = nextSector;
                            atBody = false;
                            continue;
                        }
                        if(written >= length)
                            return true;
                        atBody = true;
                    } while(true);
                }
                catch(IOException e)
                {
                    // An I/O failure is reported as false rather than thrown.
                    return false;
                }
            }
        }
        catch(RuntimeException e)
        {
            throw ErrorWrapper.wrap(e, (new StringBuffer("bb.A(")).append(check).append(',').append(inPlace).append(',').append(length).append(',').append(entryId).append(',').append(data != null ? "{...}" : "null").append(')').toString());
        }
    }

    public final String toString() {
        try {
            toStringCount++;
            return (new StringBuffer("Cache:")).append(cacheId).toString();
        }
        catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("bb.toString(")).append(')').toString());
        }
    }

    /**
     * Follows entry entryId's sector chain from its index record. Returns null for a missing index
     * record, a size outside 0 to maxEntrySize, a first sector outside the data file, a sector whose
     * header names another entry, chunk or cache, or a chain that ends before all bytes are read.
     */
    final byte[] readEntry(boolean check, int entryId) {
        int flowFlag = client.flowFlag;
        try {
            readCount++;
            synchronized (dataFile) {
                try {
                    if (!check)
                        postDummyEvent(null, (byte)7, null);
                    if (indexFile.length((byte)-82) < 6 + entryId * 6)
                        return null;
                    indexFile.seek(6 * entryId, -18755);
                    indexFile.read(118, 6, AudioTables.scratch, 0);
                    int size = ((AudioTables.scratch[0] & 0xff) << -1746255472) + ((AudioTables.scratch[1] & 0xff) << -772002232) + (AudioTables.scratch[2] & 0xff);
                    int sector = ((AudioTables.scratch[3] & 0xff) << -335568688) + ((AudioTables.scratch[4] & 0xff) << -485785112) + (AudioTables.scratch[5] & 0xff);
                    if (size < 0 || size > maxEntrySize)
                        return null;
                    if (sector <= 0 || sector > dataFile.length((byte)-76) / 520)
                        return null;
                    byte data[] = new byte[size];
                    int bytesRead = 0;
                    int chunk = 0;
                    boolean atBody = flowFlag != 0;
                    do {
                        if (!atBody) {
                            if (size <= bytesRead)
                                return data;
                            atBody = true;
                            continue;
                        }
                        if (sector == 0)
                            return null;
                        dataFile.seek(sector * 520, -18755);
                        int chunkLength = size - bytesRead;
                        if (chunkLength > 512)
                            chunkLength = 512;
                        // Only the 8-byte header and this sector's share of the data are read, at
                        // most 520 bytes.
                        dataFile.read(-122, 8 + chunkLength, AudioTables.scratch, 0);
                        int sectorEntry = (AudioTables.scratch[1] & 0xff) + ((0xff & AudioTables.scratch[0]) << 1266665704);
                        int sectorChunk = (0xff00 & AudioTables.scratch[2] << 865695976) + (AudioTables.scratch[3] & 0xff);
                        int nextSector = ((0xff & AudioTables.scratch[4]) << -1016573872) + (((0xff & AudioTables.scratch[5]) << -481057848) + (0xff & AudioTables.scratch[6]));
                        int sectorCache = (AudioTables.scratch[7] & 0xff);
                        // Chunk numbers must run 0, 1, 2 in chain order.
                        if (entryId != sectorEntry || chunk != sectorChunk || sectorCache != cacheId)
                            return null;
                        if (nextSector < 0 || nextSector > dataFile.length((byte)-125) / 520)
                            return null;
                        chunk++;
                        int copied = 0;
                        boolean atCopy = flowFlag != 0;
                        do {
                            if (atCopy) {
                                data[bytesRead++] = AudioTables.scratch[copied + 8];
                                copied++;
                                atCopy = false;
                                continue;
                            }
                            if (chunkLength <= copied)
                                break;
                            atCopy = true;
                        } while (true);
                        // A next sector of 0 with bytes still missing returns null on the
                        // following pass.
                        sector = nextSector;
                        atBody = false;
                    } while (true);
                } catch (IOException e) {
                    return null;
                }
            }
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("bb.C(")).append(check).append(',').append(entryId).append(')').toString());
        }
    }

    // waits briefly for the event queue to drain, then posts an action event for source
    static final void postDummyEvent(EventSource eventSource, byte check, Object source) {
        // Polls at most 50 times, calling FlagTable.sleep(1, ...) between polls, while the queue
        // still holds an event. A null source returns without posting, and any exception from
        // postEvent is swallowed. Any check other than 37 also sets the static flags to 34.
        int flowFlag = client.flowFlag;
        try {
            eventCount++;
            if (eventSource.eventQueue == null)
                return;
            int polls = 0;
            boolean atTest;
            if (check != 37) {
                flags = 34;
                atTest = flowFlag == 0;
            } else {
                atTest = true;
            }
            do {
                if (atTest) {
                    if (polls < 50 && eventSource.eventQueue.peekEvent() != null) {
                        atTest = false;
                        continue;
                    }
                    try {
                        if (source == null)
                            return;
                        eventSource.eventQueue.postEvent(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "dummy"));
                        return;
                    } catch (Exception exception) {
                        return;
                    }
                }
                FlagTable.sleep(1, (byte)6);
                polls++;
                atTest = true;
            } while (true);
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("bb.E(")).append(eventSource != null ? "{...}" : "null").append(',').append(check).append(',').append(source != null ? "{...}" : "null").append(')').toString());
        }
    }

    // 256-entry palette stored as BGR triples from offset 18, pixel rows from offset 786, bottom row first
    static final Image decodeImage(Component component, int check, byte data[]) {
        // Width is read little-endian from bytes 12-13 into ScreenSize.width, and height from
        // bytes 14-15 into Viewport.height. Returns null unless check is 3, once the palette has
        // been read.
        int flowFlag = client.flowFlag;
        try {
            Viewport.height = (data[14] & 0xff) + 256 * (data[15] & 0xff);
            ScreenSize.width = (data[13] & 0xff) * 256 + (data[12] & 0xff);
            decodeCount++;
            byte reds[] = new byte[256];
            byte greens[] = new byte[256];
            byte blues[] = new byte[256];
            int paletteIndex = 0;
            boolean atTest = flowFlag == 0;
            do {
                if (atTest) {
                    if (paletteIndex >= 256) {
                        if (check != 3)
                            return null;
                        ColorModels.colorModel = new IndexColorModel(8, 256, reds, greens, blues);
                        byte pixels[] = new byte[ScreenSize.width * Viewport.height];
                        int outOffset = 0;
                        // Rows are copied from the last stored row upward, so the output array
                        // runs top row first. Example: for width 4 and height 2, source row 1 at
                        // offset 790 is copied before row 0 at 786.
                        int row = Viewport.height - 1;
                        boolean atRowTest = flowFlag == 0;
                        do {
                            if (atRowTest) {
                                if (row < 0) {
                                    Image image = component.createImage(LargePool.imageSource);
                                    Painter.paint(pixels, -37);
                                    component.prepareImage(image, LargePool.imageSource);
                                    Painter.paint(pixels, -30);
                                    component.prepareImage(image, LargePool.imageSource);
                                    Painter.paint(pixels, 70);
                                    component.prepareImage(image, LargePool.imageSource);
                                    return image;
                                }
                                atRowTest = false;
                                continue;
                            }
                            int column = 0;
                            boolean atColumnTest = flowFlag == 0;
                            do {
                                if (atColumnTest) {
                                    if (column >= ScreenSize.width) {
                                        row--;
                                        atRowTest = true;
                                        break;
                                    }
                                    atColumnTest = false;
                                    continue;
                                }
                                pixels[outOffset++] = data[786 + column + ScreenSize.width * row];
                                column++;
                                atColumnTest = true;
                            } while (true);
                        } while (true);
                    }
                    atTest = false;
                    continue;
                }
                // Each triple is stored blue, green, red, so its third byte goes into the red
                // array.
                reds[paletteIndex] = data[20 + paletteIndex * 3];
                greens[paletteIndex] = data[19 + paletteIndex * 3];
                blues[paletteIndex] = data[18 + paletteIndex * 3];
                paletteIndex++;
                atTest = true;
            } while (true);
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("bb.B(")).append(component != null ? "{...}" : "null").append(',').append(check).append(',').append(data != null ? "{...}" : "null").append(')').toString());
        }
    }

    /**
     * Stores length bytes as entry entryId, trying an in-place rewrite of the existing chain first and
     * writing a new chain at the end of the data file if that fails. 65280 is the value writeEntry
     * needs before it writes anything.
     */
    final boolean write(int length, int check, byte data[], int entryId) {
        try {
            writeCount++;
            synchronized (dataFile) {
                // check must not exceed length, nor length exceed maxEntrySize; either case throws
                // a wrapped IllegalArgumentException.
                if (check > length || length > maxEntrySize)
                    throw new IllegalArgumentException();
                boolean stored = writeEntry(65280, true, length, entryId, data);
                if (!stored)
                    stored = writeEntry(65280, false, length, entryId, data);
                return stored;
            }
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("bb.D(")).append(length).append(',').append(check).append(',').append(data != null ? "{...}" : "null").append(',').append(entryId).append(')').toString());
        }
    }

    CacheStore(int id, CacheFile data, CacheFile index, int maxSize) {
        // Fields get defaults first, then the arguments replace them: id becomes the cache id
        // checked in every sector header, and maxSize the size limit.
        maxEntrySize = 65000;
        indexFile = null;
        dataFile = null;
        try {
            indexFile = index;
            maxEntrySize = maxSize;
            cacheId = id;
            dataFile = data;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("bb.<init>(")).append(id).append(',').append(data != null ? "{...}" : "null").append(',').append(index != null ? "{...}" : "null").append(',').append(maxSize).append(')').toString());
        }
    }

    private CacheFile indexFile;
    private int cacheId;
    private int maxEntrySize;
    private CacheFile dataFile;
    static int decodeCount;
    static int storeCount;
    static int readCount;
    static int writeCount;
    static int toStringCount;
    static int eventCount;
    static int wallHeights[];
    static int flags = 114;
    static int debugLevel = 0;
    static String messages[] = {
        "Type the number of items to buy and press enter"
    };

}
