/**
 * A shared 256-entry int table, filled with zeros at class load.
 */
final class PacketStats {
    static int[] packetSizes = new int[256];
}
