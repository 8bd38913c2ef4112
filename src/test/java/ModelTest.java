/*
 * Builds small models by hand, from bytes and from a text model file. It then checks vertex
 * merging, lighting, transforms, projection, splitting, copying, fill colours and the span
 * rasterizers. Projection reads the static clip limits, which openView widens and closeView zeroes
 * after each test. The triangle and project helpers fix the geometry and every projectVertices
 * argument except yaw and nearZ, so expected screen values can be worked out by hand.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelTest {
    /**
     * The value the assertions expect in faceFillBack and faceIntensity after loading and in
     * faceIntensity after per-vertex lighting. getTextureColor gives 0 for it.
     */
    static final int MAGIC = 12345678;

    @AfterEach
    void closeView() {
        ClipFar.limit = ClipNear.limit = ClipRight.limit = ClipBottom.limit = Resources.clipLeft = Utility.clipTop = 0;
    }

    static void openView() {
        ClipFar.limit = ClipRight.limit = ClipBottom.limit = 1 << 20;
        ClipNear.limit = Resources.clipLeft = Utility.clipTop = -(1 << 20);
    }

    // (0,0,0), (100,0,0), (0,0,100): a flat triangle
    static Model triangle(int dx, int dz) {
        // The vertex calls take z first and x last, so the corners are (dx,0,dz), (dx+100,0,dz)
        // and (dx,0,dz+100).
        Model m = new Model(3, 1);
        m.addFace(3, (byte) 112, new int[] {m.findOrAddVertex(dz, 0, (byte) -100, dx),
            m.findOrAddVertex(dz, 0, (byte) -100, dx + 100), m.findOrAddVertex(dz + 100, 0, (byte) -100, dx)}, 1, 2);
        return m;
    }

    static void project(Model m, int yaw, int nearZ) {
        m.projectVertices(9, yaw, 0, 0, 0, 0, nearZ, -4699, 0);
    }

    @Test
    void readsTheByteLayout() {
        // Counts and coordinates are 16-bit big-endian: 0,3 gives 3 vertices, -1,-2 gives x = -2
        // and 1,0 gives z = 256. The face's vertex indices 0, 1, 2 come last.
        byte[] data = {0, 3, 0, 1, -1, -2, 0, 100, 0, 0, /* y */ 0, 0, 0, 0, 0, 0, /* z */ 0, 0, 0, 0, 1, 0,
            3, 0x7f, -1, 0, 5, 1, 0, 1, 2};
        Model m = new Model(data, 0, false);
        assertEquals(3, m.vertexCount);
        assertEquals(1, m.faceCount);
        assertArrayEquals(new int[] {-2, 100, 0}, m.vertexX);
        assertEquals(256, m.vertexZ[2]);
        assertArrayEquals(new int[] {0, 1, 2}, m.faceVertices[0]);
        assertEquals(MAGIC, m.faceFillBack[0]);
        assertEquals(5, m.faceFillFront[0]);
        assertEquals(MAGIC, m.faceIntensity[0]);
    }

    static String base64(int value) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        // Adding 2^17 makes -131072 to 131071 non-negative. Three 6-bit Base64 digits are then
        // written, most significant first: 0 becomes 131072, written "gAA".
        int w = value + 131072;
        return "" + chars.charAt(w >> 12) + chars.charAt(w >> 6 & 63) + chars.charAt(w & 63);
    }

    @Test
    void readsANamedModelFile(@TempDir Path dir) throws Exception {
        // Vertices are x, y, z triples: (0,0,0), (100,0,0), (0,0,100) and a repeat of (100,0,0).
        // Loading merges the repeat, leaving three.
        int[] values = {4, 1, 0, 0, 0, 100, 0, 0, 0, 0, 100, 100, 0, 0, // vertices, the last a duplicate
            3, 123456, -5, 1, 10, 20, 1, 0, 1, 2, 7};                    // one face with origin {7}
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < values.length; i++)
            body.append(base64(values[i])).append(i == 1 ? "\r\n" : ""); // line breaks are skipped
        Path file = dir.resolve("box.ob");
        Files.writeString(file, base64(body.length()) + body);
        Model m = new Model(file.toString());
        assertEquals(3, m.vertexCount);
        assertEquals(1, m.faceCount);
        assertArrayEquals(new int[] {0, 100, 0}, Arrays.copyOf(m.vertexX, 3));
        assertEquals(100, m.vertexZ[2]);
        assertEquals(-5, m.faceFillFront[0]);
        assertEquals(MAGIC, m.faceFillBack[0]);
        assertEquals(MAGIC, m.faceIntensity[0]);

        Model missing = new Model(dir.resolve("none.ob").toString());
        assertEquals(0, missing.vertexCount + missing.faceCount);
    }

    @Test
    void findOrAddVertexReusesAndAddFaceStopsWhenFull() {
        Model m = new Model(2, 1);
        // Two vertices and one face fit. An equal vertex gets its old index back, and once the
        // model is full a new vertex or a second face gives -1.
        assertEquals(0, m.findOrAddVertex(3, 2, (byte) -100, 1));
        assertEquals(1, m.findOrAddVertex(3, 2, (byte) -100, 9));
        assertEquals(0, m.findOrAddVertex(3, 2, (byte) -100, 1));
        assertEquals(-1, m.findOrAddVertex(4, 2, (byte) -100, 1));
        assertEquals(0, m.addFace(2, (byte) 112, new int[] {0, 1}, 1, 2));
        assertEquals(-1, m.addFace(2, (byte) 112, new int[] {1, 0}, 1, 2));
        assertEquals(1, m.faceCount);
    }

    @Test
    void setLightingShadesFacesFromTheLight() {
        openView();
        Model m = triangle(0, 1000);
        // diffuse 8 gives 1024; light (-50,-50,-10) has length 71; the normal is (0,-256,0)
        m.setLighting(-50, false, 8, -10, 10, -50, 4032);
        project(m, 0, 1);
        // 1024 × 71 >> 8 is 284, so the expected intensity is 12800 / 284 = 45 in integer
        // division.
        assertEquals(256 * 50 / (1024 * 71 >> 8), m.faceIntensity[0]);
        assertEquals(256 - 40, m.lightAmbience);
        // With the flag set, vertex 2 gets the 45 and the face intensity reads MAGIC.
        m.setLighting(-50, true, 8, -10, 10, -50, 4032);
        assertEquals(MAGIC, m.faceIntensity[0]);
        assertEquals(256 * 50 / (1024 * 71 >> 8), m.vertexIntensity[2]);
    }

    @Test
    void translationAndRotationCallsMoveTheVertices() {
        Model m = triangle(0, 0);
        m.setRotation(0, 0, 64, (byte) 124); // yaw a quarter turn
        m.rotate(0, 1, 64, 0);             // and another
        m.setTranslation(200, 30, 50, 0);  // sets the translation
        m.addTranslation(1000, (byte) -82, 5, 0);
        Model baked = m.copyModel(19874);
        // Two quarter turns make a half turn, taking (100,0,0) to (-100,0,0) and (0,0,100) to
        // (0,0,-100). copyModel bakes in translations of 1200 on x and 30 on z, giving x 1100 and
        // z -70.
        assertArrayEquals(new int[] {1200, 1100, 1200}, Arrays.copyOf(baked.vertexX, 3));
        assertArrayEquals(new int[] {30, 30, -70}, Arrays.copyOf(baked.vertexZ, 3));
    }

    @Test
    void projectVerticesInsideTheViewOnly() {
        Model m = triangle(100, 1000);
        openView();
        // Projected x is (x << 9) / z. Vertex 1 at (200,0,1000) gives 102400 / 1000 = 102, and
        // vertex 2 at (100,0,1100) gives 46.
        project(m, 0, 1);
        assertTrue(m.visible);
        assertEquals((200 << 9) / 1000, m.projectedX[1]);
        assertEquals((100 << 9) / 1100, m.projectedX[2]);
        // yaw 768 is three quarters: x becomes -z and z becomes x
        project(m, 768, 1);
        assertArrayEquals(new int[] {-1000, 200}, new int[] {m.viewX[1], m.viewZ[1]});
        // -1000 << 9 over 200 gives -2560.
        assertEquals((-1000 << 9) / 200, m.projectedX[1]);
        // nearer than nearZ: the view coordinate is kept unprojected
        project(m, 0, 2000);
        assertEquals(200 << 9, m.projectedX[1]);
        ClipFar.limit = 999;
        project(m, 0, 1);
        assertFalse(m.visible);
    }

    @Test
    void splitSortsFacesIntoCells() {
        Model m = new Model(6, 2);
        Model a = triangle(0, 0), b = triangle(200, 200);
        for (Model t : new Model[] {a, b})
            m.addFace(3, (byte) 112, new int[] {m.findOrAddVertex(t.vertexZ[0], 0, (byte) -100, t.vertexX[0]),
                m.findOrAddVertex(t.vertexZ[1], 0, (byte) -100, t.vertexX[1]),
                m.findOrAddVertex(t.vertexZ[2], 0, (byte) -100, t.vertexX[2])}, 1, 2);
        Model[] cells = m.split(0, 233, 128, 4, 128, 2, false, (byte) -125, 0);
        // a lands in the first cell and b in the last, and the two between stay empty. A cell's
        // vertex array holds only its own three vertices.
        assertArrayEquals(new int[] {1, 0, 0, 1}, new int[] {cells[0].faceCount, cells[1].faceCount, cells[2].faceCount, cells[3].faceCount});
        assertArrayEquals(new int[] {200, 300, 200}, cells[3].vertexX);
    }

    @Test
    void copiesMergeVerticesAndKeepTheKey() {
        Model m = new Model(4, 1);
        // addVertex keeps duplicates, so vertex 3 repeats vertex 1 until copyModel merges them and
        // remaps the face to 0, 1, 2, 1.
        m.addVertex(0, 0, 0, (byte) -52);
        m.addVertex(0, 50, 0, (byte) -52);
        m.addVertex(50, 0, 0, (byte) -52);
        m.addVertex(0, 50, 0, (byte) -52);
        m.addFace(4, (byte) 112, new int[] {0, 1, 2, 3}, 1, 2);
        m.key = 5;
        m.marked = true;
        Model copy = m.copyModel(19874);
        assertEquals(3, copy.vertexCount);
        assertArrayEquals(new int[] {0, 1, 2, 1}, copy.faceVertices[0]);
        assertTrue(copy.marked);
        Model shared = m.copyShared(false, (byte) -12, false, false, false);
        assertEquals(5, copy.key);
        assertEquals(5, shared.key);
        assertFalse(shared.marked);
        shared.vertexX[1] = 7;
        assertEquals(50, m.vertexX[1]);
    }

    @Test
    void faceFillsGiveTheirColour() {
        SceneRenderer scene = new SceneRenderer();
        scene.textureColours = new int[] {0x123456, 0xabcdef};
        // A non-negative fill indexes textureColours. A Palette.rgb fill is negative and comes
        // back with the low three bits of each channel cleared, so 255, 128, 8 give 0xf8, 0x80,
        // 0x08.
        assertEquals(0xabcdef, scene.getTextureColor(1, 0));
        assertEquals(0xf88008, scene.getTextureColor(Palette.rgb(1, 255, 128, 8), 0));
        assertEquals(0, scene.getTextureColor(MAGIC, 0));
        assertTrue(Palette.rgb(1, 0, 0, 0) < 0);
    }

    /**
     * Texel i holds 2i, so the one-bit shade shift gives back i and each pixel shows which texel
     * it read.
     */
    static int[] texture(int size) {
        int[] t = new int[size];
        for (int i = 0; i < size; i++)
            t[i] = 2 * i;
        return t;
    }

    // 20 pixels (one unrolled run of 16 and a tail of 4) reading texels start, start+1, ...
    // shifted right once by the shade; blended spans add half of what the pixel held
    static void assertSpan(int[] pixels, int from, int start, boolean blend) {
        for (int i = 0; i < 20; i++)
            assertEquals(start + i + (blend ? i * 0x010101 : 0), pixels[from + i], "pixel " + i);
    }

    static int[] background(int length) {
        int[] pixels = new int[length];
        for (int i = 0; i < length; i++)
            pixels[i] = i * 0x020202;
        return pixels;
    }

    @Test
    void spanRasterizersWriteTheTexture() {
        int[] dst = new int[22];
        // row 2 (u 2), column 3 (v 3), one column more per pixel
        TextureRenderer.drawTexturedSpan(0, 0, 20, 0, 3, 0, -60, 1, 0, dst, texture(4096), 1 << 20, 2, 16, 1);
        // On a 64 × 64 texture, row 2, column 3 is texel 2 × 64 + 3 = 131. The span covers dst[1]
        // to dst[20] and leaves both ends at 0.
        assertSpan(dst, 1, 2 * 64 + 3, false);
        assertEquals(0, dst[0] | dst[21]);

        dst = background(20);
        // 128 × 128 texture: column 2, row 3
        ShadedRenderer.drawShadedSpan(texture(16384), 2, (byte) 9, 3, 16, 0, 0, 0, dst, 1 << 23, 0, 20, 0, 0, 1);
        assertSpan(dst, 0, 3 * 128 + 2, true);

        dst = background(20);
        SocketStream.blitScaled(16, dst, 0, texture(4096), 2, 0, 16, 0, 1, 1 << 20, 0, 0, 0, 20, 3);
        assertSpan(dst, 0, 3 * 64 + 2, true);

        Arrays.fill(dst, 7);
        int[] tex = texture(4096);
        // The zero texel is skipped, so dst[5] keeps 7. Setting it to the expected value
        // afterwards lets assertSpan check the rest.
        tex[3 * 64 + 2 + 5] = 0; // transparent
        Model.drawTextureSpan(0, 0, 0, tex, 0, 0, 0, (byte) 118, 16, 1, dst, 2, 20, 1 << 20, 3, 0);
        assertEquals(7, dst[5]);
        dst[5] = 3 * 64 + 2 + 5;
        assertSpan(dst, 0, 3 * 64 + 2, false);

        int[] table = new int[256];
        for (int i = 0; i < 256; i++)
            table[i] = i << 16;
        dst = background(28);
        // the colour is table[position >> 8], one step of 4 × stride every four pixels
        FileStore.transformBlocks(-28, 0x100, table, 0, 0x40, (byte) -38, 0, dst);
        for (int i = 0; i < 28; i++)
            assertEquals(table[1 + i / 4] + i * 0x010101, dst[i], "pixel " + i);

        // The three arguments are shifted left by 16, 8 and 0 and added: 1, 2, 3 give 66051.
        assertEquals(3 + (1 << 16) + (2 << 8), ShadedRenderer.combineIndex(1, 2, 3, -1));
    }
}
