/*
 * Reads a scene data header from a FileParser: six integer fields and a list of entry names, each
 * field preceded by a word that is read and discarded. It then derives mode and size: a flagged
 * header with kind 0 or 1 takes that kind as its mode and uses primarySize, and any other header
 * gets mode 2 with altSize.
 */
import java.io.IOException;

class SceneDataHeader extends SkinResource {
    public String[] entryNames;

    public int size;

    private int kind;

    private int altSize;

    private boolean flagged;

    private int primarySize;

    public int mode;

    public int columnCount;
    
    public SceneDataHeader(FileParser r) throws IOException {
        super(r);
        type = 0x4000;
        r.readWord();
        flagged = r.readInt() != 0;
        r.readWord();
        kind = r.readInt();
        r.readWord();
        primarySize = r.readInt();
        r.readWord();
        altSize = r.readInt();
        r.readWord();
        columnCount = r.readInt();
        r.readWord();
        int count = r.readInt();
        entryNames = new String[count];
        for (int i = 0; i < count; i++) {
            entryNames[i] = r.readString();
        }
        if (flagged && kind == 0) {
            mode = 0;
            size = primarySize;
        } else if (flagged && kind == 1) {
            mode = 1;
            size = primarySize;
        } else {
            mode = 2;
            size = altSize;
        }
    }
}
