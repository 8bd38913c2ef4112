import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.IndexColorModel;
import java.io.EOFException;
import java.io.IOException;

final class CacheStore {

    // Index entries are 6 bytes (3-byte size, 3-byte first sector); each 520-byte data sector
    // holds an 8-byte header (entry id, chunk number, next sector, cache id) and up to 512 data bytes.
    private final boolean writeEntry(int i, boolean flag, int j, int k, byte abyte0[])
    {
        // Stores j bytes of abyte0 as entry k. With flag set it rewrites the entry's existing
        // sector chain in place and returns false if the index or a sector header does not match.
        // Without flag the chain starts at a new sector past the end of the data file. Nothing is
        // written unless i is 65280.
        int l = client.flowFlag;
        try
        {
            storeCount++;
            synchronized (dataFile)
            {
                try
                {
                    int i1;
                    if(!flag)
                    {
                        // Rounds the file length up to whole sectors: a 1040-byte file gives (1040
                        // + 519) / 520 = 2, so the chain starts at sector 2. Sector 0 is never
                        // used, so a next-sector value of 0 can mark the end of a chain.
                        i1 = (int)((dataFile.length((byte)-101) + (long)520 - 1L) / (long)520);
                        if(i1 == 0)
                            i1 = 1;
                    } else
                    {
                        // The index must already cover entry k, that is k * 6 + 6 bytes.
                        if(indexFile.length((byte)-98) < (long)(k * 6 - -6))
                            return false;
                        indexFile.seek(k * 6, i - 84035);
                        indexFile.read(121, 6, AudioTables.scratch, 0);
                        // Shift counts use only their low five bits, so these large constants act
                        // as shifts of 16 and 8.
                        i1 = ((0xff0000 & AudioTables.scratch[3] << -1492089680) + ((0xff & AudioTables.scratch[4]) << 1357349160) + (AudioTables.scratch[5] & 0xff));
                        if((i1 <= 0 || (long)i1 > (long)(dataFile.length((byte)-82) / (long)520)))
                            return false;
                    }
                    AudioTables.scratch[2] = (byte)j;
                    if(i != 65280)
                        return true;
                    AudioTables.scratch[1] = (byte)(j >> 1576826344);
                    AudioTables.scratch[0] = (byte)(j >> -1271734192);
                    AudioTables.scratch[3] = (byte)(i1 >> 896437008);
                    AudioTables.scratch[4] = (byte)(i1 >> 1681662056);
                    AudioTables.scratch[5] = (byte)i1;
                    // The index record, holding the length and first sector, is written before any
                    // data.
                    indexFile.seek(k * 6, i ^ 0xffff49bd);
                    indexFile.write(0, 6, 927, AudioTables.scratch);
                    int j1 = 0;
                    int k1 = 0;
                    boolean flag1 = l != 0;
                    do
                    {
                        if(flag1)
                        {
                            int l1 = 0;
                            if(flag)
                            {
                                dataFile.seek(i1 * 520, -18755);
                                try
                                {
                                    dataFile.read(48, 8, AudioTables.scratch, 0);
                                }
                                catch(EOFException e)
                                {
                                    if(l == 0)
                                        return true;
                                }
                                int i2 = ((0xff00 & AudioTables.scratch[0] << -374431704) + (AudioTables.scratch[1] & 0xff));
                                l1 = ((0xff & AudioTables.scratch[6]) + ((0xff & AudioTables.scratch[4]) << 1342135152) + (0xff00 & AudioTables.scratch[5] << 2030678280));
                                int j2 = ((0xff00 & AudioTables.scratch[2] << -687523128) + (AudioTables.scratch[3] & 0xff));
                                int k2 = (AudioTables.scratch[7] & 0xff);
                                // A sector belonging to another entry, chunk or cache ends the
                                // in-place rewrite with false, so write can fall back to
                                // appending.
                                if(k != i2 || j2 != k1 || k2 != cacheId)
                                    return false;
                                if((l1 < 0 || (long)l1 > (long)(dataFile.length((byte)-127) / (long)520)))
                                    return false;
                            }
                            // When the old chain runs out, or while appending, the next sector
                            // comes from the end of the file, and flag is cleared so later sectors
                            // are not read back. The current sector is skipped because, if it is
                            // the last one and not yet written, the rounded length still equals
                            // it.
                            if(l1 == 0)
                            {
                                l1 = (int)((dataFile.length((byte)-100) + (long)520 - 1L) / (long)520);
                                flag = false;
                                if(l1 == 0)
                                    l1++;
                                if(l1 == i1)
                                    l1++;
                            }
                            AudioTables.scratch[2] = (byte)(k1 >> 1025141576);
                            AudioTables.scratch[3] = (byte)k1;
                            // j - j1 <= 512 means this is the last sector, so its next-sector
                            // field is 0.
                            if(~(j - j1) >= -513)
                                l1 = 0;
                            AudioTables.scratch[1] = (byte)k;
                            AudioTables.scratch[0] = (byte)(k >> 1499389448);
                            AudioTables.scratch[5] = (byte)(l1 >> 977686760);
                            AudioTables.scratch[7] = (byte)cacheId;
                            AudioTables.scratch[6] = (byte)l1;
                            AudioTables.scratch[4] = (byte)(l1 >> 64172976);
                            dataFile.seek(i1 * 520, -18755);
                            dataFile.write(0, 8, i ^ 0xfc9f, AudioTables.scratch);
                            // Example: 1200 bytes fill three sectors with 512, 512 and 176 bytes,
                            // numbered as chunks 0, 1 and 2.
                            int k3 = j - j1;
                            if(~k3 < -513)
                                k3 = 512;
                            dataFile.write(j1, k3, 927, abyte0);
                            j1 += k3;
                            k1++;
                            i1 = l1;
                            flag1 = false;
                            continue;
                        }
                        if(j1 >= j)
                            return true;
                        flag1 = true;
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
            throw ErrorWrapper.wrap(e, (new StringBuffer("bb.A(")).append(i).append(',').append(flag).append(',').append(j).append(',').append(k).append(',').append(abyte0 != null ? "{...}" : "null").append(')').toString());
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
     * Follows entry i's sector chain from its index record. Returns null for a missing index
     * record, a size outside 0 to maxEntries, a first sector outside the data file, a sector whose
     * header names another entry, chunk or cache, or a chain that ends before all bytes are read.
     */
    final byte[] readEntry(boolean flag, int i) {
        int j = client.flowFlag;
        try {
            readCount++;
            synchronized (dataFile) {
                try {
                    if (!flag)
                        postDummyEvent((EventSource)null, (byte)7, (Object)null);
                    if (indexFile.length((byte)-82) < (long) (6 + i * 6))
                        return null;
                    indexFile.seek(6 * i, -18755);
                    indexFile.read(118, 6, AudioTables.scratch, 0);
                    int k = ((AudioTables.scratch[0] & 0xff) << -1746255472) + ((AudioTables.scratch[1] & 0xff) << -772002232) + (AudioTables.scratch[2] & 0xff);
                    int l = ((AudioTables.scratch[3] & 0xff) << -335568688) - -((AudioTables.scratch[4] & 0xff) << -485785112) - -(AudioTables.scratch[5] & 0xff);
                    // ~k > -1 is k < 0, and ~k < ~maxEntries is k > maxEntries.
                    if (~k > -1 || ~k < ~maxEntries)
                        return null;
                    if (l <= 0 || (long) l > (long) (dataFile.length((byte)-76) / (long)520))
                        return null;
                    byte abyte0[] = new byte[k];
                    int i1 = 0;
                    int j1 = 0;
                    boolean flag1 = j != 0;
                    do {
                        if (!flag1) {
                            if (k <= i1)
                                return abyte0;
                            flag1 = true;
                            continue;
                        }
                        if (l == 0)
                            return null;
                        dataFile.seek(l * 520, -18755);
                        int k1 = k - i1;
                        if (k1 > 512)
                            k1 = 512;
                        // Only the 8-byte header and this sector's share of the data are read, at
                        // most 520 bytes.
                        dataFile.read(-122, 8 + k1, AudioTables.scratch, 0);
                        int l1 = (AudioTables.scratch[1] & 0xff) + ((0xff & AudioTables.scratch[0]) << 1266665704);
                        int i2 = (0xff00 & AudioTables.scratch[2] << 865695976) - -(AudioTables.scratch[3] & 0xff);
                        int j2 = ((0xff & AudioTables.scratch[4]) << -1016573872) + (((0xff & AudioTables.scratch[5]) << -481057848) - -(0xff & AudioTables.scratch[6]));
                        int k2 = (AudioTables.scratch[7] & 0xff);
                        // Chunk numbers must run 0, 1, 2 in chain order; ~j1 != ~i2 is j1 != i2.
                        if (i != l1 || ~j1 != ~i2 || k2 != cacheId)
                            return null;
                        if (j2 < 0 || ~(long) j2 < ~(dataFile.length((byte)-125) / (long)520))
                            return null;
                        j1++;
                        int l2 = 0;
                        boolean flag2 = j != 0;
                        do {
                            if (flag2) {
                                abyte0[i1++] = AudioTables.scratch[l2 + 8];
                                l2++;
                                flag2 = false;
                                continue;
                            }
                            if (k1 <= l2)
                                break;
                            flag2 = true;
                        } while (true);
                        // A next sector of 0 with bytes still missing returns null on the
                        // following pass.
                        l = j2;
                        flag1 = false;
                    } while (true);
                } catch (IOException e) {
                    return null;
                }
            }
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("bb.C(")).append(flag).append(',').append(i).append(')').toString());
        }
    }

    // waits briefly for the event queue to drain, then posts an action event for obj
    static final void postDummyEvent(EventSource eventsource, byte byte0, Object obj) {
        // Polls at most 50 times, calling FlagTable.sleep(1, ...) between polls, while the queue
        // still holds an event. A null obj returns without posting, and any exception from
        // postEvent is swallowed. Any byte0 other than 37 also sets the static flags to 34.
        int i = client.flowFlag;
        try {
            eventCount++;
            if (eventsource.eventQueue == null)
                return;
            int j = 0;
            boolean flag;
            if (byte0 != 37) {
                flags = 34;
                flag = i == 0;
            } else {
                flag = true;
            }
            do {
                if (flag) {
                    // ~j > -51 is j < 50.
                    if (~j > -51 && eventsource.eventQueue.peekEvent() != null) {
                        flag = false;
                        continue;
                    }
                    try {
                        if (obj == null)
                            return;
                        // 1001 is ActionEvent.ACTION_PERFORMED.
                        eventsource.eventQueue.postEvent(new ActionEvent(obj, 1001, "dummy"));
                        return;
                    } catch (Exception exception) {
                        return;
                    }
                }
                FlagTable.sleep((long) 1, (byte)6);
                j++;
                flag = true;
            } while (true);
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("bb.E(")).append(eventsource != null ? "{...}" : "null").append(',').append(byte0).append(',').append(obj != null ? "{...}" : "null").append(')').toString());
        }
    }

    // 256-entry palette stored as BGR triples from offset 18, pixel rows from offset 786, bottom row first
    static final Image decodeImage(Component component, int i, byte abyte0[]) {
        // Width is read little-endian from bytes 12-13 into ScreenSize.width, and height from
        // bytes 14-15 into Viewport.height. Returns null unless i is 3, once the palette has
        // been read.
        int j = client.flowFlag;
        try {
            Viewport.height = (abyte0[14] & 0xff) + 256 * (abyte0[15] & 0xff);
            ScreenSize.width = (abyte0[13] & 0xff) * 256 + (abyte0[12] & 0xff);
            loadCount++;
            byte abyte1[] = new byte[256];
            byte abyte2[] = new byte[256];
            byte abyte3[] = new byte[256];
            int k = 0;
            boolean flag = j == 0;
            do {
                if (flag) {
                    if (~k <= -257) {
                        if (i != 3)
                            return null;
                        ColorModels.colorModel = new IndexColorModel(8, 256, abyte1, abyte2, abyte3);
                        byte abyte4[] = new byte[ScreenSize.width * Viewport.height];
                        int l = 0;
                        // Rows are copied from the last stored row upward, so the output array
                        // runs top row first. Example: for width 4 and height 2, source row 1 at
                        // offset 790 is copied before row 0 at 786.
                        int i1 = -1 + Viewport.height;
                        boolean flag1 = j == 0;
                        do {
                            if (flag1) {
                                if (~i1 > -1) {
                                    Image image = component.createImage(LargePool.imageSource);
                                    Painter.paint(abyte4, -37);
                                    component.prepareImage(image, LargePool.imageSource);
                                    Painter.paint(abyte4, -30);
                                    component.prepareImage(image, LargePool.imageSource);
                                    Painter.paint(abyte4, 70);
                                    component.prepareImage(image, LargePool.imageSource);
                                    return image;
                                }
                                flag1 = false;
                                continue;
                            }
                            int j1 = 0;
                            boolean flag2 = j == 0;
                            do {
                                if (flag2) {
                                    if (j1 >= ScreenSize.width) {
                                        i1--;
                                        flag1 = true;
                                        break;
                                    }
                                    flag2 = false;
                                    continue;
                                }
                                abyte4[l++] = abyte0[786 + j1 + ScreenSize.width * i1];
                                j1++;
                                flag2 = true;
                            } while (true);
                        } while (true);
                    }
                    flag = false;
                    continue;
                }
                // Each triple is stored blue, green, red, so its third byte goes into the red
                // array.
                abyte1[k] = abyte0[20 + k * 3];
                abyte2[k] = abyte0[19 + k * 3];
                abyte3[k] = abyte0[18 + k * 3];
                k++;
                flag = true;
            } while (true);
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("bb.B(")).append(component != null ? "{...}" : "null").append(',').append(i).append(',').append(abyte0 != null ? "{...}" : "null").append(')').toString());
        }
    }

    /**
     * Stores i bytes as entry k, trying an in-place rewrite of the existing chain first and
     * writing a new chain at the end of the data file if that fails. 65280 is the value writeEntry
     * needs before it writes anything.
     */
    final boolean write(int i, int j, byte abyte0[], int k) {
        try {
            writeCount++;
            synchronized (dataFile) {
                // j must not exceed i, and ~maxEntries > ~i is i > maxEntries; either case throws
                // a wrapped IllegalArgumentException.
                if (j > i || ~maxEntries > ~i)
                    throw new IllegalArgumentException();
                boolean flag = writeEntry(65280, true, i, k, abyte0);
                if (!flag)
                    flag = writeEntry(65280, false, i, k, abyte0);
                return flag;
            }
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("bb.D(")).append(i).append(',').append(j).append(',').append(abyte0 != null ? "{...}" : "null").append(',').append(k).append(')').toString());
        }
    }

    CacheStore(int i, CacheFile cachefile, CacheFile cachefile1, int j) {
        // Fields get defaults first, then the arguments replace them: i becomes the cache id
        // checked in every sector header, and j the size limit.
        maxEntries = 65000;
        indexFile = null;
        dataFile = null;
        try {
            indexFile = cachefile1;
            maxEntries = j;
            cacheId = i;
            dataFile = cachefile;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, (new StringBuffer("bb.<init>(")).append(i).append(',').append(cachefile != null ? "{...}" : "null").append(',').append(cachefile1 != null ? "{...}" : "null").append(',').append(j).append(')').toString());
        }
    }

    private CacheFile indexFile;
    private int cacheId;
    private int maxEntries;
    private CacheFile dataFile;
    static int loadCount;
    static int storeCount;
    static int readCount;
    static int writeCount;
    static int toStringCount;
    static int eventCount;
    static int bufferPool[];
    static int flags = 114;
    static int debugLevel = 0;
    static String messages[] = {
        "Type the number of items to buy and press enter"
    };

}
