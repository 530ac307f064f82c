/*
 * Reads a record header as little-endian fields in stream order: width, length, height, then
 * checksum.
 */
import java.io.IOException;

class RecordHeader {
    short checksum;
    int length;
    short width;
    short height;

    RecordHeader(LittleEndianInputStream in) throws IOException {
        this.width = in.readLittleShort();
        this.length = in.readLittleInt();
        this.height = in.readLittleShort();
        this.checksum = in.readLittleShort();
    }
}
