import java.io.IOException;

class SkinReaderV3 extends SizeChunk {
    SkinReaderV3(ResourceParser reader) throws IOException {
        super(reader);
        kind = 3;
    }
}
