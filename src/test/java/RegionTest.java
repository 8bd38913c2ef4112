/*
 * Loads map sections into a MapRegion, then checks the models, collision flags, minimap pixels,
 * elevations and paths that result. The region uses a SceneRenderer and a 285x285 Surface. Before
 * each test, static definition tables are filled with one or two entries, and afterwards they are
 * set back to null, because they are shared by everything that reads them. Map data is built in
 * memory as name-hashed archives of run-length heights and layered tile bytes, or written to disk
 * as a local .jm file, and is always loaded with the region at (72,72).
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RegionTest {
    /**
     * The colour the tests expect a wall to leave on the surface.
     */
    static final int WALL = 0x606060;
    /**
     * JUnit makes a new instance for each test by default, so each test gets its own renderer,
     * surface and region.
     */
    SceneRenderer renderer = new SceneRenderer();
    Surface surface = new Surface(285, 285);
    MapRegion region = new MapRegion(renderer, surface);

    @BeforeEach
    void fillTables() {
        ItemList.decorationTypes = new int[16];
        BitMask.decorationColours = new int[16];
        java.util.Arrays.fill(BitMask.decorationColours, Palette.rgb(1, 0, 0, 255));
        Face.decorationBlocking = new int[16];
        Face.decorationBlocking[1] = 1; // decoration 2: what the tiles of a blank section become
        // With one entry each, only wall type 0 and roof type 0 are in range, and only object
        // types 0 and 1.
        CacheStore.wallHeights = new int[] {192};
        Painter.wallFrontTextures = new int[] {Palette.rgb(1, 200, 200, 200)};
        TextureTable.wallBackTextures = new int[] {12345678};
        WallDefinitions.blocking = new int[] {1};
        PoolUtil.wallTypes = new int[] {0};
        Palette.roofHeights = new int[] {64};
        ErrorWrapper.roofTextures = new int[] {Palette.rgb(1, 120, 40, 40)};
        FlagTable.objectTypes = new int[] {1, 2};
        RecordLookup.objectWidths = new int[] {2, 1};
        LargePool.objectHeights = new int[] {1, 1};
        IsaacCipher.objectModelIndexes = new int[] {0, 0};
    }

    @AfterEach
    void clearTables() {
        // Every static table set in fillTables is nulled here, so no other test class sees this
        // test's definitions.
        ItemList.decorationTypes = BitMask.decorationColours = Face.decorationBlocking = null;
        CacheStore.wallHeights = Painter.wallFrontTextures = TextureTable.wallBackTextures = null;
        WallDefinitions.blocking = PoolUtil.wallTypes = Palette.roofHeights = ErrorWrapper.roofTextures = null;
        FlagTable.objectTypes = RecordLookup.objectWidths = LargePool.objectHeights = IsaacCipher.objectModelIndexes = null;
    }

    /**
     * Column-major index into one 48x48 section; for example, tile(10,0) is 480 and tile(30,30) is
     * 1470, out of 2304.
     */
    static int tile(int x, int y) {
        return x * 48 + y;
    }

    // literals, with every run of equal bytes after the first written as a repeat (value >= 128)
    static void runs(ByteArrayOutputStream out, byte[] values) {
        // Worked example: {5,5,5,7} is written as 5, 130, 7, that is, one literal and then 128 + 2
        // repeats.
        for (int i = 0; i < values.length;) {
            int n = 1;
            // The cap of n at 128 keeps the repeat byte 128 + n - 1 within 255.
            while (i + n < values.length && values[i + n] == values[i] && n < 128)
                n++;
            out.write(values[i]);
            if (n > 1)
                out.write(128 + n - 1);
            i += n;
        }
    }

    /**
     * Each skip byte is 128 plus up to 127 tiles. For example, n = 300 writes 255, 255, 174, and n
     * = 0 writes nothing.
     */
    static void skip(ByteArrayOutputStream out, int n) {
        for (; n > 0; n -= 127)
            out.write(128 + Math.min(n, 127));
    }

    // entries stored unpacked: name, data, name, data...
    static byte[] archive(Object... entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first byte is 0, then one byte holds the entry count, so at most 255 entries fit.
        out.write(0);
        out.write(entries.length / 2);
        for (int e = 0; e < entries.length; e += 2) {
            int hash = 0;
            // The name is hashed upper-cased as hash * 61 + c - 32, and int overflow wraps it.
            for (char c : ((String) entries[e]).toUpperCase().toCharArray())
                hash = hash * 61 + c - 32;
            int len = ((byte[]) entries[e + 1]).length;
            // Each entry header is 10 bytes: the 4-byte big-endian hash, then the data length
            // written twice as 0, high byte, low byte.
            out.writeBytes(new byte[] {(byte) (hash >> 24), (byte) (hash >> 16), (byte) (hash >> 8), (byte) hash,
                0, (byte) (len >> 8), (byte) len, 0, (byte) (len >> 8), (byte) len});
        }
        // Data follows all the headers, in the same order as the entries.
        for (int e = 1; e < entries.length; e += 2)
            out.writeBytes((byte[]) entries[e]);
        return out.toByteArray();
    }

    // Section (1,1), the tiles 0..47 of a region loaded at (72,72): height delta 2 at (10,0), a
    // horizontal wall at (10,10), a roof at (20,20), object 0 at (30,30) turned 2, and
    // directions 0, 2, 4, 6 at (40,10), (40,14), (40,18), (40,22).
    void loadArchived() {
        // Each height byte is one tile. Only (10,0) is set, and a second all-zero block of 2304
        // follows.
        byte[] heights = new byte[2304];
        heights[tile(10, 0)] = 2;
        ByteArrayOutputStream hei = new ByteArrayOutputStream();
        runs(hei, heights);
        runs(hei, new byte[2304]);
        // Seven layers of 2304 tile bytes. The wall is in layer 1, the roof in layer 4, and layer
        // 6 holds the object turn and the four test directions.
        byte[] dat = new byte[7 * 2304];
        dat[2304 + tile(10, 10)] = 1;
        dat[4 * 2304 + tile(20, 20)] = 1;
        dat[6 * 2304 + tile(30, 30)] = 2;
        for (int d = 0; d < 4; d++)
            dat[6 * 2304 + tile(40, 10 + 4 * d)] = (byte) (2 * d);
        ByteArrayOutputStream loc = new ByteArrayOutputStream();
        // Byte 1 at tile 1470. The skips before and after cover the other 2303 tiles: 1470 before,
        // and 833 after as six 255s and a 199.
        skip(loc, tile(30, 30));
        loc.write(1);
        skip(loc, 2303 - tile(30, 30));
        // The names carry section (1,1), which matches loading the region at (72,72).
        region.mapArchive = archive("m00101.dat", dat, "m00101.loc", loc.toByteArray());
        region.heightArchive = archive("m00101.hei", hei.toByteArray());
        region.loadRegion((byte) -45, 72, 72, 0);
    }

    int pixel(int x, int y) {
        // The surface is row-major, with width pixels to a row.
        return surface.pixels[x + y * surface.width];
    }

    /**
     * Vertex coordinates are tile coordinates times 128. A corner with no matching vertex fails
     * the test instead of returning a value.
     */
    static int ambienceAt(Model piece, int x, int y) {
        for (int v = 0; v < piece.vertexCount; v++)
            if (piece.vertexX[v] == x * 128 && piece.vertexZ[v] == y * 128)
                return piece.vertexAmbience[v];
        throw new AssertionError("no corner " + x + "," + y);
    }

    @Test
    void loadsArchivedSections() {
        loadArchived();
        // ground, walls and roofs of plane 0, then walls and roofs of planes 1 and 2
        assertEquals(7 * 64, renderer.modelCount);
        int wallFaces = 0, roofFaces = 0;
        // Only one tile holds a wall and one holds a roof, so each sum over the 64 plane-0 models
        // must be exactly 1.
        for (int i = 0; i < 64; i++) {
            wallFaces += region.wallModels[0][i].faceCount;
            roofFaces += region.roofModels[0][i].faceCount;
        }
        assertEquals(1, wallFaces);
        assertEquals(1, roofFaces);
        // A horizontal wall at (10,10) is expected to set bit 1 on its own tile and bit 4 on the
        // tile at y - 1.
        assertEquals(1, region.collisionFlags[10][10]);
        assertEquals(4, region.collisionFlags[10][9]);
        // The wall shows as three pixels from x 30, which is tile 10 at three pixels per tile.
        for (int i = 0; i < 3; i++)
            assertEquals(WALL, pixel(30 + i, 30));
        // terrain colour 70 is palette rgb(144,0,18), drawn at half brightness
        assertEquals(0x480008, pixel(1, 1));
        // heights 64 then 66 from (10,0) on, times 2 then 3: 384 and 396
        assertEquals(6 + 384 + 3, region.getElevationAt(32, 9 * 128 + 64, false));
        assertEquals(0, region.getElevationAt(64, 95 * 128 + 64, false));
    }

    @Test
    void readsLocalMapFileAndBlanksMissingSections() throws Exception {
        // Nine layers of 2304 bytes, the size this test writes as a local map file.
        byte[] jm = new byte[20736];
        jm[0] = 10; // running sum: every height 10
        jm[2 * 2304 + tile(5, 7)] = 1; // vertical wall
        // The path is relative to the working directory. It is deleted in the finally block
        // whether or not loading succeeds.
        Path file = Paths.get("../gamedata/maps/m00101.jm");
        Files.createDirectories(file.getParent());
        Files.write(file, jm);
        try {
            region.loadRegion((byte) -45, 72, 72, 0);
        } finally {
            Files.delete(file);
        }
        // A vertical wall is expected to set bit 2 on its tile and bit 8 on the tile at x - 1.
        assertEquals(2, region.collisionFlags[5][7]);
        assertEquals(8, region.collisionFlags[4][7]);
        // Tile (5,7) at three pixels per tile is drawn down from pixel (15,21).
        for (int i = 0; i < 3; i++)
            assertEquals(WALL, pixel(15, 21 + i));
        assertEquals(30, region.getElevationAt(200, 300, false));
        // section (2,2) is missing: blank, its tiles of decoration 2 block
        assertEquals(64, region.collisionFlags[60][60]);
    }

    @Test
    void placesObjectsAtFootprintCentreTurnedAndBlocking() {
        loadArchived();
        // A one-face triangle, 10 units along x and along z. Both object types use model index 0,
        // so both map to it.
        Model triangle = new Model(3, 1);
        triangle.addFace(3, (byte) 112, new int[] {
            triangle.findOrAddVertex(0, 0, (byte) -100, 0), triangle.findOrAddVertex(0, 0, (byte) -100, 10),
            triangle.findOrAddVertex(10, 0, (byte) -100, 0)}, 1, 1);
        region.placeSceneObjects(new Model[] {triangle}, -115);
        // Exactly one model is added, and it must be a new model rather than the triangle itself.
        assertEquals(7 * 64 + 1, renderer.modelCount);
        Model placed = renderer.models[7 * 64];
        assertNotSame(triangle, placed);
        placed.split(0, 3, 8192, 1, 8192, 1, false, (byte) -125, 0); // bakes the placement into the vertices
        // direction 2 swaps the 2x1 footprint to 1x2: centre (30.5, 31) tiles; yaw 64 turns x to -z
        assertEquals(3904, placed.vertexX[1]);
        // The centre is 31 * 128 = 3968 along z. The vertex at x 10 turns to z - 10.
        assertEquals(3968 - 10, placed.vertexZ[1]);
        // The turned 1x2 footprint blocks (30,30) and (30,31) but not (31,30).
        assertEquals(64, region.collisionFlags[30][30]);
        assertEquals(64, region.collisionFlags[30][31]);
        assertEquals(0, region.collisionFlags[31][30]);
        region.removeObjectFlags(30, 0, 30, (byte) 46);
        assertEquals(0, region.collisionFlags[30][30] | region.collisionFlags[30][31]);
    }

    @Test
    void wallFlagsSetAndClearTheirBitsAndShadeTheTileCorners() {
        loadArchived();
        // Direction 0 at (10,20) should give the same bits as the loaded horizontal wall at
        // (10,10).
        region.setWallFlags(10, 20, (byte) -100, 0, 0);
        assertEquals(1, region.collisionFlags[10][20]);
        assertEquals(4, region.collisionFlags[10][19]);
        Model piece = renderer.models[8]; // ground piece of tiles x 0..11, y 12..23
        // Both corners along the wall's edge at y 20 take ambience 35, while the corner at y 21
        // stays 0, and clearing the wall puts 0 back.
        assertEquals(35, ambienceAt(piece, 10, 20));
        assertEquals(35, ambienceAt(piece, 11, 20));
        assertEquals(0, ambienceAt(piece, 10, 21));
        assertNotEquals(35, ambienceAt(renderer.models[1], 20, 10));
        region.clearWallFlags(0, -10942, 10, 20, 0);
        assertEquals(0, region.collisionFlags[10][20] | region.collisionFlags[10][19]);
        assertEquals(0, ambienceAt(piece, 10, 20));
        region.setWallFlags(30, 40, (byte) -100, 1, 0);
        region.setWallFlags(31, 40, (byte) -100, 2, 0);
        region.setWallFlags(32, 40, (byte) -100, 3, 0);
        // Direction 1 sets 2 on its tile and 8 on the tile to the west, direction 2 sets 16, and
        // direction 3 sets 32.
        assertArrayEquals(new int[] {8, 2, 16, 32},
            new int[] {region.collisionFlags[29][40], region.collisionFlags[30][40], region.collisionFlags[31][40], region.collisionFlags[32][40]});
    }

    @Test
    void edgeObjectsBlockTheEdgeOfTheirDirection() {
        loadArchived();
        for (int d = 0; d < 4; d++)
            region.setObjectFlags(10 + 4 * d, 40, (byte) 99, 1);
        int[][] f = region.collisionFlags;
        // Pairs per direction: 0 gives 2 and 8 to the west, 2 gives 4 and 1 at y + 1, 4 gives 8
        // and 2 at x + 1, and 6 gives 1 and 4 at y - 1.
        assertArrayEquals(new int[] {2, 8, 4, 1, 8, 2, 1, 4},
            new int[] {f[40][10], f[39][10], f[40][14], f[40][15], f[40][18], f[41][18], f[40][22], f[40][21]});
        for (int d = 0; d < 4; d++)
            region.removeObjectFlags(40, 1, 10 + 4 * d, (byte) 46);
        // Removing the flags must clear every bit in the area around all four objects, not only
        // the bits on the object tiles.
        for (int x = 38; x < 43; x++)
            for (int y = 8; y < 24; y++)
                assertEquals(0, f[x][y]);
    }

    @Test
    void findPathGoesAroundAWall() {
        for (int y = 3; y <= 7; y++) {
            // This is the same pair of bits that a vertical wall sets, along the line between
            // columns 5 and 6 for y 3 to 7.
            region.collisionFlags[6][y] |= 2;
            region.collisionFlags[5][y] |= 8;
        }
        int[] px = new int[1000], py = new int[1000];
        int n = region.findPath(5, 5, py, 0, 8, px, 8, false, 5, 5);
        // back from the box: the last diagonal, the step past the wall's end, north round it
        assertEquals("8,5 6,3 6,2 5,2", path(n, px, py));
    }

    @Test
    void findPathFailsWhenEnclosedAndReachAdjacentStopsBesideTheBox() {
        int[] px = new int[1000], py = new int[1000];
        // Bit 64 on the destination tile (8,5) leaves no full path. With the adjacent-reach flag
        // the path instead stops one tile short, at (7,5).
        region.collisionFlags[8][5] = 64;
        assertEquals(-1, region.findPath(5, 5, py, 0, 8, px, 8, false, 5, 5));
        assertEquals(1, region.findPath(5, 5, py, 0, 8, px, 8, true, 5, 5));
        assertEquals("7,5", path(1, px, py));
        // Bit 64 on all eight neighbours of the start makes the search fail even when adjacent
        // reach is allowed.
        for (int x = 4; x <= 6; x++)
            for (int y = 4; y <= 6; y++)
                region.collisionFlags[x][y] = x == 5 && y == 5 ? 0 : 64;
        assertEquals(-1, region.findPath(5, 5, py, 0, 8, px, 8, true, 5, 5));
    }

    /**
     * Formats the first n points as "x,y" joined by spaces, for comparison as a single string.
     */
    static String path(int n, int[] px, int[] py) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++)
            s.append(i == 0 ? "" : " ").append(px[i]).append(',').append(py[i]);
        return s.toString();
    }
}
