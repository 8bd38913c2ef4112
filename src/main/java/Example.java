import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Shows the parts in use, doing the host's part and no more: a RenderHost in a window with a
 * font, a cache store, a region loaded from a blank .jm section, a path across it, and the map
 * image and a menu drawn on a Surface. Run it from a folder whose ../gamedata/maps may be written.
 */
final class Example {

    public static void main(String[] args) throws Exception {
        Frame frame = new Frame("Example");
        RenderHost host = new RenderHost();
        frame.add(host);
        frame.setSize(320, 240);
        frame.setVisible(true);
        int font = 1;
        System.out.println("font h12b loaded: " + SocketStream.loadFont(host, "h12b", 0, font));

        // A fresh temporary folder, so both cache files start empty on every run.
        File folder = Files.createTempDirectory("cache").toFile();
        CacheStore store = new CacheStore(1, new CacheFile(new File(folder, "main_file_cache.dat")),
                new CacheFile(new File(folder, "main_file_cache.idx")), 500000);
        // 1200 bytes of 7, written as entry 3 and then read back.
        byte[] entry = new byte[1200];
        Arrays.fill(entry, (byte) 7);
        store.write(entry.length, 0, entry, 3);
        System.out.println("cache entry 3 read back: " + store.readEntry(true, 3).length + " bytes");

        // The definition tables that the host's loader fills: plain tiles, and the tiles that a
        // missing section becomes (decoration 2) block.
        ItemList.decorationTypes = new int[16];
        BitMask.decorationColours = new int[16];
        // Pure blue packs to -1 - 31 = -32, a colour fill rather than a texture number.
        Arrays.fill(BitMask.decorationColours, Palette.rgb(1, 0, 0, 255));
        Face.decorationBlocking = new int[16];
        Face.decorationBlocking[1] = 1;

        // The path is relative to the working directory, hence the required run folder.
        Path map = Paths.get("../gamedata/maps/m00101.jm");
        Files.createDirectories(map.getParent());
        Files.write(map, new byte[20736]);
        Surface surface = new Surface(285, 285);
        MapRegion region = new MapRegion(new SceneRenderer(), surface);
        region.loadRegion((byte) -45, 72, 72, 0);

        // Each path array has 1000 slots.
        int[] pathX = new int[1000];
        int[] pathY = new int[1000];
        int steps = region.findPath(10, 30, pathY, 0, 40, pathX, 40, false, 30, 5);
        StringBuffer path = new StringBuffer();
        for (int i = 0; i < steps; i++) {
            path.append(" (").append(pathX[i]).append(',').append(pathY[i]).append(')');
        }
        System.out.println("path from (5,10) to (40,30): " + steps + " waypoints," + path);

        ItemList menu = new ItemList(surface, font, "Choose option");
        menu.addLine(1, "Walk", 7668, "here");
        menu.addOption(60, 2, 1, "Take", "coins");
        menu.addOption(60, 3, 1, "Examine", "coins");
        // The menu's top is at 20, its left at 30.
        int lineHeight = surface.textHeight(0, font) + 1;
        // This aims three line heights below the top of 20, then 3 pixels back up, to land inside
        // the third row.
        int mouseY = 20 + 3 * lineHeight - 3;
        int row = menu.findItem(mouseY, 20, 34, (byte) 90, 30);
        System.out.println("menu row under (34," + mouseY + "): " + row + " ("
                + menu.getItemName(row, -1) + " " + menu.getItemLabel(row, false) + ")");

        // Both calls are needed: the AWT thread would otherwise keep the JVM running.
        frame.dispose();
        System.exit(0);
    }
}
