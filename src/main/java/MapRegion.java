/*
 * Builds and queries a 96 by 96 tile region made of four 48 by 48 sections, each decoded into
 * per-section tile arrays from map archives or a local file. buildRegionMesh loads one plane's
 * four sections, then makes ground, wall and roof meshes split into 64 pieces for the renderer;
 * its reset pass also paints a 3-pixel-per-tile overview into gfx and fills collisionFlags.
 * loadRegion drives it and, for plane 0, adds the walls and roofs of planes 1 and 2 before
 * reloading plane 0's tiles. findPath, getElevationAt, placeSceneObjects and the flag setters read
 * the shared arrays and groundModels, so a load must come first.
 */
import java.io.IOException;

final class MapRegion {
    /**
     * The reset pass of buildRegionMesh captures the 285 by 285 overview into sprite baseSpriteId
     * - 1, so with the constructor's 750 it goes to slot 749.
     */
    int baseSpriteId;
    /**
     * Each static field ending in Calls is bumped on entry to the method of the same name, though
     * orFlags and adjustHeight bump theirs only on some paths.
     */
    static int getDecorationColourCalls;
    static int getHorizontalWallCalls;
    static int getElevationAtCalls;
    /**
     * Ground colours for buildRegionMesh, indexed by a tile's decoded terrain colour byte (0 to
     * 255); the constructor fills it as four runs of 64.
     */
    private int palette[];
    static int loadMapDataCalls;
    static int clearFlagsCalls;
    static int markBlockedTilesCalls;
    /**
     * The 64 ground pieces from the last reset pass, indexed pieceY*8+pieceX with 12 tiles per
     * piece each way. shadeCorner edits vertex ambience in them, so addWall and every flag setter
     * that re-shades corners needs them filled.
     */
    private Model groundModels[];
    /**
     * Corner heights in world units, [x][y] with 0..95 each, copied from getElevation at the end
     * of the ground pass. While buildRegionMesh runs, 80000 is added to a corner already lifted by
     * a wall or roof so it is not lifted twice; the method strips that marker before returning.
     */
    private int heights[][];
    static int setTileDecorationCalls;
    /**
     * Like every [4][2304] field here, the first index is the section (1 when x ≥ 48 and y < 48, 2
     * when x < 48 and y ≥ 48, 3 when both are 48 or more, else 0) and the second is localX*48 +
     * localY within it.
     */
    private byte objectDirections[][];
    private byte roofTypes[][];
    static int addWallCalls;
    private byte tileDecorations[][];
    static int adjustHeightCalls;
    /**
     * Wall pieces per plane, [plane][pieceY*8+pieceX]; buildRegionMesh replaces only the row of
     * the plane it builds.
     */
    Model wallModels[][];
    /**
     * Holds several kinds of value per tile, told apart by range: 1..11999 a first-kind diagonal
     * wall (wall id + 1), 12001..23999 the second kind (id + 12001), and 48001..59999 a scene
     * object (object id + 48001). Later loading steps overwrite earlier kinds on the same tile.
     */
    private int diagonalWalls[][];
    static int getDiagonalWallCalls;
    static int removeObjectFlagsCalls;
    /**
     * Looked up for a section's .dat entry only when mapArchive returns null for it.
     */
    byte mapArchiveFallback[];
    static int drawMapTileCalls;
    static int newLoaderCalls;
    static int shadeCornerCalls;
    static int getElevationCalls;
    /**
     * Searched for a section's .dat and .loc entries; loadMapData uses the archives only when
     * heightArchive is non-null.
     */
    byte mapArchive[];
    private byte terrainColours[][];
    static int setWallFlagsCalls;
    static int updateTileAmbienceCalls;
    static int getRoofTypeCalls;
    static int hasRoofAroundCalls;
    static int findPathCalls;
    static int getTileDecorationCalls;
    /**
     * Overview image target: buildRegionMesh paints each tile as a 3 by 3 pixel block at (3x, 3y).
     */
    private Surface gfx;
    static int getTerrainColourCalls;
    private byte terrainHeights[][];
    static String labels[];
    private byte verticalWalls[][];
    /**
     * When null, loadMapData skips every archive and reads the section from a local .jm file.
     */
    byte heightArchive[];
    static int getObjectDirectionCalls;
    static int isSurroundedCalls;
    /**
     * Scratch mesh reused by buildRegionMesh for ground, then walls, then roofs; it is cleared
     * before each pass and split into 64 pieces after it.
     */
    private Model tempModel;
    /**
     * findPath's per-tile record of how to step back toward the start (bit 2 means +x, 8 means -x,
     * 1 means +y, 4 means -y); 0 marks unvisited and 99 the start.
     */
    private int pathDirections[][];
    byte heightArchiveFallback[];
    static int setObjectFlagsCalls;
    /**
     * When true, clearRegionModels asks the renderer to drop its models before the piece arrays
     * are emptied.
     */
    private boolean needsReset;
    boolean ready;
    static int classifyTileCalls;
    static int getFlagsCalls;
    static int clearRegionModelsCalls;
    static int getVerticalWallCalls;
    /**
     * Source tile of each ground face by face index, paired with faceTileX; 18432 entries is two
     * triangles for each of 96 × 96 tiles.
     */
    int faceTileY[];
    /**
     * Per-tile movement bits [x][y]: 1 the low-y edge, 2 the low-x edge, 4 the high-y edge and 8
     * the high-x edge are walled, 32 the (x,y)–(x+1,y+1) diagonal, 16 the (x+1,y)–(x,y+1)
     * diagonal, 64 the whole tile; 128 marks decoration type 2 and is not tested by findPath.
     */
    int collisionFlags[][];
    private byte horizontalWalls[][];
    /**
     * Roof pieces per plane, laid out like wallModels.
     */
    Model roofModels[][];
    static int buildRegionMeshCalls;
    static int clearWallFlagsCalls;
    private SceneRenderer renderer;
    int faceTileX[];
    static int orFlagsCalls;
    static int placeSceneObjectsCalls;
    static byte scratchBuffer[];
    /**
     * When false, walls whose PoolUtil.wallTypes entry is non-zero get no mesh, collision bits or
     * overview pixels in buildRegionMesh.
     */
    private boolean showAllWalls;
    static int setAmbienceAtCalls;
    static int loadRegionCalls;

