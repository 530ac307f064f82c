/**
 * Holds three byte arrays, each of width times height entries, which are all allocated in the
 * constructor and left zero here.
 */
class PixelBuffer {
    public byte[] combined;
    public int height;
    public int width;
    public byte[] firstPlane;
    public byte[] secondPlane;
    
    PixelBuffer(int w, int h) {
        width = w;
        height = h;
        secondPlane = new byte[w * h];
        firstPlane = new byte[w * h];
        combined = new byte[w * h];
    }
}
