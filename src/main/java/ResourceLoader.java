import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

// Reads entries of the resource packs. A resource id is pack << 16 | entry; a pack is a file in the jar named
// by its number: an int count, count + 1 int offsets into the entry data, then the entries.
public final class ResourceLoader {

    public static byte[] readBytes(int id) {
        // E.g. id 0x20005 is entry 5 of the file "/2".
        DataInputStream pack = new DataInputStream(ResourceLoader.class.getResourceAsStream("/" + (id >>> 16)));
        try {
            int entry = id & 0xffff;
            int count = pack.readInt();
            // readFully into a throwaway array skips exactly that many bytes.
            pack.readFully(new byte[entry * 4]);
            int start = pack.readInt();
            int end = pack.readInt();
            // Skips the offsets left (count + 1 in all, entry + 2 read), then start bytes of entry
            // data; offsets count from the end of the table.
            pack.readFully(new byte[(count - entry - 1) * 4 + start]);
            // An entry ends where the next begins.
            byte[] bytes = new byte[end - start];
            pack.readFully(bytes);
            return bytes;
        } catch (IOException ex) {
            throw new RuntimeException(ex.toString());
        } finally {
            try {
                pack.close();
            } catch (IOException ex) {
            }
        }
    }

    public static DataInputStream openStream(int id) {
        return new DataInputStream(new ByteArrayInputStream(readBytes(id)));
    }
}