    /**
     * Sets the blocking bits of one wall on tile (x,y) for x and y in 0..94, then re-shades the
     * tile's corners. Direction 0 sets bit 1 here and 4 on (x,y-1), direction 1 sets 2 here and 8
     * on (x-1,y), direction 2 sets 16 and direction 3 sets 32. Marking both sides of an edge lets
     * findPath test only the tile it steps into. Non-blocking wall ids change nothing.
     */
    final void setWallFlags(int x, int y, byte check, int direction, int wallId) {
        try {
            setWallFlagsCalls++;
            if(x < 0 || y < 0 || x >= 95 || y >= 95)
                return;
            if(WallDefinitions.blocking[wallId] == 1) {
                if(direction == 0) {
                    collisionFlags[x][y] = Surface.bitOr(collisionFlags[x][y], 1);
                    if(y > 0)
                        orFlags(y - 1, -71, x, 4);
                } else
                if(direction == 1) {
                    collisionFlags[x][y] = Surface.bitOr(collisionFlags[x][y], 2);
                    if(x > 0)
                        orFlags(y, -64, x - 1, 8);
                } else
                if(direction == 2) {
                    collisionFlags[x][y] = Surface.bitOr(collisionFlags[x][y], 16);
                } else
                if(direction == 3) {
                    collisionFlags[x][y] = Surface.bitOr(collisionFlags[x][y], 32);
                }
                // updateTileAmbience with width and depth 1 covers corners (x,y) to (x+1,y+1); it
                // reads groundModels, so a reset pass must already have built them.
                updateTileAmbience(x, 1, 1, true, y);
            }
            if(check < -43)
                return;
            faceTileX = null;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.W(" + x + ',' + y + ',' + check + ',' + direction + ',' + wallId + ')');
        }
    }

    /**
     * Returns the signed direction byte stored for tile (x,y) of the currently loaded plane, or 0
     * outside 0..95. placeSceneObjects and the object flag setters read it with 5340; directions 0
     * and 4 keep an object's footprint as listed, others swap width and depth.
     */
    final int getObjectDirection(int check, int y, int x) {
        try {
            getObjectDirectionCalls++;
            if(x >= 0 && x < 96 && y >= 0 && y < 96) {
                if(check != 5340)
                    return 86;
                // Example: (60, 10) falls in section 1 at local (12, 10), so the entry is
                // objectDirections[1][12*48 + 10], that is [1][586].
                int quadrant = 0;
                if(x >= 48 && y < 48) {
                    quadrant = 1;
                    x -= 48;
                } else
                if(x < 48 && y >= 48) {
                    quadrant = 2;
                    y -= 48;
                } else
                if(x >= 48 && y >= 48) {
                    y -= 48;
                    x -= 48;
                    quadrant = 3;
                }
                return objectDirections[quadrant][y + x * 48];
            }
            return 0;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.KA(" + check + ',' + y + ',' + x + ')');
        }
    }

    /**
     * Decodes one section into slot quadrant of every tile array: heights, colours, three wall
     * layers, roofs, decorations, object directions and objects. Archive entries are used when
     * heightArchive is set, otherwise a local .jm file. An IOException from any step zeroes the
     * whole slot, giving plane 0 tiles decoration 250 and plane 3 tiles decoration 8. The arrays
     * then describe that plane until the next call for the same slot.
     */
    private final void loadMapData(int plane, int sectionX, int sectionY, int quadrant, int check) {
        try {
            loadMapDataCalls++;
            // Section coordinates are written as two digits each, so plane 0, sectionX 50,
            // sectionY 7 gives "m05007"; a coordinate of 100 or more gives a longer name.
            String name = "m" + plane + sectionX / 10 + sectionX % 10 + sectionY / 10 + sectionY % 10;
            if(check > -45)
                groundModels = null;
            try {
                if(heightArchive != null) {
                    // The entry is asked for as the section name plus ".hei"; the fallback archive
                    // is tried only when the first lookup returns null.
                    byte heightData[] = GlyphRenderer.fetchBytes(heightArchive, 0, name + ".hei", 0);
                    if(heightData == null && heightArchiveFallback != null)
                        heightData = GlyphRenderer.fetchBytes(heightArchiveFallback, 0, name + ".hei", 0);
                    // A missing or empty height entry zeroes heights and colours but still lets
                    // the wall and object entries below load.
                    if(heightData == null || heightData.length <= 0) {
                        for(int tile = 0; tile < 2304; tile++) {
                            terrainHeights[quadrant][tile] = 0;
                            terrainColours[quadrant][tile] = 0;
                        }
                    } else {
                        // Run-length decoding: a byte below 128 is a literal height that also
                        // becomes the repeat value, a byte of 128 or more repeats the last value
                        // (byte - 128) times. Bytes 10, 131 give 10, 10, 10, 10. The colour pass
                        // below continues from pos in the same buffer.
                        int pos = 0;
                        int lastHeight = 0;
                        // The loop ends once 2304 tiles are written; a run reaching past the array
                        // end throws, and the outer handler wraps that exception.
                        for(int tile = 0; tile < 2304;) {
                            int value = 0xff & heightData[pos++];
                            if(value < 128) {
                                lastHeight = value;
                                terrainHeights[quadrant][tile++] = (byte) value;
                            }
                            if(value >= 128) {
                                for(int repeat = 0; repeat < value - 128; repeat++)
                                    terrainHeights[quadrant][tile++] = (byte) lastHeight;
                            }
                        }
                        // values are stored as deltas running down each column
                        int height = 64;
                        for(int column = 0; column < 48; column++) {
                            for(int row = 0; row < 48; row++) {
                                // Precedence makes this (height + delta) & 0x7f, so values wrap
                                // mod 128 and large deltas act as drops: from 64, a delta of 3
                                // gives 67 (stored 134), then 125 gives 192 & 127 = 64 (stored
                                // 128). The running value carries over between columns.
                                // getElevation later reads 134 as 402.
                                height = height + terrainHeights[quadrant][row * 48 + column] & 0x7f;
                                terrainHeights[quadrant][row * 48 + column] = (byte) (height * 2);
                            }
                        }
                        int lastColour = 0;
                        // Same run-length scheme as heights, reading on from where the height
                        // stream stopped.
                        for(int tile = 0; tile < 2304;) {
                            int value = 0xff & heightData[pos++];
                            if(value < 128) {
                                terrainColours[quadrant][tile++] = (byte) value;
                                lastColour = value;
                            }
                            if(value >= 128) {
                                for(int repeat = 0; repeat < value - 128; repeat++)
                                    terrainColours[quadrant][tile++] = (byte) lastColour;
                            }
                        }
                        // Colours are running totals mod 128 like heights but start at 35; they
                        // are stored doubled, so palette indexes are even values from 0 to 254.
                        int colour = 35;
                        for(int column = 0; column < 48; column++) {
                            for(int row = 0; row < 48; row++) {
                                colour = colour + terrainColours[quadrant][48 * row + column] & 0x7f;
                                terrainColours[quadrant][column + row * 48] = (byte) (2 * colour);
                            }
                        }
                    }
                    byte landData[] = GlyphRenderer.fetchBytes(mapArchive, 0, name + ".dat", 0);
                    if(landData == null && mapArchiveFallback != null)
                        landData = GlyphRenderer.fetchBytes(mapArchiveFallback, 0, name + ".dat", 0);
                    // The .dat entry is four plain 2304-byte blocks for vertical walls, horizontal
                    // walls, first-kind and second-kind diagonals, then three run-length blocks
                    // for roofs, decorations and directions. An empty entry counts as missing.
                    if(landData != null && landData.length != 0) {
                        int pos = 0;
                        for(int tile = 0; tile < 2304; tile++)
                            verticalWalls[quadrant][tile] = landData[pos++];

                        for(int tile = 0; tile < 2304; tile++)
                            horizontalWalls[quadrant][tile] = landData[pos++];

                        // The mask widens first-kind diagonal bytes to 0..255, so they hold wall
                        // id + 1 for ids up to 254.
                        for(int tile = 0; tile < 2304; tile++)
                            diagonalWalls[quadrant][tile] = BitMask.bitAnd(landData[pos++], 255);

                        // A non-zero byte in the second diagonal block replaces the tile's
                        // first-kind value with value + 12000, so a tile keeps one diagonal at
                        // most.
                        for(int tile = 0; tile < 2304; tile++) {
                            int value = landData[pos++] & 0xff;
                            if(value > 0)
                                diagonalWalls[quadrant][tile] = value + 12000;
                        }

                        // Roof and direction runs differ from decorations: a byte of 128 or more
                        // writes (byte - 128) zeros instead of repeating the last value.
                        for(int tile = 0; tile < 2304;) {
                            int value = landData[pos++] & 0xff;
                            if(value < 128) {
                                roofTypes[quadrant][tile++] = (byte) value;
                            } else {
                                for(int repeat = 0; repeat < value - 128; repeat++)
                                    roofTypes[quadrant][tile++] = 0;
                            }
                        }

                        // Decorations repeat the last literal, as heights and colours do.
                        int lastDecoration = 0;
                        for(int tile = 0; tile < 2304;) {
                            int value = 0xff & landData[pos++];
                            if(value >= 128) {
                                for(int repeat = 0; repeat < value - 128; repeat++)
                                    tileDecorations[quadrant][tile++] = (byte) lastDecoration;
                            } else {
                                tileDecorations[quadrant][tile++] = (byte) value;
                                lastDecoration = value;
                            }
                        }

                        for(int tile = 0; tile < 2304;) {
                            int value = 0xff & landData[pos++];
                            if(value < 128) {
                                objectDirections[quadrant][tile++] = (byte) value;
                            } else {
                                for(int repeat = 0; repeat < value - 128; repeat++)
                                    objectDirections[quadrant][tile++] = 0;
                            }
                        }

                        // Objects come only from mapArchive. A byte of 128 or more skips (byte -
                        // 128) tiles, leaving their values; a smaller byte v stores 48000 + v over
                        // any wall value, which placeSceneObjects reads as object v - 1.
                        byte locData[] = GlyphRenderer.fetchBytes(mapArchive, 0, name + ".loc", 0);
                        if(locData != null && locData.length > 0) {
                            int locPos = 0;
                            for(int tile = 0; tile < 2304;) {
                                int value = locData[locPos++] & 0xff;
                                if(value >= 128) {
                                    tile += value - 128;
                                    continue;
                                }
                                diagonalWalls[quadrant][tile++] = 48000 + value;
                            }
                        }
                        return;
                    }
                    // A missing .dat entry throws into the catch below, which also wipes the
                    // heights and colours decoded above.
                    throw new IOException();
                }
                // Local layout, 9 × 2304 = 20736 bytes: heights, colours, vertical and horizontal
                // walls one byte each per tile, diagonals two bytes big-endian, then roofs,
                // decorations and directions. Nothing here is run-length coded.
                byte mapFile[] = new byte[20736];
                FileLoader.readFile(mapFile, 20736, "../gamedata/maps/" + name + ".jm", (byte) 111);
                int height = 0;
                int pos = 0;
                for(int tile = 0; tile < 2304; tile++) {
                    // The mask covers the sum, so heights are running totals mod 256 along the
                    // tile index and are not doubled as archive heights are.
                    height = 0xff & mapFile[pos++] + height;
                    terrainHeights[quadrant][tile] = (byte) height;
                }

                int colour = 0;
                for(int tile = 0; tile < 2304; tile++) {
                    colour = 0xff & mapFile[pos++] + colour;
                    terrainColours[quadrant][tile] = (byte) colour;
                }

                for(int tile = 0; tile < 2304; tile++)
                    verticalWalls[quadrant][tile] = mapFile[pos++];

                for(int tile = 0; tile < 2304; tile++)
                    horizontalWalls[quadrant][tile] = mapFile[pos++];

                for(int tile = 0; tile < 2304; tile++) {
                    // Two bytes 0x01, 0x2C give 1*256 + 44 = 300, a first-kind diagonal for wall
                    // id 299.
                    diagonalWalls[quadrant][tile] = BitMask.bitAnd(mapFile[pos + 1], 255) + 256 * BitMask.bitAnd(255, mapFile[pos]);
                    pos += 2;
                }

                for(int tile = 0; tile < 2304; tile++)
                    roofTypes[quadrant][tile] = mapFile[pos++];

                for(int tile = 0; tile < 2304; tile++)
                    tileDecorations[quadrant][tile] = mapFile[pos++];

                for(int tile = 0; tile < 2304; tile++)
                    objectDirections[quadrant][tile] = mapFile[pos++];

                return;
            }
            catch(IOException e) {
                // Zeroes every array of this section, so a section that failed to load reads as
                // flat, unwalled and empty.
                for(int tile = 0; tile < 2304; tile++) {
                    terrainHeights[quadrant][tile] = 0;
                    terrainColours[quadrant][tile] = 0;
                    verticalWalls[quadrant][tile] = 0;
                    horizontalWalls[quadrant][tile] = 0;
                    diagonalWalls[quadrant][tile] = 0;
                    roofTypes[quadrant][tile] = 0;
                    tileDecorations[quadrant][tile] = 0;
                    // Byte -6 reads back through getTileDecoration as 250, the value
                    // markBlockedTiles rewrites after loading.
                    if(plane == 0)
                        tileDecorations[quadrant][tile] = -6;
                    if(plane == 3)
                        tileDecorations[quadrant][tile] = 8;
                    objectDirections[quadrant][tile] = 0;
                }
            }
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.D(" + plane + ',' + sectionX + ',' + sectionY + ',' + quadrant + ',' + check + ')');
        }
    }

    /**
     * ORs bits into tile (x,y) with no range check; callers test the neighbour index before
     * calling.
     */
    private final void orFlags(int y, int check, int x, int bits) {
        try {
            collisionFlags[x][y] = Surface.bitOr(collisionFlags[x][y], bits);
            if(check >= 0)
                return;
            orFlagsCalls++;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.GA(" + y + ',' + check + ',' + x + ',' + bits + ')');
        }
    }

    /**
     * Reverses setWallFlags for a blocking wall on a tile in 0..94: it clears the same edge or
     * diagonal bit here and the facing bit on the neighbour, then re-shades the tile's corners.
     * Non-blocking wall ids change nothing.
     */
    final void clearWallFlags(int direction, int check, int x, int y, int wallId) {
        try {
            clearWallFlagsCalls++;
            if(check != -10942)
                loadRegion((byte) 17, 59, -56, 8);
            if(x < 0 || y < 0 || x >= 95 || y >= 95)
                return;
            if(WallDefinitions.blocking[wallId] != 1)
                return;
            if(direction == 0) {
                // The masks 65534, 65533, 65519 and 65503 are 0xffff with bit 1, 2, 16 or 32
                // removed.
                collisionFlags[x][y] = BitMask.bitAnd(collisionFlags[x][y], 65534);
                if(y > 0)
                    clearFlags(x, check ^ 0xffff2abd, y - 1, 4);
            } else
            if(direction == 1) {
                collisionFlags[x][y] = BitMask.bitAnd(collisionFlags[x][y], 65533);
                if(x > 0)
                    clearFlags(x - 1, 65535, y, 8);
            } else
            if(direction == 2) {
                collisionFlags[x][y] = BitMask.bitAnd(collisionFlags[x][y], 65519);
            } else
            if(direction == 3) {
                collisionFlags[x][y] = BitMask.bitAnd(collisionFlags[x][y], 65503);
            }
            updateTileAmbience(x, 1, 1, true, y);
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.T(" + direction + ',' + check + ',' + x + ',' + y + ',' + wallId + ')');
        }
    }

    /**
     * Returns the decorationColours entry for the tile's decoration, or fallback when the tile has
     * none.
     */
    private final int getDecorationColour(int fallback, int plane, int x, int check, int y) {
        try {
            getDecorationColourCalls++;
            int decoration = getTileDecoration(false, y, plane, x);
            if(decoration == 0)
                return fallback;
            if(check != 3)
                pathDirections = null;
            return BitMask.decorationColours[decoration - 1];
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.IA(" + fallback + ',' + plane + ',' + x + ',' + check + ',' + y + ')');
        }
    }

    /**
     * ANDs the tile with base - bits; with base 65535 and bits 8 the mask is 65527, which clears
     * bit 8 and keeps the other low 16 bits.
     */
    private final void clearFlags(int x, int base, int y, int bits) {
        try {
            clearFlagsCalls++;
            collisionFlags[x][y] = BitMask.bitAnd(collisionFlags[x][y], base - bits);
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.L(" + x + ',' + base + ',' + y + ',' + bits + ')');
        }
    }

    /**
     * Reverses setObjectFlags for a type 1 or 2 object at (x,y) in 0..94: it walks the same
     * rotated footprint and clears bit 64 for type 1, or for type 2 the edge bit chosen by
     * direction plus the neighbour's facing bit. Corners over the footprint are then re-shaded.
     */
    final void removeObjectFlags(int x, int objectId, int y, byte check) {
        try {
            removeObjectFlagsCalls++;
            if(x < 0 || y < 0 || x >= 95 || y >= 95)
                return;
            // Objects of other types change no flags.
            if(FlagTable.objectTypes[objectId] == 1 || FlagTable.objectTypes[objectId] == 2) {
                int direction = getObjectDirection(5340, y, x);
                int width;
                int depth;
                // Directions other than 0 and 4 swap the footprint: an object 2 wide and 1 high at
                // direction 2 covers 1 by 2 tiles.
                if(direction != 0 && direction != 4) {
                    width = LargePool.objectHeights[objectId];
                    depth = RecordLookup.objectWidths[objectId];
                } else {
                    width = RecordLookup.objectWidths[objectId];
                    depth = LargePool.objectHeights[objectId];
                }
                // Footprint tiles run from (x,y) toward larger x and y with no range check on the
                // far tiles, so the footprint must fit inside the 96 by 96 grid.
                for(int tileX = x; tileX < x + width; tileX++) {
                    for(int tileY = y; tileY < y + depth; tileY++) {
                        if(FlagTable.objectTypes[objectId] == 1) {
                            collisionFlags[tileX][tileY] = BitMask.bitAnd(collisionFlags[tileX][tileY], 65471);
                        } else
                        if(direction == 0) {
                            collisionFlags[tileX][tileY] = BitMask.bitAnd(collisionFlags[tileX][tileY], 65533);
                            if(tileX > 0)
                                clearFlags(tileX - 1, check + 65489, tileY, 8);
                        } else
                        if(direction == 2) {
                            collisionFlags[tileX][tileY] = BitMask.bitAnd(collisionFlags[tileX][tileY], 65531);
                            if(tileY < 95)
                                clearFlags(tileX, 65535, tileY + 1, 1);
                        } else
                        if(direction == 4) {
                            collisionFlags[tileX][tileY] = BitMask.bitAnd(collisionFlags[tileX][tileY], 65527);
                            if(tileX < 95)
                                clearFlags(tileX + 1, 65535, tileY, 2);
                        } else
                        if(direction == 6) {
                            collisionFlags[tileX][tileY] = BitMask.bitAnd(collisionFlags[tileX][tileY], 65534);
                            if(tileY > 0)
                                clearFlags(tileX, 65535, tileY - 1, 4);
                        }
                    }
                }
                updateTileAmbience(x, depth, width, true, y);
            }
            if(check == 46)
                return;
            buildRegionMesh(-102, 2, true, (byte) -21, 85);
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.JA(" + x + ',' + objectId + ',' + y + ',' + check + ')');
        }
    }

    /**
     * Returns -1 for an undecorated tile, 1 when negatedType equals the bitwise NOT of its
     * decoration type, else 0. ~2 is -3, so the -3 passed by buildRegionMesh sorts tiles into
     * undecorated, type 2 and other decorated.
     */
    private final int classifyTile(int plane, int x, int negatedType, int y) {
        try {
            classifyTileCalls++;
            int decoration = getTileDecoration(false, y, plane, x);
            if(decoration == 0)
                return -1;
            if(negatedType == ~ItemList.decorationTypes[decoration - 1])
                return 1;
            return 0;
        }
        catch(RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.K(" + plane + ',' + x + ',' + negatedType + ',' + y + ')');
        }
    }

    /**
     * Returns the tile's decoration as 0..255, 0 meaning none or outside 0..95. The plane argument
     * does not choose data: the value comes from whichever plane loadMapData filled last.
     */
    private final int getTileDecoration(boolean check, int y, int plane, int x) {
        try {
            getTileDecorationCalls++;
            if(x >= 0 && x < 96 && y >= 0 && y < 96) {
                int quadrant = 0;
                if(check)
                    return -112;
                if(x >= 48 && y < 48) {
                    x -= 48;
                    quadrant = 1;
                } else
                if(x < 48 && y >= 48) {
                    quadrant = 2;
                    y -= 48;
                } else
                if(x >= 48 && y >= 48) {
                    x -= 48;
                    y -= 48;
                    quadrant = 3;
                }
                return tileDecorations[quadrant][x * 48 + y] & 0xff;
            }
            return 0;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.H(" + check + ',' + y + ',' + plane + ',' + x + ')');
        }
    }

    /**
     * Makes a connector by loading a class by name through reflection, falling back to
     * FallbackConnector on any Throwable, which also covers a class that is missing or is not a
     * SocketConnector. Port and host are then set on whichever object resulted.
     */
    static final SocketConnector newLoader(int port, int check, String host) {
        try {
            newLoaderCalls++;
            SocketConnector connector;
            try {
                // the optional implementation is used when it is available
                connector = (SocketConnector) Class.forName("pb").newInstance();
            } catch(Throwable throwable) {
                connector = new FallbackConnector();
            }
            connector.port = port;
            connector.host = host;
            if(check <= 4)
                scratchBuffer = null;
            return connector;
        }
        catch(RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.FA(" + port + ',' + check + ',' + (host != null ? "{...}" : "null") + ')');
        }
    }

    private final void markBlockedTiles(int check) {
        try {
            // (check-81)/40 is 0 for check 42..120, which throws ArithmeticException; callers pass
            // -116 and 121.
            int remainder = 106 % ((check - 81) / 40);
            // Rewrites decoration 250 on every tile: usually to 2, but to 9 on column 47 when the
            // tile at x+1 is neither 250 nor 2, and otherwise to 9 on row 47 when the tile at y+1
            // is neither. Column and row 47 border the next section, so 9 appears only along that
            // seam.
            for(int x = 0; x < 96; x++) {
                for(int y = 0; y < 96; y++) {
                    // The neighbour tests look across the seam into other sections, so this must
                    // run after all four loadMapData calls.
                    if(getTileDecoration(false, y, 0, x) == 250) {
                        if(x == 47 && getTileDecoration(false, y, 0, 1 + x) != 250 && getTileDecoration(false, y, 0, 1 + x) != 2)
                            setTileDecoration(x, 9, 96, y);
                        else
                        if(y != 47 || getTileDecoration(false, y + 1, 0, x) == 250 || getTileDecoration(false, y + 1, 0, x) == 2)
                            setTileDecoration(x, 2, 96, y);
                        else
                            setTileDecoration(x, 9, 96, y);
                    }
                }
            }
            markBlockedTilesCalls++;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.HA(" + check + ')');
        }
    }

    /**
     * Returns the tile's doubled terrain colour or 0 outside the region; the quadrant argument
     * only selects the slot for tiles with x and y below 48, and buildRegionMesh passes 0.
     */
    private final int getTerrainColour(int y, int quadrant, int x) {
        try {
            getTerrainColourCalls++;
            if(x >= 0 && x < 96 && y >= 0 && y < 96) {
                int part = quadrant;
                if(x >= 48 && y < 48) {
                    part = 1;
                    x -= 48;
                } else
                if(x < 48 && y >= 48) {
                    part = 2;
                    y -= 48;
                } else
                if(x >= 48 && y >= 48) {
                    y -= 48;
                    x -= 48;
                    part = 3;
                }
                return terrainColours[part][y + 48 * x] & 0xff;
            }
            return 0;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.LA(" + y + ',' + quadrant + ',' + x + ')');
        }
    }

    /**
     * Lifts both end corners of a wall by its height, adding 80000 as a marker so a corner shared
     * by several walls is lifted once. A corner at 120 under a wall of height 192 becomes 80312,
     * which the roof pass reads as 312. Only check 1 does anything.
     */
    private final void adjustHeight(int check, int y1, int y2, int x2, int wallId, int x1) {
        try {
            if(check != 1)
                return;
            adjustHeightCalls++;
            int wallHeight = CacheStore.wallHeights[wallId];
            // A corner already at or above 80000 keeps its first lift, so where walls of different
            // heights meet, the first wall visited decides.
            if(heights[x1][y1] < 80000)
                heights[x1][y1] += 80000 + wallHeight;
            if(heights[x2][y2] >= 80000)
                return;
            heights[x2][y2] += wallHeight + 80000;
        }
        catch(RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.S(" + check + ',' + y1 + ',' + y2 + ',' + x2 + ',' + wallId + ',' + x1 + ')');
        }
    }

    /**
     * Returns the vertical wall byte of tile (x,y) as 0..255 (wall id + 1, 0 for none), or 0
     * outside 0..95. That wall runs along the tile's low-x edge from corner (x,y) to (x,y+1).
     */
    private final int getVerticalWall(int x, int check, int y) {
        try {
            getVerticalWallCalls++;
            if(check >= 0)
                getVerticalWall(-38, 100, -84);
            if(x >= 0 && x < 96 && y >= 0 && y < 96) {
                int quadrant = 0;
                if(x >= 48 && y < 48) {
                    x -= 48;
                    quadrant = 1;
                } else
                if(x < 48 && y >= 48) {
                    y -= 48;
                    quadrant = 2;
                } else
                if(x >= 48 && y >= 48) {
                    quadrant = 3;
                    y -= 48;
                    x -= 48;
                }
                return verticalWalls[quadrant][48 * x + y] & 0xff;
            }
            return 0;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.BA(" + x + ',' + check + ',' + y + ')');
        }
    }

    /**
     * Sets the ambience of corner (x,y) in every ground piece that holds it. Corner 24 lies on the
     * edge of pieces 1 and 2, so both copies change; corner 0 gives (0 - 1) / 12 = 0 because
     * division truncates toward zero, so only one piece. A corner on both a piece row and a piece
     * column edge touches four pieces.
     */
    private final void shadeCorner(byte check, int ambience, int x, int y) {
        try {
            shadeCornerCalls++;
            // Pieces are 12 tiles each way, so x / 12 gives the piece column 0..7 for corners up
            // to 95.
            int pieceX = x / 12;
            int pieceY = y / 12;
            int previousPieceX = (x - 1) / 12;
            if(check >= -52)
                return;
            int previousPieceY = (y - 1) / 12;
            setAmbienceAt(128, x, ambience, y, pieceY, pieceX);
            if(pieceX != previousPieceX)
                setAmbienceAt(128, x, ambience, y, pieceY, previousPieceX);
            if(previousPieceY != pieceY)
                setAmbienceAt(128, x, ambience, y, previousPieceY, pieceX);
            if(pieceX == previousPieceX || previousPieceY == pieceY)
                return;
            setAmbienceAt(128, x, ambience, y, previousPieceY, previousPieceX);
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.M(" + check + ',' + ambience + ',' + x + ',' + y + ')');
        }
    }

    /**
     * Returns the corner's terrain height times 3, read as an unsigned byte; archive bytes are
     * already doubled, so a decoded 67 is stored as 134 and read as 402. Corners outside 0..95
     * give 0.
     */
    private final int getElevation(int x, int check, int y) {
        try {
            getElevationCalls++;
            if(x >= 0 && x < 96 && y >= 0 && y < 96) {
                int quadrant = 0;
                if(x >= 48 && y < 48) {
                    quadrant = 1;
                    x -= 48;
                } else
                if(x < 48 && y >= 48) {
                    y -= 48;
                    quadrant = 2;
                } else
                if(x >= 48 && y >= 48) {
                    quadrant = 3;
                    x -= 48;
                    y -= 48;
                }
                if(check != -129)
                    mapArchive = null;
                // The unsigned read means stored values 128..254 give 384..762 rather than
                // negative heights.
                return (0xff & terrainHeights[quadrant][y + 48 * x]) * 3;
            }
            return 0;
        }
        catch(RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.EA(" + x + ',' + check + ',' + y + ')');
        }
    }

    /**
     * Writes a decoration byte to tile (x,y) of the loaded plane; tiles outside 0..95 are ignored.
     */
    private final void setTileDecoration(int x, int value, int check, int y) {
        try {
            setTileDecorationCalls++;
            if(x < 0 || x >= 96 || y < 0 || y >= 96)
                return;
            if(check != 96)
                baseSpriteId = 24;
            int quadrant = 0;
            if(x >= 48 && y < 48) {
                quadrant = 1;
                x -= 48;
            } else
            if(x < 48 && y >= 48) {
                quadrant = 2;
                y -= 48;
            } else
            if(x >= 48 && y >= 48) {
                y -= 48;
                quadrant = 3;
                x -= 48;
            }
            tileDecorations[quadrant][y + x * 48] = (byte) value;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.N(" + x + ',' + value + ',' + check + ',' + y + ')');
        }
    }

    /**
     * Paints tile (x,y) as a 3 by 3 block of the overview at (3x, 3y), split along a diagonal:
     * shape 0 gives 6 pixels to firstColour and 3 to secondColour, shape 1 the reverse. Colours go
     * through renderer.getTextureColor and are halved per channel, so 0xff8040 becomes 0x7f4020;
     * both masks stop one channel's low bit spilling into the next.
     */
    private final void drawMapTile(int secondColour, int check, int shape, int y, int x, int firstColour) {
        try {
            drawMapTileCalls++;
            int scaledX = 3 * x;
            int scaledY = 3 * y;
            int firstRgb = renderer.getTextureColor(firstColour, -123);
            int secondRgb = renderer.getTextureColor(secondColour, -24);
            int firstShade = (0xfefefe & firstRgb) >> 1;
            if(check < 10)
                return;
            int secondShade = secondRgb >> 1 & 0x7f7f7f;
            if(shape == 0) {
                gfx.drawHorizontalLine(3, firstShade, scaledY, scaledX, 2);
                gfx.drawHorizontalLine(2, firstShade, 1 + scaledY, scaledX, 2);
                gfx.drawHorizontalLine(1, firstShade, 2 + scaledY, scaledX, 2);
                gfx.drawHorizontalLine(1, secondShade, 1 + scaledY, 2 + scaledX, 2);
                gfx.drawHorizontalLine(2, secondShade, 2 + scaledY, 1 + scaledX, 2);
                return;
            }
            if(shape != 1)
                return;
            gfx.drawHorizontalLine(3, secondShade, scaledY, scaledX, 2);
            gfx.drawHorizontalLine(2, secondShade, scaledY + 1, 1 + scaledX, 2);
            gfx.drawHorizontalLine(1, secondShade, scaledY + 2, 2 + scaledX, 2);
            gfx.drawHorizontalLine(1, firstShade, 1 + scaledY, scaledX, 2);
            gfx.drawHorizontalLine(2, firstShade, scaledY + 2, scaledX, 2);
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.O(" + secondColour + ',' + check + ',' + shape + ',' + y + ',' + x + ',' + firstColour + ')');
        }
    }

    /**
     * Adds one upright quad from corner (x1,y1) to (x2,y2), with its bottom at heights and its top
     * raised by the wall height. Both ends' ground vertices are shaded 40 first, so groundModels
     * must already hold those pieces. Faces of wall type 5 are tagged 30000+wallId, others 0.
     */
    private final void addWall(Model mesh, int y2, int wallId, int x2, boolean check, int y1, int x1) {
        try {
            addWallCalls++;
            shadeCorner((byte) -101, 40, x1, y1);
            shadeCorner((byte) -90, 40, x2, y2);
            // Wall height, front texture and back texture all come from tables indexed by wallId.
            int wallHeight = CacheStore.wallHeights[wallId];
            int frontTexture = Painter.wallFrontTextures[wallId];
            int backTexture = TextureTable.wallBackTextures[wallId];
            int startX = 128 * x1;
            int startY = y1 * 128;
            if(!check)
                diagonalWalls = null;
            int endX = x2 * 128;
            int endY = 128 * y2;
            // Each end gets a bottom vertex at its corner height and a top vertex wallHeight
            // further along the same negated axis, and the quad joins them bottom, top, top,
            // bottom.
            int vertex1 = mesh.findOrAddVertex(startY, -heights[x1][y1], (byte) -121, startX);
            int vertex2 = mesh.findOrAddVertex(startY, -wallHeight - heights[x1][y1], (byte) -115, startX);
            int vertex3 = mesh.findOrAddVertex(endY, -wallHeight - heights[x2][y2], (byte) -107, endX);
            int vertex4 = mesh.findOrAddVertex(endY, -heights[x2][y2], (byte) -92, endX);
            int face = mesh.addFace(4, (byte) 112, new int[] {
                vertex1, vertex2, vertex3, vertex4
            }, backTexture, frontTexture);
            if(PoolUtil.wallTypes[wallId] == 5) {
                mesh.faceTag[face] = wallId + 30000;
                return;
            }
            mesh.faceTag[face] = 0;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.U(" + (mesh != null ? "{...}" : "null") + ',' + y2 + ',' + wallId + ',' + x2 + ',' + check + ',' + y1 + ',' + x1 + ')');
        }
    }

    /**
     * Builds the meshes of one plane for the region around tile regionX, regionY. It loads the
     * four surrounding sections and rewrites decoration 250; with reset it also redraws the
     * overview, rebuilds collisionFlags and makes the ground pieces and heights. It then makes the
     * wall pieces, lifts heights under walls and roofs, and makes the roof pieces. The tile arrays
     * are left holding this plane's data.
     */
    private final void buildRegionMesh(int plane, int regionY, boolean reset, byte check, int regionX) {
        try {
            buildRegionMeshCalls++;
            // Rounds to the nearest section edge: regionX 100 gives 124 / 48 = 2, so sections 1
            // and 2 fill the left and right halves.
            int sectionX = (24 + regionX) / 48;
            int sectionY = (regionY + 24) / 48;
            // Slots 0..3 take (sectionX-1, sectionY-1), (sectionX, sectionY-1), (sectionX-1,
            // sectionY) and (sectionX, sectionY), matching the x ≥ 48 and y ≥ 48 split used by
            // every lookup.
            loadMapData(plane, sectionX - 1, sectionY - 1, 0, -68);
            loadMapData(plane, sectionX, sectionY - 1, 1, -122);
            loadMapData(plane, sectionX - 1, sectionY, 2, -66);
            loadMapData(plane, sectionX, sectionY, 3, -91);
            markBlockedTiles(-116);
            if(tempModel == null)
                tempModel = new Model(18688, 18688, true, true, false, false, true);
            if(reset) {
                gfx.clear((byte) -99);
                // Clearing here drops bits added earlier by the set methods; only walls and
                // decorations from the map data are put back below.
                for(int x = 0; x < 96; x++) {
                    for(int y = 0; y < 96; y++)
                        collisionFlags[x][y] = 0;
                }

                Model model = tempModel;
                model.clear(21361);
                // One vertex per corner, x outer and y inner on a freshly cleared model, so corner
                // (x,y) gets index x*96 + y; the face code below builds indexes with that formula
                // instead of looking vertices up.
                for(int x = 0; x < 96; x++) {
                    for(int y = 0; y < 96; y++) {
                        // A corner touching any tile whose decoration type is 4 is flattened to 0;
                        // the edge loop below adds quads at real terrain height for those tiles
                        // and their neighbours.
                        int elevation = -getElevation(x, -129, y);
                        if(getTileDecoration(false, y, plane, x) > 0 && ItemList.decorationTypes[getTileDecoration(false, y, plane, x) - 1] == 4)
                            elevation = 0;
                        if(getTileDecoration(false, y, plane, x - 1) > 0 && ItemList.decorationTypes[getTileDecoration(false, y, plane, x - 1) - 1] == 4)
                            elevation = 0;
                        if(getTileDecoration(false, y - 1, plane, x) > 0 && ItemList.decorationTypes[getTileDecoration(false, y - 1, plane, x) - 1] == 4)
                            elevation = 0;
                        if(getTileDecoration(false, y - 1, plane, x - 1) > 0 && ItemList.decorationTypes[getTileDecoration(false, y - 1, plane, x - 1) - 1] == 4)
                            elevation = 0;
                        int vertex = model.findOrAddVertex(y * 128, elevation, (byte) -126, x * 128);
                        // (int)(10 * Math.random()) - 5 gives each corner a random ambience from
                        // -5 to 4.
                        model.setVertexAmbience((int) (10.0 * Math.random()) - 5, vertex, -33);
                    }
                }

                // Faces run over tiles 0..94 since each tile uses corners x+1 and y+1.
                for(int x = 0; x < 95; x++) {
                    for(int y = 0; y < 95; y++) {
                        // Terrain colour picks the palette entry for the undecorated look; planes
                        // 1 and 2 use 12345678 instead, and no face is added in that colour, so
                        // their undecorated tiles get no ground face.
                        int colourIndex = getTerrainColour(y, 0, x);
                        int firstColour = palette[colourIndex];
                        int secondColour = firstColour;
                        int baseColour = firstColour;
                        int shape = 0;
                        if(plane == 1 || plane == 2) {
                            baseColour = 12345678;
                            secondColour = 12345678;
                            firstColour = 12345678;
                        }
                        if(getTileDecoration(false, y, plane, x) > 0) {
                            int decoration = getTileDecoration(false, y, plane, x);
                            int decorationType = ItemList.decorationTypes[decoration - 1];
                            // typeMatch and the neighbour tests below compare classifyTile
                            // results, so two tiles count as alike when both are undecorated, both
                            // type 2, or both some other decoration.
                            int typeMatch = classifyTile(plane, x, -3, y);
                            // A decorated tile starts with both halves in its decoration colour;
                            // the blending below may give one half baseColour.
                            firstColour = secondColour = BitMask.decorationColours[decoration - 1];
                            // Type 4 decorations use colour 1, except decoration 12 which uses 31.
                            if(decorationType == 4) {
                                secondColour = 1;
                                firstColour = 1;
                                if(decoration == 12) {
                                    firstColour = 31;
                                    secondColour = 31;
                                }
                            }
                            // Decorations other than type 5 blend with their neighbours: type 2
                            // only when a diagonal wall (value 1..23999) is on the tile, others
                            // always. The half facing unlike neighbours takes baseColour: no match
                            // west or south gives shape 0 with the first half plain, no match east
                            // or north gives shape 0 with the second half plain, and the mixed
                            // cases use shape 1.
                            if(decorationType != 5) {
                                if(decorationType != 2 || (getDiagonalWall(x, 0, y) > 0 && getDiagonalWall(x, 0, y) < 24000)) {
                                    if(typeMatch != classifyTile(plane, x - 1, -3, y) && typeMatch != classifyTile(plane, x, -3, y - 1)) {
                                        shape = 0;
                                        firstColour = baseColour;
                                    } else
                                    if(typeMatch == classifyTile(plane, x + 1, -3, y) || typeMatch == classifyTile(plane, x, -3, y + 1)) {
                                        if(classifyTile(plane, x + 1, -3, y) == typeMatch || typeMatch == classifyTile(plane, x, -3, y - 1)) {
                                            if(classifyTile(plane, x - 1, -3, y) != typeMatch && typeMatch != classifyTile(plane, x, -3, y + 1)) {
                                                shape = 1;
                                                firstColour = baseColour;
                                            }
                                        } else {
                                            secondColour = baseColour;
                                            shape = 1;
                                        }
                                    } else {
                                        secondColour = baseColour;
                                        shape = 0;
                                    }
                                }
                            } else
                            if(getDiagonalWall(x, 0, y) > 0 && getDiagonalWall(x, 0, y) < 24000) {
                                // Type 5 tiles are shaped only under a diagonal wall. Each half
                                // takes the colour of the decorated neighbours on its side;
                                // getDecorationColour falls back to baseColour for undecorated ones.
                                if(getDecorationColour(baseColour, plane, x - 1, 3, y) != 12345678 && getDecorationColour(baseColour, plane, x, 3, y - 1) != 12345678) {
                                    shape = 0;
                                    firstColour = getDecorationColour(baseColour, plane, x - 1, 3, y);
                                } else
                                if(getDecorationColour(baseColour, plane, x + 1, 3, y) != 12345678 && getDecorationColour(baseColour, plane, x, 3, y + 1) != 12345678) {
                                    shape = 0;
                                    secondColour = getDecorationColour(baseColour, plane, x + 1, 3, y);
                                } else
                                if(getDecorationColour(baseColour, plane, x + 1, 3, y) == 12345678 || getDecorationColour(baseColour, plane, x, 3, y - 1) == 12345678) {
                                    if(getDecorationColour(baseColour, plane, x - 1, 3, y) != 12345678 && getDecorationColour(baseColour, plane, x, 3, y + 1) != 12345678) {
                                        shape = 1;
                                        firstColour = getDecorationColour(baseColour, plane, x - 1, 3, y);
                                    }
                                } else {
                                    shape = 1;
                                    secondColour = getDecorationColour(baseColour, plane, x + 1, 3, y);
                                }
                            }
                            // Decorations flagged in Face.decorationBlocking block the whole tile
                            // with bit 64; type 2 adds bit 128, which findPath does not test.
                            if(Face.decorationBlocking[decoration - 1] != 0)
                                collisionFlags[x][y] = Surface.bitOr(collisionFlags[x][y], 64);
                            if(ItemList.decorationTypes[decoration - 1] == 2)
                                collisionFlags[x][y] = Surface.bitOr(collisionFlags[x][y], 128);
                        }
                        drawMapTile(secondColour, 83, shape, y, x, firstColour);
                        // Sums the rise along y on the x+1 and x edges; when it is 0 and both
                        // halves share a colour one quad replaces two triangles. Opposite rises
                        // such as +6 and -6 cancel, and such a tile is still drawn as a quad.
                        int slope = getElevation(1 + x, -129, 1 + y) - getElevation(1 + x, -129, y) + (getElevation(x, -129, y + 1) - getElevation(x, -129, y));
                        if(firstColour == secondColour && slope == 0) {
                            if(firstColour != 12345678) {
                                int vertices[] = new int[4];
                                // Quad corners in order (x+1,y), (x,y), (x,y+1), (x+1,y+1), using
                                // index x*96 + y for corner (x,y), +96 for the next x and +1 for
                                // the next y.
                                vertices[0] = 96 + y + x * 96;
                                vertices[2] = 96 * x + (y + 1);
                                vertices[1] = y + 96 * x;
                                vertices[3] = 96 + y + 96 * x + 1;
                                int face = model.addFace(4, (byte) 123, vertices, firstColour, 12345678);
                                faceTileX[face] = x;
                                faceTileY[face] = y;
                                // Every ground face is tagged 200000 plus its own index and has
                                // its tile recorded, so the face index alone leads back to the
                                // tile.
                                model.faceTag[face] = 200000 + face;
                            }
                        } else {
                            int vertices[] = new int[3];
                            int secondVertices[] = new int[3];
                            // Shape 0 cuts along (x+1,y)–(x,y+1): the first triangle holds corner
                            // (x,y), the second corner (x+1,y+1). Shape 1 cuts along
                            // (x,y)–(x+1,y+1): the first triangle holds (x,y+1), the second
                            // (x+1,y).
                            if(shape == 0) {
                                if(firstColour != 12345678) {
                                    vertices[2] = y + x * 96 + 1;
                                    vertices[0] = x * 96 + (y + 96);
                                    vertices[1] = y + x * 96;
                                    int face = model.addFace(3, (byte) -92, vertices, firstColour, 12345678);
                                    faceTileX[face] = x;
                                    faceTileY[face] = y;
                                    model.faceTag[face] = 200000 + face;
                                }
                                if(secondColour != 12345678) {
                                    secondVertices[0] = 1 + (96 * x + y);
                                    secondVertices[1] = 1 + (96 * x + (y + 96));
                                    secondVertices[2] = y + x * 96 + 96;
                                    int face = model.addFace(3, (byte) -118, secondVertices, secondColour, 12345678);
                                    faceTileX[face] = x;
                                    faceTileY[face] = y;
                                    model.faceTag[face] = face + 200000;
                                }
                            } else {
                                if(firstColour != 12345678) {
                                    vertices[1] = 96 + x * 96 + y + 1;
                                    vertices[0] = 96 * x + (y + 1);
                                    vertices[2] = y + x * 96;
                                    int face = model.addFace(3, (byte) -25, vertices, firstColour, 12345678);
                                    faceTileX[face] = x;
                                    faceTileY[face] = y;
                                    model.faceTag[face] = face + 200000;
                                }
                                if(secondColour != 12345678) {
                                    secondVertices[0] = y + 96 * x + 96;
                                    secondVertices[2] = x * 96 + (y + 97);
                                    secondVertices[1] = y + 96 * x;
                                    int face = model.addFace(3, (byte) 124, secondVertices, secondColour, 12345678);
                                    faceTileX[face] = x;
                                    faceTileY[face] = y;
                                    model.faceTag[face] = face + 200000;
                                }
                            }
                        }
                    }
                }

                // raised edges next to decorations of type 4
                for(int x = 1; x < 95; x++) {
                    for(int y = 1; y < 95; y++) {
                        // A type 4 tile gets a quad at the terrain heights of its corners, not the
                        // flattened 0 used for the ground vertices, so it sits at terrain level
                        // while the ground around it was pulled to 0.
                        if(getTileDecoration(false, y, plane, x) > 0 && ItemList.decorationTypes[getTileDecoration(false, y, plane, x) - 1] == 4) {
                            int colour = BitMask.decorationColours[getTileDecoration(false, y, plane, x) - 1];
                            // Vertex Y is the negated elevation, matching the ground vertices.
                            int vertex1 = model.findOrAddVertex(y * 128, -getElevation(x, -129, y), (byte) -120, x * 128);
                            int vertex2 = model.findOrAddVertex(y * 128, -getElevation(1 + x, -129, y), (byte) -90, (x + 1) * 128);
                            int vertex3 = model.findOrAddVertex((y + 1) * 128, -getElevation(x + 1, -129, 1 + y), (byte) -120, 128 * (x + 1));
                            int vertex4 = model.findOrAddVertex(128 + 128 * y, -getElevation(x, -129, 1 + y), (byte) -88, 128 * x);
                            int face = model.addFace(4, (byte) -41, new int[] {
                                vertex1, vertex2, vertex3, vertex4
                            }, 12345678, colour);
                            faceTileX[face] = x;
                            faceTileY[face] = y;
                            model.faceTag[face] = face + 200000;
                            // The overview tile takes the decoration colour on both halves.
                            drawMapTile(colour, 19, 0, y, x, colour);
                        } else
                        if(getTileDecoration(false, y, plane, x) == 0 || ItemList.decorationTypes[getTileDecoration(false, y, plane, x) - 1] != 3) {
                            if(getTileDecoration(false, 1 + y, plane, x) > 0 && ItemList.decorationTypes[getTileDecoration(false, y + 1, plane, x) - 1] == 4) {
                                int colour = BitMask.decorationColours[getTileDecoration(false, 1 + y, plane, x) - 1];
                                int vertex1 = model.findOrAddVertex(128 * y, -getElevation(x, -129, y), (byte) -71, 128 * x);
                                int vertex2 = model.findOrAddVertex(128 * y, -getElevation(1 + x, -129, y), (byte) -85, 128 * x + 128);
                                int vertex3 = model.findOrAddVertex(128 * (1 + y), -getElevation(1 + x, -129, 1 + y), (byte) -108, 128 + 128 * x);
                                int vertex4 = model.findOrAddVertex(128 + y * 128, -getElevation(x, -129, y + 1), (byte) -116, 128 * x);
                                int face = model.addFace(4, (byte) 111, new int[] {
                                    vertex1, vertex2, vertex3, vertex4
                                }, 12345678, colour);
                                faceTileX[face] = x;
                                faceTileY[face] = y;
                                model.faceTag[face] = face + 200000;
                                drawMapTile(colour, 61, 0, y, x, colour);
                            }
                            if(getTileDecoration(false, y - 1, plane, x) > 0 && ItemList.decorationTypes[getTileDecoration(false, y - 1, plane, x) - 1] == 4) {
                                int colour = BitMask.decorationColours[getTileDecoration(false, y - 1, plane, x) - 1];
                                int vertex1 = model.findOrAddVertex(128 * y, -getElevation(x, -129, y), (byte) -108, 128 * x);
                                int vertex2 = model.findOrAddVertex(y * 128, -getElevation(x + 1, -129, y), (byte) -119, 128 + x * 128);
                                int vertex3 = model.findOrAddVertex(128 + y * 128, -getElevation(1 + x, -129, 1 + y), (byte) -99, 128 + x * 128);
                                int vertex4 = model.findOrAddVertex((1 + y) * 128, -getElevation(x, -129, 1 + y), (byte) -78, 128 * x);
                                int face = model.addFace(4, (byte) 118, new int[] {
                                    vertex1, vertex2, vertex3, vertex4
                                }, 12345678, colour);
                                faceTileX[face] = x;
                                faceTileY[face] = y;
                                model.faceTag[face] = face + 200000;
                                drawMapTile(colour, 15, 0, y, x, colour);
                            }
                            if(getTileDecoration(false, y, plane, x + 1) > 0 && ItemList.decorationTypes[getTileDecoration(false, y, plane, x + 1) - 1] == 4) {
                                int colour = BitMask.decorationColours[getTileDecoration(false, y, plane, x + 1) - 1];
                                int vertex1 = model.findOrAddVertex(128 * y, -getElevation(x, -129, y), (byte) -111, x * 128);
                                int vertex2 = model.findOrAddVertex(y * 128, -getElevation(x + 1, -129, y), (byte) -101, 128 * x + 128);
                                int vertex3 = model.findOrAddVertex(128 + y * 128, -getElevation(1 + x, -129, y + 1), (byte) -105, (x + 1) * 128);
                                int vertex4 = model.findOrAddVertex(128 + y * 128, -getElevation(x, -129, 1 + y), (byte) -108, 128 * x);
                                int face = model.addFace(4, (byte) -70, new int[] {
                                    vertex1, vertex2, vertex3, vertex4
                                }, 12345678, colour);
                                faceTileX[face] = x;
                                faceTileY[face] = y;
                                model.faceTag[face] = 200000 + face;
                                drawMapTile(colour, 100, 0, y, x, colour);
                            }
                            if(getTileDecoration(false, y, plane, x - 1) > 0 && ItemList.decorationTypes[getTileDecoration(false, y, plane, x - 1) - 1] == 4) {
                                int colour = BitMask.decorationColours[getTileDecoration(false, y, plane, x - 1) - 1];
                                int vertex1 = model.findOrAddVertex(y * 128, -getElevation(x, -129, y), (byte) -118, 128 * x);
                                int vertex2 = model.findOrAddVertex(128 * y, -getElevation(x + 1, -129, y), (byte) -88, (1 + x) * 128);
                                int vertex3 = model.findOrAddVertex(128 * (1 + y), -getElevation(x + 1, -129, y + 1), (byte) -126, 128 * (x + 1));
                                int vertex4 = model.findOrAddVertex(128 + 128 * y, -getElevation(x, -129, y + 1), (byte) -96, 128 * x);
                                int face = model.addFace(4, (byte) -67, new int[] {
                                    vertex1, vertex2, vertex3, vertex4
                                }, 12345678, colour);
                                faceTileX[face] = x;
                                faceTileY[face] = y;
                                model.faceTag[face] = 200000 + face;
                                drawMapTile(colour, 80, 0, y, x, colour);
                            }
                        }
                    }
                }

                model.setLighting(-10, true, 48, -50, 40, -50, 4032);
                // Split into 64 pieces of 1536 = 12 tiles × 128 per side, an 8 × 8 grid indexed
                // pieceY*8+pieceX as in setAmbienceAt.
                groundModels = tempModel.split(0, 233, 1536, 64, 1536, 8, false, (byte) -125, 0);
                // Each piece goes to the renderer; clearRegionModels later empties these slots.
                for(int index = 0; index < 64; index++)
                    renderer.addModel((byte) -96, groundModels[index]);

                // Wall and roof heights come from the terrain, not from the flattened ground
                // vertices.
                for(int x = 0; x < 96; x++) {
                    for(int y = 0; y < 96; y++)
                        heights[x][y] = getElevation(x, -129, y);
                }

            }
            // The ground pieces are already split off, so tempModel is cleared for the wall pass.
            tempModel.clear(21361);
            // Walls are drawn on the overview in 6316128, that is 0x606060.
            int wallColour = 6316128;
            for(int x = 0; x < 95; x++) {
                for(int y = 0; y < 95; y++) {
                    int horizontalWall = getHorizontalWall(y, (byte) -72, x);
                    // Walls whose type is non-zero are left out unless showAllWalls. A
                    // horizontal wall runs (x,y)–(x+1,y) and sets bit 1 here and 4 on (x,y-1). A
                    // vertical wall runs (x,y)–(x,y+1) and sets 2 here and 8 on (x-1,y). The first
                    // diagonal kind sets 32 and the second 16.
                    if(horizontalWall > 0 && (PoolUtil.wallTypes[horizontalWall - 1] == 0 || showAllWalls)) {
                        // This wall runs from corner (x,y) to (x+1,y).
                        addWall(tempModel, y, horizontalWall - 1, 1 + x, true, y, x);
                        // Collision bits and overview marks are written only in the reset pass;
                        // planes built with reset false get wall and roof meshes alone.
                        if(reset && WallDefinitions.blocking[horizontalWall - 1] != 0) {
                            collisionFlags[x][y] = Surface.bitOr(collisionFlags[x][y], 1);
                            if(y > 0)
                                orFlags(y - 1, -9, x, 4);
                        }
                        // The overview line covers 3 pixels along row 3y starting at column 3x.
                        if(reset)
                            gfx.drawHorizontalLine(3, wallColour, 3 * y, 3 * x, 2);
                    }
                    int verticalWall = getVerticalWall(x, -25, y);
                    if(verticalWall > 0 && (PoolUtil.wallTypes[verticalWall - 1] == 0 || showAllWalls)) {
                        // This wall runs from corner (x,y) to (x,y+1).
                        addWall(tempModel, y + 1, verticalWall - 1, x, true, y, x);
                        if(reset && WallDefinitions.blocking[verticalWall - 1] != 0) {
                            collisionFlags[x][y] = Surface.bitOr(collisionFlags[x][y], 2);
                            if(x > 0)
                                orFlags(y, -126, x - 1, 8);
                        }
                        if(reset)
                            gfx.drawVerticalLine(3 * y, x * 3, -70, 3, wallColour);
                    }
                    int diagonal = getDiagonalWall(x, 0, y);
                    // First-kind diagonals run (x,y) to (x+1,y+1) and set bit 32; the overview
                    // gets three pixels down the matching diagonal of the 3 by 3 block.
                    if(diagonal > 0 && diagonal < 12000 && (PoolUtil.wallTypes[diagonal - 1] == 0 || showAllWalls)) {
                        addWall(tempModel, 1 + y, diagonal - 1, x + 1, true, y, x);
                        if(reset && WallDefinitions.blocking[diagonal - 1] != 0)
                            collisionFlags[x][y] = Surface.bitOr(collisionFlags[x][y], 32);
                        if(reset) {
                            gfx.setPixel(wallColour, x * 3, y * 3, -101);
                            gfx.setPixel(wallColour, x * 3 + 1, 1 + y * 3, -99);
                            gfx.setPixel(wallColour, 2 + 3 * x, y * 3 + 2, -102);
                        }
                    }
                    // Second-kind values store id + 12001, so the id is diagonal - 12001; the wall
                    // runs (x+1,y) to (x,y+1) and sets bit 16.
                    if(diagonal > 12000 && diagonal < 24000 && (PoolUtil.wallTypes[diagonal - 12001] == 0 || showAllWalls)) {
                        addWall(tempModel, 1 + y, diagonal - 12001, x, true, y, x + 1);
                        if(reset && WallDefinitions.blocking[diagonal - 12001] != 0)
                            collisionFlags[x][y] = Surface.bitOr(collisionFlags[x][y], 16);
                        if(reset) {
                            gfx.setPixel(wallColour, 2 + 3 * x, 3 * y, -103);
                            gfx.setPixel(wallColour, 1 + 3 * x, 1 + y * 3, -119);
                            gfx.setPixel(wallColour, x * 3, y * 3 + 2, -110);
                        }
                    }
                }
            }

            if(check > -46)
                return;
            if(reset)
                gfx.captureSprite(0, -26, 285, 285, baseSpriteId - 1, 0);
            tempModel.setLighting(-10, false, 24, -50, 60, -50, 4032);
            // Walls split on the same 1536-unit, 8 by 8 grid as the ground, so piece i covers the
            // same 12 by 12 tiles in both.
            wallModels[plane] = tempModel.split(0, 338, 1536, 64, 1536, 8, true, (byte) -127, 0);
            for(int index = 0; index < 64; index++)
                renderer.addModel((byte) -98, wallModels[plane][index]);

            // walls lift the corners of the roof that rests on them
            for(int x = 0; x < 95; x++) {
                for(int y = 0; y < 95; y++) {
                    int horizontalWall = getHorizontalWall(y, (byte) -88, x);
                    // Wall ends are lifted as the walls were placed above: horizontal to (x+1,y),
                    // vertical to (x,y+1), first diagonal to (x+1,y+1), second from (x+1,y) to
                    // (x,y+1).
                    if(horizontalWall > 0)
                        adjustHeight(1, y, y, 1 + x, horizontalWall - 1, x);
                    int verticalWall = getVerticalWall(x, -122, y);
                    if(verticalWall > 0)
                        adjustHeight(1, y, y + 1, x, verticalWall - 1, x);
                    int diagonal = getDiagonalWall(x, 0, y);
                    if(diagonal > 0 && diagonal < 12000)
                        adjustHeight(1, y, y + 1, 1 + x, diagonal - 1, x);
                    if(diagonal > 12000 && diagonal < 24000)
                        adjustHeight(1, y, 1 + y, x, diagonal - 12001, x + 1);
                }
            }

            // Levels each roof tile to its highest corner: values above 80000 lose the marker,
            // then all four corners take the largest value. Corners 80312, 120, 80312 and 150
            // become 312 each. Tiles share corners and run x outer, y inner, so a later tile sees
            // corners already set by earlier ones.
            for(int x = 1; x < 95; x++) {
                for(int y = 1; y < 95; y++) {
                    // Roof tiles are scanned over 1..94 so corners x+1 and y+1 stay inside
                    // heights.
                    if(getRoofType(y, x, (byte) 67) > 0) {
                        int x1 = x;
                        int y1 = y;
                        int x2 = x + 1;
                        int y2 = y;
                        int x3 = 1 + x;
                        int y3 = y + 1;
                        int x4 = x;
                        int y4 = y + 1;
                        int highest = 0;
                        int height1 = heights[x1][y1];
                        int height2 = heights[x2][y2];
                        int height3 = heights[x3][y3];
                        if(height1 > 80000)
                            height1 -= 80000;
                        int height4 = heights[x4][y4];
                        if(height3 > 80000)
                            height3 -= 80000;
                        if(height2 > 80000)
                            height2 -= 80000;
                        if(height4 > 80000)
                            height4 -= 80000;
                        if(highest < height1)
                            highest = height1;
                        if(highest < height2)
                            highest = height2;
                        if(height3 > highest)
                            highest = height3;
                        if(highest < height4)
                            highest = height4;
                        if(highest >= 80000)
                            highest -= 80000;
                        if(height1 < 80000)
                            heights[x1][y1] = highest;
                        else
                            heights[x1][y1] -= 80000;
                        if(height2 < 80000)
                            heights[x2][y2] = highest;
                        else
                            heights[x2][y2] -= 80000;
                        if(height3 >= 80000)
                            heights[x3][y3] -= 80000;
                        else
                            heights[x3][y3] = highest;
                        if(height4 >= 80000)
                            heights[x4][y4] -= 80000;
                        else
                            heights[x4][y4] = highest;
                    }
                }
            }

            // Roof faces go into the cleared tempModel, starting from the levelled corner heights.
            tempModel.clear(21361);
            for(int x = 1; x < 95; x++) {
                for(int y = 1; y < 95; y++) {
                    int roof = getRoofType(y, x, (byte) 67);
                    if(roof > 0) {
                        int x1 = x;
                        int y1 = y;
                        int x2 = 1 + x;
                        int y2 = y;
                        int x3 = x + 1;
                        int y3 = y + 1;
                        int x4 = x;
                        int y4 = 1 + y;
                        // Corner world positions start on the tile grid at 128 units per tile and
                        // move outward below where the roof ends; corner 1 is (x,y), 2 is (x+1,y),
                        // 3 is (x+1,y+1) and 4 is (x,y+1).
                        int cornerX1 = x * 128;
                        int cornerY1 = 128 * y;
                        int cornerX2 = 128 + cornerX1;
                        int cornerY3 = cornerY1 + 128;
                        int cornerX4 = cornerX1;
                        int cornerY2 = cornerY1;
                        int cornerX3 = cornerX2;
                        int cornerY4 = cornerY3;
                        int height1 = heights[x1][y1];
                        int height2 = heights[x2][y2];
                        int height3 = heights[x3][y3];
                        int height4 = heights[x4][y4];
                        // Roof height comes from the table entry roof - 1.
                        int roofHeight = Palette.roofHeights[roof - 1];
                        // A corner whose four surrounding tiles all have roofs is an inner corner
                        // and rises by the roof height; the 80000 marker keeps a corner shared by
                        // several tiles from rising twice. A level 312 corner under roof height 64
                        // is stored as 80376 and used as 376.
                        if(isSurrounded((byte) -20, y1, x1) && height1 < 80000) {
                            height1 += roofHeight + 80000;
                            heights[x1][y1] = height1;
                        }
                        if(isSurrounded((byte) -20, y2, x2) && height2 < 80000) {
                            height2 += roofHeight + 80000;
                            heights[x2][y2] = height2;
                        }
                        if(isSurrounded((byte) -20, y3, x3) && height3 < 80000) {
                            height3 += 80000 + roofHeight;
                            heights[x3][y3] = height3;
                        }
                        // The locals drop the marker once a corner is settled, while the array
                        // keeps it for later tiles sharing the corner.
                        if(height1 >= 80000)
                            height1 -= 80000;
                        if(height3 >= 80000)
                            height3 -= 80000;
                        if(isSurrounded((byte) -20, y4, x4) && height4 < 80000) {
                            height4 += 80000 + roofHeight;
                            heights[x4][y4] = height4;
                        }
                        if(height2 >= 80000)
                            height2 -= 80000;
                        if(height4 >= 80000)
                            height4 -= 80000;
                        // corners at the edge of the roof overhang outwards
                        int overhang = 16;
                        // hasRoofAround tests the four tiles around a corner, so a corner moves 16
                        // units outward on an axis when the next corner that way touches no roof.
                        // A lone roof tile at (10,10) has corner (10,10) moved to (1264, 1264) and
                        // corner (11,11) to (1424, 1424).
                        if(!hasRoofAround(x1 - 1, y1, 0))
                            cornerX1 -= overhang;
                        if(!hasRoofAround(x1 + 1, y1, 0))
                            cornerX1 += overhang;
                        if(!hasRoofAround(x1, y1 - 1, 0))
                            cornerY1 -= overhang;
                        if(!hasRoofAround(x1, y1 + 1, 0))
                            cornerY1 += overhang;
                        if(!hasRoofAround(x2 - 1, y2, 0))
                            cornerX2 -= overhang;
                        if(!hasRoofAround(x2 + 1, y2, 0))
                            cornerX2 += overhang;
                        if(!hasRoofAround(x2, y2 - 1, 0))
                            cornerY2 -= overhang;
                        if(!hasRoofAround(x2, y2 + 1, 0))
                            cornerY2 += overhang;
                        if(!hasRoofAround(x3 - 1, y3, 0))
                            cornerX3 -= overhang;
                        if(!hasRoofAround(x3 + 1, y3, 0))
                            cornerX3 += overhang;
                        if(!hasRoofAround(x3, y3 - 1, 0))
                            cornerY3 -= overhang;
                        if(!hasRoofAround(x3, y3 + 1, 0))
                            cornerY3 += overhang;
                        if(!hasRoofAround(x4 - 1, y4, 0))
                            cornerX4 -= overhang;
                        if(!hasRoofAround(x4 + 1, y4, 0))
                            cornerX4 += overhang;
                        if(!hasRoofAround(x4, y4 - 1, 0))
                            cornerY4 -= overhang;
                        if(!hasRoofAround(x4, y4 + 1, 0))
                            cornerY4 += overhang;
                        // Vertex heights are negated, as in the ground and wall passes.
                        int top2 = -height2;
                        // Texture comes from the table entry roof - 1.
                        int texture = ErrorWrapper.roofTextures[roof - 1];
                        int top4 = -height4;
                        int top1 = -height1;
                        int top3 = -height3;
                        // A second-kind diagonal cuts the roof tile to the triangle away from the
                        // unroofed side: with no roof at (x-1,y-1) only corners 3, 4 and 2 are
                        // kept, with none at (x+1,y+1) only corners 1, 2 and 4.
                        if(getDiagonalWall(x, 0, y) > 12000 && getDiagonalWall(x, 0, y) < 24000 && getRoofType(y - 1, x - 1, (byte) 67) == 0) {
                            int vertices[] = new int[3];
                            vertices[0] = tempModel.findOrAddVertex(cornerY3, top3, (byte) -128, cornerX3);
                            vertices[1] = tempModel.findOrAddVertex(cornerY4, top4, (byte) -80, cornerX4);
                            vertices[2] = tempModel.findOrAddVertex(cornerY2, top2, (byte) -74, cornerX2);
                            tempModel.addFace(3, (byte) -81, vertices, 12345678, texture);
                        } else
                        if(getDiagonalWall(x, 0, y) > 12000 && getDiagonalWall(x, 0, y) < 24000 && getRoofType(1 + y, 1 + x, (byte) 67) == 0) {
                            int vertices[] = new int[3];
                            vertices[0] = tempModel.findOrAddVertex(cornerY1, top1, (byte) -103, cornerX1);
                            vertices[1] = tempModel.findOrAddVertex(cornerY2, top2, (byte) -116, cornerX2);
                            vertices[2] = tempModel.findOrAddVertex(cornerY4, top4, (byte) -88, cornerX4);
                            tempModel.addFace(3, (byte) 123, vertices, 12345678, texture);
                        } else
                        if(getDiagonalWall(x, 0, y) <= 0 || getDiagonalWall(x, 0, y) >= 12000 || getRoofType(y - 1, x + 1, (byte) 67) != 0) {
                            if(getDiagonalWall(x, 0, y) <= 0 || getDiagonalWall(x, 0, y) >= 12000 || getRoofType(1 + y, x - 1, (byte) 67) != 0) {
                                // A tile sloping only along y (top1 = top2 and top3 = top4) or
                                // only along x (top4 = top1 and top2 = top3) becomes one quad; any
                                // other shape is split into two triangles.
                                if(top1 != top2 || top3 != top4) {
                                    if(top4 != top1 || top2 != top3) {
                                        // The cut defaults to the 2–4 diagonal; a roofed tile at
                                        // (x-1,y-1) or (x+1,y+1) moves it to the 1–3 diagonal,
                                        // which points toward those neighbours.
                                        boolean splitOneWay = true;
                                        if(getRoofType(y - 1, x - 1, (byte) 67) > 0)
                                            splitOneWay = false;
                                        if(getRoofType(1 + y, x + 1, (byte) 67) > 0)
                                            splitOneWay = false;
                                        if(splitOneWay) {
                                            // Default split: triangles of corners 1, 2, 4 and 3,
                                            // 4, 2.
                                            int vertices[] = new int[3];
                                            vertices[0] = tempModel.findOrAddVertex(cornerY1, top1, (byte) -127, cornerX1);
                                            vertices[1] = tempModel.findOrAddVertex(cornerY2, top2, (byte) -85, cornerX2);
                                            vertices[2] = tempModel.findOrAddVertex(cornerY4, top4, (byte) -94, cornerX4);
                                            tempModel.addFace(3, (byte) -20, vertices, 12345678, texture);
                                            int secondVertices[] = new int[3];
                                            secondVertices[0] = tempModel.findOrAddVertex(cornerY3, top3, (byte) -76, cornerX3);
                                            secondVertices[1] = tempModel.findOrAddVertex(cornerY4, top4, (byte) -94, cornerX4);
                                            secondVertices[2] = tempModel.findOrAddVertex(cornerY2, top2, (byte) -80, cornerX2);
                                            tempModel.addFace(3, (byte) 124, secondVertices, 12345678, texture);
                                        } else {
                                            // Other split: triangles of corners 2, 3, 1 and 4, 1,
                                            // 3.
                                            int vertices[] = new int[3];
                                            vertices[0] = tempModel.findOrAddVertex(cornerY2, top2, (byte) -69, cornerX2);
                                            vertices[1] = tempModel.findOrAddVertex(cornerY3, top3, (byte) -94, cornerX3);
                                            vertices[2] = tempModel.findOrAddVertex(cornerY1, top1, (byte) -107, cornerX1);
                                            tempModel.addFace(3, (byte) 110, vertices, 12345678, texture);
                                            int secondVertices[] = new int[3];
                                            secondVertices[0] = tempModel.findOrAddVertex(cornerY4, top4, (byte) -68, cornerX4);
                                            secondVertices[1] = tempModel.findOrAddVertex(cornerY1, top1, (byte) -127, cornerX1);
                                            secondVertices[2] = tempModel.findOrAddVertex(cornerY3, top3, (byte) -74, cornerX3);
                                            tempModel.addFace(3, (byte) -16, secondVertices, 12345678, texture);
                                        }
                                    } else {
                                        int vertices[] = new int[4];
                                        vertices[0] = tempModel.findOrAddVertex(cornerY4, top4, (byte) -125, cornerX4);
                                        vertices[1] = tempModel.findOrAddVertex(cornerY1, top1, (byte) -101, cornerX1);
                                        vertices[2] = tempModel.findOrAddVertex(cornerY2, top2, (byte) -93, cornerX2);
                                        vertices[3] = tempModel.findOrAddVertex(cornerY3, top3, (byte) -105, cornerX3);
                                        tempModel.addFace(4, (byte) 113, vertices, 12345678, texture);
                                    }
                                } else {
                                    int vertices[] = new int[4];
                                    vertices[0] = tempModel.findOrAddVertex(cornerY1, top1, (byte) -92, cornerX1);
                                    vertices[1] = tempModel.findOrAddVertex(cornerY2, top2, (byte) -111, cornerX2);
                                    vertices[2] = tempModel.findOrAddVertex(cornerY3, top3, (byte) -121, cornerX3);
                                    vertices[3] = tempModel.findOrAddVertex(cornerY4, top4, (byte) -101, cornerX4);
                                    tempModel.addFace(4, (byte) -105, vertices, 12345678, texture);
                                }
                            } else {
                                int vertices[] = new int[3];
                                vertices[0] = tempModel.findOrAddVertex(cornerY2, top2, (byte) -92, cornerX2);
                                vertices[1] = tempModel.findOrAddVertex(cornerY3, top3, (byte) -72, cornerX3);
                                vertices[2] = tempModel.findOrAddVertex(cornerY1, top1, (byte) -76, cornerX1);
                                tempModel.addFace(3, (byte) 102, vertices, 12345678, texture);
                            }
                        } else {
                            int vertices[] = new int[3];
                            vertices[0] = tempModel.findOrAddVertex(cornerY4, top4, (byte) -122, cornerX4);
                            vertices[1] = tempModel.findOrAddVertex(cornerY1, top1, (byte) -80, cornerX1);
                            vertices[2] = tempModel.findOrAddVertex(cornerY3, top3, (byte) -108, cornerX3);
                            tempModel.addFace(3, (byte) 111, vertices, 12345678, texture);
                        }
                    }
                }
            }

            // Roofs use the same 8 by 8 split as the ground and walls.
            tempModel.setLighting(-10, true, 50, -50, 50, -50, 4032);
            roofModels[plane] = tempModel.split(0, 169, 1536, 64, 1536, 8, true, (byte) -121, 0);
            for(int index = 0; index < 64; index++)
                renderer.addModel((byte) -119, roofModels[plane][index]);

            // A null first roof piece aborts with a RuntimeException that the catch wraps with the
            // call's arguments.
            if(roofModels[plane][0] == null)
                throw new RuntimeException("null roof!");
            // Removes the 80000 markers left from the roof pass, so later builds and calls see
            // plain heights; the levelled roof heights stay.
            for(int x = 0; x < 96; x++) {
                for(int y = 0; y < 96; y++)
                    if(heights[x][y] >= 80000)
                        heights[x][y] -= 80000;
            }

        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.Q(" + plane + ',' + regionY + ',' + reset + ',' + check + ',' + regionX + ')');
        }
    }

    /**
     * Returns the tile's collision bits, or 0 outside 0..95.
     */
    private final int getFlags(int x, int y, int check) {
        try {
            getFlagsCalls++;
            if(x >= 0 && y >= 0 && x < 96 && y < 96) {
                if(check > -56)
                    shadeCorner((byte) 109, -99, -75, 126);
                return collisionFlags[x][y];
            }
            return 0;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.DA(" + x + ',' + y + ',' + check + ')');
        }
    }

    /**
     * Re-shades corners x..x+width and y..y+depth inclusive, one more than the tiles each way.
     * Nothing happens unless x,y ≥ 1 and x+width, y+depth < 96. A corner gets 0 when none of its
     * four tiles has a bit facing it, else 35. The masks are 0x63 = 1|2|32|64 on (x,y), 0x59 =
     * 1|8|16|64 on (x-1,y), 0x56 = 2|4|16|64 on (x,y-1) and 0x6c = 4|8|32|64 on (x-1,y-1).
     */
    private final void updateTileAmbience(int x, int depth, int width, boolean check, int y) {
        try {
            updateTileAmbienceCalls++;
            if(x >= 1 && y >= 1 && width + x < 96 && y + depth < 96) {
                for(int tileX = x; tileX <= x + width; tileX++) {
                    for(int tileY = y; tileY <= y + depth; tileY++) {
                        if((0x63 & getFlags(tileX, tileY, -126)) == 0 && (0x59 & getFlags(tileX - 1, tileY, -66)) == 0 && (getFlags(tileX, tileY - 1, -124) & 0x56) == 0 && (getFlags(tileX - 1, tileY - 1, -66) & 0x6c) == 0)
                            shadeCorner((byte) -71, 0, tileX, tileY);
                        else
                            shadeCorner((byte) -56, 35, tileX, tileY);
                    }
                }
                if(!check)
                    hasRoofAround(57, -106, 52);
            }
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.J(" + x + ',' + depth + ',' + width + ',' + check + ',' + y + ')');
        }
    }

    /**
     * Places a mesh for each object stored in diagonalWalls on tiles 0..93: it marks the object's
     * collision bits, takes a copyShared instance of its model, moves it to the footprint centre
     * at the interpolated ground height, turns it by direction × 32 and hands it to the renderer.
     * Extra footprint tiles holding the same object are cleared so the object is placed once.
     */
    final void placeSceneObjects(Model models[], int check) {
        try {
            placeSceneObjectsCalls++;
            if(check > -110)
                orFlags(-48, 43, -25, 21);
            for(int x = 0; x < 94; x++) {
                for(int y = 0; y < 94; y++) {
                    // Values 48001..59999 are objects from the .loc data; 48000 itself, from loc
                    // byte 0, is skipped.
                    if(getDiagonalWall(x, 0, y) > 48000 && getDiagonalWall(x, 0, y) < 60000) {
                        int objectId = getDiagonalWall(x, 0, y) - 48001;
                        int direction = getObjectDirection(5340, y, x);
                        int depth;
                        int width;
                        // As in setObjectFlags, directions 0 and 4 keep width and depth and other
                        // directions swap them.
                        if(direction == 0 || direction == 4) {
                            depth = LargePool.objectHeights[objectId];
                            width = RecordLookup.objectWidths[objectId];
                        } else {
                            depth = RecordLookup.objectWidths[objectId];
                            width = LargePool.objectHeights[objectId];
                        }
                        // setObjectFlags with 99 returns right after the flags, leaving
                        // showAllWalls as it is.
                        setObjectFlags(y, x, (byte) 99, objectId);
                        // The mesh comes from the models entry that objectModelIndexes names for
                        // this object id.
                        Model model = models[IsaacCipher.objectModelIndexes[objectId]].copyShared(false, (byte) -12, false, true, false);
                        // The centre is the middle of the footprint in world units: x 10 with
                        // width 2 gives 128 × 22 / 2 = 1408, the edge between tiles 10 and 11.
                        int centreX = 128 * (x + x + width) / 2;
                        int centreY = 128 * (depth + (y + y)) / 2;
                        // getElevationAt takes y first; the result is negated like every vertex
                        // height here.
                        model.addTranslation(centreX, (byte) -82, -getElevationAt(centreY, centreX, false), centreY);
                        // Rotation is direction × 32, so direction 2 gives 64 and direction 6
                        // gives 192.
                        model.setRotation(0, 0, 32 * getObjectDirection(5340, y, x), (byte) 124);
                        renderer.addModel((byte) -116, model);
                        model.relight(-10, -50, 111, 48, -50, 48);
                        if(width > 1 || depth > 1) {
                            // only the first tile of a larger object keeps its entry
                            for(int tileX = x; tileX < x + width; tileX++) {
                                for(int tileY = y; tileY < y + depth; tileY++) {
                                    // The scan runs x outer and y inner, upward, and footprints
                                    // extend toward larger x and y, so these tiles are cleared
                                    // before the scan reaches them; they stay cleared until the
                                    // section is loaded again.
                                    if((tileX > x || tileY > y) && getDiagonalWall(tileX, 0, tileY) - 48001 == objectId) {
                                        int localX = tileX;
                                        int localY = tileY;
                                        int quadrant = 0;
                                        if(localX >= 48 && localY < 48) {
                                            localX -= 48;
                                            quadrant = 1;
                                        } else
                                        if(localX < 48 && localY >= 48) {
                                            localY -= 48;
                                            quadrant = 2;
                                        } else
                                        if(localX >= 48 && localY >= 48) {
                                            localY -= 48;
                                            localX -= 48;
                                            quadrant = 3;
                                        }
                                        // Writes diagonalWalls directly, with the same section
                                        // split as getDiagonalWall.
                                        diagonalWalls[quadrant][localY + 48 * localX] = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.P(" + (models != null ? "{...}" : "null") + ',' + check + ')');
        }
    }

    /**
     * True when any of the four tiles sharing corner (x,y), namely (x,y), (x-1,y), (x-1,y-1) and
     * (x,y-1), has a roof; threshold only loosens the test for tile (x,y) itself. Tiles outside
     * the region count as roofless.
     */
    private final boolean hasRoofAround(int x, int y, int threshold) {
        try {
            hasRoofAroundCalls++;
            if(getRoofType(y, x, (byte) 67) <= threshold && getRoofType(y, x - 1, (byte) 67) <= 0 && getRoofType(y - 1, x - 1, (byte) 67) <= 0 && getRoofType(y - 1, x, (byte) 67) <= 0)
                return false;
            return true;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.V(" + x + ',' + y + ',' + threshold + ')');
        }
    }

    /**
     * Returns the raw value stored in diagonalWalls, or 0 outside 0..95; as in getTerrainColour,
     * the quadrant argument only applies to tiles with x and y below 48.
     */
    private final int getDiagonalWall(int x, int quadrant, int y) {
        try {
            getDiagonalWallCalls++;
            if(x >= 0 && x < 96 && y >= 0 && y < 96) {
                int part = quadrant;
                if(x >= 48 && y < 48) {
                    part = 1;
                    x -= 48;
                } else
                if(x < 48 && y >= 48) {
                    part = 2;
                    y -= 48;
                } else
                if(x >= 48 && y >= 48) {
                    y -= 48;
                    part = 3;
                    x -= 48;
                }
                // No mask is applied, so object and second-kind values above 255 come back intact.
                return diagonalWalls[part][y + x * 48];
            }
            return 0;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.C(" + x + ',' + quadrant + ',' + y + ')');
        }
    }

    /**
     * Empties the piece slots from start to 63 for the ground and for every plane's walls and
     * roofs, after asking the renderer to drop its models when needsReset is set, and then
     * requests garbage collection.
     */
    private final void clearRegionModels(int start) {
        try {
            if(needsReset)
                renderer.clearModels(-3296);
            clearRegionModelsCalls++;
            // With start 0, as loadRegion passes, every slot of every plane is emptied.
            for(int index = start; index < 64; index++) {
                groundModels[index] = null;
                for(int plane = 0; plane < 4; plane++)
                    wallModels[plane][index] = null;

                for(int plane = 0; plane < 4; plane++)
                    roofModels[plane][index] = null;

            }

            System.gc();
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.R(" + start + ')');
        }
    }

    /**
     * Changes only the first vertex of piece pieceY*8+pieceX whose X is x*128 and Z is y*128;
     * with no match nothing changes. A null piece throws.
     */
    private final void setAmbienceAt(int check, int x, int ambience, int y, int pieceY, int pieceX) {
        try {
            setAmbienceAtCalls++;
            // pieceY and pieceX range 0..7; an index of 64 or more throws, and the catch wraps it.
            Model model = groundModels[pieceY * 8 + pieceX];
            for(int vertex = 0; vertex < model.vertexCount; vertex++) {
                if(model.vertexX[vertex] == x * 128 && 128 * y == model.vertexZ[vertex]) {
                    model.setVertexAmbience(ambience, vertex, -62);
                    return;
                }
            }

            if(check != 128)
                tileDecorations = null;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.F(" + check + ',' + x + ',' + ambience + ',' + y + ',' + pieceY + ',' + pieceX + ')');
        }
    }

    /**
     * Returns the horizontal wall byte as 0..255 (wall id + 1, 0 for none), or 0 outside 0..95;
     * that wall runs along the tile's low-y edge from (x,y) to (x+1,y).
     */
    private final int getHorizontalWall(int y, byte check, int x) {
        try {
            getHorizontalWallCalls++;
            if(x >= 0 && x < 96 && y >= 0 && y < 96) {
                if(check > -31)
                    verticalWalls = null;
                int quadrant = 0;
                if(x >= 48 && y < 48) {
                    quadrant = 1;
                    x -= 48;
                } else
                if(x < 48 && y >= 48) {
                    quadrant = 2;
                    y -= 48;
                } else
                if(x >= 48 && y >= 48) {
                    y -= 48;
                    x -= 48;
                    quadrant = 3;
                }
                return 0xff & horizontalWalls[quadrant][x * 48 + y];
            }
            return 0;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.AA(" + y + ',' + check + ',' + x + ')');
        }
    }

    /**
     * Interpolates the ground height at world point (x, y), 128 units per tile, from the tile's
     * corner elevations; tiles outside 0..94 give 0. The arguments come y first, then x.
     */
    final int getElevationAt(int y, int x, boolean check) {
        try {
            getElevationAtCalls++;
            // Shifting by 7 and masking with 0x7f split a world coordinate into tile and offset:
            // 1440 gives tile 11 and offset 32.
            int tileX = x >> 7;
            int tileY = y >> 7;
            int offsetX = 0x7f & x;
            int offsetY = y & 0x7f;
            // The upper bound 95 keeps corners tileX+1 and tileY+1 inside 0..95.
            if(tileX >= 0 && tileY >= 0 && tileX < 95 && tileY < 95) {
                int base;
                int slopeX;
                int slopeY;
                // each tile is split into two triangles along its diagonal
                if(offsetX <= 128 - offsetY) {
                    // On or below the line offsetX + offsetY = 128 the triangle holding corner
                    // (x,y) is used: with corners 0 at (x,y), 300 at (x+1,y) and 0 at (x,y+1),
                    // offsets 64 and 32 give 300 × 64 / 128 = 150.
                    base = getElevation(tileX, -129, tileY);
                    slopeX = getElevation(1 + tileX, -129, tileY) - base;
                    slopeY = getElevation(tileX, -129, tileY + 1) - base;
                } else {
                    // The other triangle is measured from corner (x+1,y+1), with both offsets
                    // mirrored so they count from that corner.
                    base = getElevation(tileX + 1, -129, 1 + tileY);
                    slopeX = getElevation(tileX, -129, 1 + tileY) - base;
                    slopeY = getElevation(tileX + 1, -129, tileY) - base;
                    offsetY = 128 - offsetY;
                    offsetX = 128 - offsetX;
                }
                if(check)
                    wallModels = null;
                // Each slope is scaled by its offset out of 128 and added to the base corner;
                // integer division truncates each term toward zero.
                return slopeX * offsetX / 128 + (base + slopeY * offsetY / 128);
            }
            return 0;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.CA(" + y + ',' + x + ',' + check + ')');
        }
    }

    /**
     * Breadth-first search over collisionFlags from (startX,startY) to any tile in the rectangle
     * minX..maxX by minY..maxY. pathX and pathY serve first as a ring queue and then as output: on
     * success they hold the turning points from the reached tile back toward the start, which is
     * included only when it is the reached tile, and the count is returned; with no route the
     * result is -1.
     */
    final int findPath(int startY, int maxY, int pathY[], int queueStart, int minX, int pathX[], int maxX, boolean reachAdjacent, int minY, int startX) {
        try {
            // Every call clears all 96 × 96 direction entries, so marks from an earlier search
            // cannot block tiles.
            for(int x = 0; x < 96; x++) {
                for(int y = 0; y < 96; y++)
                    pathDirections[x][y] = 0;
            }

            findPathCalls++;
            // The start is queued at index queueStart while reading begins at index 0, and both
            // indexes wrap at pathX.length.
            int tail = queueStart;
            int head = 0;
            int currentX = startX;
            int currentY = startY;
            // 99 marks the start as visited and is not a step code; the walk back stops on
            // reaching the start before reading it.
            pathDirections[startX][startY] = 99;
            pathX[tail] = startX;
            pathY[tail++] = startY;
            // The ring size is the length of pathX, so pathY must be at least as long.
            int length = pathX.length;
            boolean found = false;
            while(head != tail) {
                currentX = pathX[head];
                currentY = pathY[head];
                head = (head + 1) % length;
                // The search stops at the first dequeued tile inside the rectangle, which in
                // breadth-first order is one of the fewest steps away, diagonal steps counting as
                // one.
                if(currentX >= minX && currentX <= maxX && currentY >= minY && currentY <= maxY) {
                    found = true;
                    break;
                }
                // With reachAdjacent the search also stops beside the rectangle when the rectangle
                // tile has no wall on the edge it shares with the current tile: for the tile to
                // the west that is its bit 8, its high-x edge.
                if(reachAdjacent) {
                    if(currentX > 0 && currentX - 1 >= minX && currentX - 1 <= maxX && currentY >= minY && currentY <= maxY && (collisionFlags[currentX - 1][currentY] & 8) == 0) {
                        found = true;
                        break;
                    }
                    if(currentX < 95 && currentX + 1 >= minX && currentX + 1 <= maxX && currentY >= minY && currentY <= maxY && (2 & collisionFlags[currentX + 1][currentY]) == 0) {
                        found = true;
                        break;
                    }
                    if(currentY > 0 && currentX >= minX && currentX <= maxX && currentY - 1 >= minY && currentY - 1 <= maxY && (collisionFlags[currentX][currentY - 1] & 4) == 0) {
                        found = true;
                        break;
                    }
                    if(currentY < 95 && currentX >= minX && currentX <= maxX && currentY + 1 >= minY && currentY + 1 <= maxY && (collisionFlags[currentX][currentY + 1] & 1) == 0) {
                        found = true;
                        break;
                    }
                }
                // A step west needs the destination free of 0x78 = 8|16|32|64 (high-x wall, either
                // diagonal, solid tile). The stored code is the way back: 2 means +x.
                if(currentX > 0 && pathDirections[currentX - 1][currentY] == 0 && (collisionFlags[currentX - 1][currentY] & 0x78) == 0) {
                    pathX[tail] = currentX - 1;
                    pathY[tail] = currentY;
                    pathDirections[currentX - 1][currentY] = 2;
                    tail = (tail + 1) % length;
                }
                // A step east needs the destination free of 0x72 = 2|16|32|64, so no wall on its
                // low-x edge; code 8 steps back -x.
                if(currentX < 95 && pathDirections[currentX + 1][currentY] == 0 && (0x72 & collisionFlags[currentX + 1][currentY]) == 0) {
                    pathX[tail] = currentX + 1;
                    pathY[tail] = currentY;
                    pathDirections[currentX + 1][currentY] = 8;
                    tail = (tail + 1) % length;
                }
                // A step to y-1 needs the destination free of 0x74 = 4|16|32|64, so no wall on its
                // high-y edge; code 1 steps back +y.
                if(currentY > 0 && pathDirections[currentX][currentY - 1] == 0 && (0x74 & collisionFlags[currentX][currentY - 1]) == 0) {
                    pathX[tail] = currentX;
                    pathY[tail] = currentY - 1;
                    tail = (tail + 1) % length;
                    pathDirections[currentX][currentY - 1] = 1;
                }
                // A step to y+1 needs the destination free of 0x71 = 1|16|32|64, so no wall on its
                // low-y edge; code 4 steps back -y.
                if(currentY < 95 && pathDirections[currentX][currentY + 1] == 0 && (collisionFlags[currentX][currentY + 1] & 0x71) == 0) {
                    pathX[tail] = currentX;
                    pathY[tail] = currentY + 1;
                    pathDirections[currentX][currentY + 1] = 4;
                    tail = (tail + 1) % length;
                }
                // A diagonal step needs both orthogonal steps open and the diagonal tile clear of
                // walls on its two edges facing the current tile, for example 0x7c = 4|8|16|32|64
                // for (x-1,y-1). Its code combines two bits: 3 = 2|1 steps back +x and +y.
                if(currentX > 0 && currentY > 0 && (0x74 & collisionFlags[currentX][currentY - 1]) == 0 && (collisionFlags[currentX - 1][currentY] & 0x78) == 0 && (0x7c & collisionFlags[currentX - 1][currentY - 1]) == 0 && pathDirections[currentX - 1][currentY - 1] == 0) {
                    pathX[tail] = currentX - 1;
                    pathY[tail] = currentY - 1;
                    pathDirections[currentX - 1][currentY - 1] = 3;
                    tail = (tail + 1) % length;
                }
                if(currentX < 95 && currentY > 0 && (collisionFlags[currentX][currentY - 1] & 0x74) == 0 && (0x72 & collisionFlags[currentX + 1][currentY]) == 0 && (collisionFlags[currentX + 1][currentY - 1] & 0x76) == 0 && pathDirections[currentX + 1][currentY - 1] == 0) {
                    pathX[tail] = currentX + 1;
                    pathY[tail] = currentY - 1;
                    tail = (tail + 1) % length;
                    pathDirections[currentX + 1][currentY - 1] = 9;
                }
                if(currentX > 0 && currentY < 95 && (0x71 & collisionFlags[currentX][currentY + 1]) == 0 && (collisionFlags[currentX - 1][currentY] & 0x78) == 0 && (collisionFlags[currentX - 1][currentY + 1] & 0x79) == 0 && pathDirections[currentX - 1][currentY + 1] == 0) {
                    pathX[tail] = currentX - 1;
                    pathY[tail] = currentY + 1;
                    tail = (tail + 1) % length;
                    pathDirections[currentX - 1][currentY + 1] = 6;
                }
                if(currentX < 95 && currentY < 95 && (collisionFlags[currentX][currentY + 1] & 0x71) == 0 && (0x72 & collisionFlags[currentX + 1][currentY]) == 0 && (collisionFlags[currentX + 1][currentY + 1] & 0x73) == 0 && pathDirections[currentX + 1][currentY + 1] == 0) {
                    pathX[tail] = currentX + 1;
                    pathY[tail] = currentY + 1;
                    pathDirections[currentX + 1][currentY + 1] = 12;
                    tail = (tail + 1) % length;
                }
            }
            if(!found)
                return -1;
            // walk back to the start, keeping only the points where the direction changes
            int count = 0;
            // The reached tile is written first, even when the whole route is one straight line.
            pathX[count] = currentX;
            pathY[count++] = currentY;
            int lastDirection;
            int direction = lastDirection = pathDirections[currentX][currentY];
            while(currentX != startX || startY != currentY) {
                // A point is recorded where the stored direction changes. With (1,0) marked 8 from
                // start (0,0) and (1,1) marked 4 from (1,0), reaching (1,1) gives [(1,1), (1,0)]
                // and returns 2.
                if(lastDirection != direction) {
                    pathX[count] = currentX;
                    lastDirection = direction;
                    pathY[count++] = currentY;
                }
                // Bits 2 and 8 move x, bits 1 and 4 move y, so diagonal codes move both.
                if((2 & direction) != 0)
                    currentX++;
                else
                if((8 & direction) != 0)
                    currentX--;
                if((direction & 1) != 0)
                    currentY++;
                else
                if((direction & 4) != 0)
                    currentY--;
                direction = pathDirections[currentX][currentY];
            }
            return count;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.A(" + startY + ',' + maxY + ',' + (pathY != null ? "{...}" : "null") + ',' + queueStart + ',' + minX + ',' + (pathX != null ? "{...}" : "null") + ',' + maxX + ',' + reachAdjacent + ',' + minY + ',' + startX + ')');
        }
    }

    /**
     * Rebuilds the whole region for plane: drops all pieces, builds plane with reset, and for
     * plane 0 builds planes 1 and 2 without reset, adding only their walls and roofs. Those builds
     * leave the tile arrays on plane 2, so plane 0's sections are loaded again and decoration 250
     * rewritten, letting later flag, height and object calls see plane 0.
     */
    final void loadRegion(byte check, int x, int y, int plane) {
        try {
            // Clearing every slot first means pieces of planes not rebuilt below are also gone.
            clearRegionModels(0);
            loadRegionCalls++;
            // Section math matches buildRegionMesh: x 100 gives section 2.
            int sectionX = (x + 24) / 48;
            buildRegionMesh(plane, y, true, (byte) -112, x);
            int sectionY = (y + 24) / 48;
            if(plane == 0) {
                // Without reset the heights grid is not recomputed, so walls of planes 1 and 2
                // stand on the heights left by the plane 0 build, including its levelled roof
                // corners.
                buildRegionMesh(1, y, false, (byte) -75, x);
                buildRegionMesh(2, y, false, (byte) -50, x);
                loadMapData(plane, sectionX - 1, sectionY - 1, 0, -88);
                loadMapData(plane, sectionX, sectionY - 1, 1, -65);
                loadMapData(plane, sectionX - 1, sectionY, 2, check ^ 1);
                loadMapData(plane, sectionX, sectionY, 3, check ^ 0x62);
                markBlockedTiles(121);
            }
            if(check == -45)
                return;
            gfx = null;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.I(" + check + ',' + x + ',' + y + ',' + plane + ')');
        }
    }

    /**
     * Returns the roof byte as a signed value (roof id + 1, 0 for none), or 0 outside 0..95; only
     * check 67 reads the array, and every call in this class passes 67.
     */
    private final int getRoofType(int y, int x, byte check) {
        try {
            getRoofTypeCalls++;
            if(x >= 0 && x < 96 && y >= 0 && y < 96) {
                if(check != 67)
                    return -112;
                int quadrant = 0;
                if(x >= 48 && y < 48) {
                    quadrant = 1;
                    x -= 48;
                } else
                if(x < 48 && y >= 48) {
                    quadrant = 2;
                    y -= 48;
                } else
                if(x >= 48 && y >= 48) {
                    quadrant = 3;
                    y -= 48;
                    x -= 48;
                }
                return roofTypes[quadrant][y + 48 * x];
            }
            return 0;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.G(" + y + ',' + x + ',' + check + ')');
        }
    }

    /**
     * Marks collision bits for a type 1 or 2 object at (x,y) in 0..94, over a footprint whose
     * width and depth swap for directions other than 0 and 4. Type 1 blocks each tile with bit 64;
     * type 2 sets one edge per tile chosen by direction (0 low-x, 2 high-y, 4 high-x, 6 low-y)
     * plus the facing bit on the neighbour, and odd directions set nothing. Corners over the
     * footprint are then re-shaded.
     */
    final void setObjectFlags(int y, int x, byte check, int objectId) {
        try {
            setObjectFlagsCalls++;
            if(x < 0 || y < 0 || x >= 95 || y >= 95)
                return;
            // Objects of other types set no bits.
            if(FlagTable.objectTypes[objectId] == 1 || FlagTable.objectTypes[objectId] == 2) {
                int direction = getObjectDirection(5340, y, x);
                int width;
                int depth;
                if(direction == 0 || direction == 4) {
                    width = RecordLookup.objectWidths[objectId];
                    depth = LargePool.objectHeights[objectId];
                } else {
                    width = LargePool.objectHeights[objectId];
                    depth = RecordLookup.objectWidths[objectId];
                }
                for(int tileX = x; tileX < x + width; tileX++) {
                    for(int tileY = y; tileY < y + depth; tileY++) {
                        if(FlagTable.objectTypes[objectId] == 1) {
                            collisionFlags[tileX][tileY] = Surface.bitOr(collisionFlags[tileX][tileY], 64);
                        } else
                        if(direction == 0) {
                            collisionFlags[tileX][tileY] = Surface.bitOr(collisionFlags[tileX][tileY], 2);
                            if(tileX > 0)
                                orFlags(tileY, -16, tileX - 1, 8);
                        } else
                        if(direction == 2) {
                            collisionFlags[tileX][tileY] = Surface.bitOr(collisionFlags[tileX][tileY], 4);
                            if(tileY < 95)
                                orFlags(tileY + 1, check ^ 0xffffff8f, tileX, 1);
                        } else
                        if(direction == 4) {
                            collisionFlags[tileX][tileY] = Surface.bitOr(collisionFlags[tileX][tileY], 8);
                            if(tileX < 95)
                                orFlags(tileY, check - 209, tileX + 1, 2);
                        } else
                        if(direction == 6) {
                            collisionFlags[tileX][tileY] = Surface.bitOr(collisionFlags[tileX][tileY], 1);
                            if(tileY > 0)
                                orFlags(tileY - 1, check - 181, tileX, 4);
                        }
                    }
                }
                // updateTileAmbience covers corners x..x+width and y..y+depth, one beyond the
                // footprint's far edge.
                updateTileAmbience(x, depth, width, true, y);
            }
            if(check == 99)
                return;
            showAllWalls = false;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.E(" + y + ',' + x + ',' + check + ',' + objectId + ')');
        }
    }

    /**
     * True only when all four tiles around corner (x,y) have roofs; buildRegionMesh uses it to
     * find the inner roof corners it raises.
     */
    private final boolean isSurrounded(byte check, int y, int x) {
        try {
            isSurroundedCalls++;
            if(getRoofType(y, x, (byte) 67) > 0 && getRoofType(y, x - 1, (byte) 67) > 0 && getRoofType(y - 1, x - 1, (byte) 67) > 0 && getRoofType(y - 1, x, (byte) 67) > 0)
                return true;
            if(check != -20)
                return false;
            return false;
        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.B(" + check + ',' + y + ',' + x + ')');
        }
    }

    /**
     * Allocates the per-section tile arrays and 96 × 96 grids, keeps the renderer and overview
     * surface, and fills the 256-entry palette. No map data is loaded until loadRegion or
     * buildRegionMesh runs.
     */
    MapRegion(SceneRenderer renderer, Surface gfx) {
        diagonalWalls = new int[4][2304];
        objectDirections = new byte[4][2304];
        wallModels = new Model[4][64];
        groundModels = new Model[64];
        pathDirections = new int[96][96];
        tileDecorations = new byte[4][2304];
        terrainColours = new byte[4][2304];
        roofTypes = new byte[4][2304];
        heights = new int[96][96];
        terrainHeights = new byte[4][2304];
        ready = false;
        baseSpriteId = 750;
        palette = new int[256];
        roofModels = new Model[4][64];
        horizontalWalls = new byte[4][2304];
        verticalWalls = new byte[4][2304];
        needsReset = true;
        faceTileY = new int[18432];
        showAllWalls = false;
        faceTileX = new int[18432];
        collisionFlags = new int[96][96];
        try {
            this.gfx = gfx;
            this.renderer = renderer;
            // Four runs of 64 Palette.rgb colours fill indexes 0..63, 64..127, 128..191 and
            // 192..255, one run per range of decoded terrain colour.
            for(int i = 0; i < 64; i++)
                palette[i] = Palette.rgb(1, 255 - (int) (1.75 * i), 255 - 4 * i, 255 - i * 4);

            for(int i = 0; i < 64; i++)
                palette[64 + i] = Palette.rgb(1, 144, 0, i * 3);

            for(int i = 0; i < 64; i++)
                palette[128 + i] = Palette.rgb(1, 144 - (int) (i * 1.5), 0, 192 - (int) (1.5 * i));

            for(int i = 0; i < 64; i++)
                palette[192 + i] = Palette.rgb(1, (int) (1.5 * i) + 48, 0, 96 - (int) (1.5 * i));

        } catch (RuntimeException e) {
            throw ErrorWrapper.wrap(e, "da.<init>(" + (renderer != null ? "{...}" : "null") + ',' + (gfx != null ? "{...}" : "null") + ')');
        }
    }
}
