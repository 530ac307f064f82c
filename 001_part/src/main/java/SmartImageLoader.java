/*
 * Downloads an image file whose image bytes are followed by a tagged block holding roll and pitch,
 * decodes the image through the AWT toolkit, and records its size and angles. load reads the image
 * bytes into memory, either at once or in chunks that report progress and check cancelled. It then
 * reads the trailing block from the same stream and looks for an optional heading at the end of
 * the image bytes.
 */
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class SmartImageLoader {

    Image image;
    int width; 
    int height;
    StateListener progressListener;
    boolean cancelled;

    float heading;
    float roll;
    float pitch;
    
    /**
     * Length of the block after the image bytes; load subtracts it from the content length to size
     * the image data.
     */
    static private final int headerSize = "3DVista Smart Panorama".length() + 2 + 2 + 4 + 4 + 1;
    static private final int pitchHeaderSize = "Pitch Panorama".length() + 2 + 2 + 4;

    private void readSmartHeader(LittleEndianInputStream picture) throws IOException { 

	byte[] skipped = new byte[4];
	byte tag[] = new byte["3DVista Smart Panorama".length()];

	picture.readFully(skipped);	
	picture.readFully(tag);

	if (!(new String(tag)).equals("3DVista Smart Panorama")) {
	    throw new IOException("Error loading smart image");
	}   

	roll = picture.readLittleFloat();
	this.pitch = picture.readLittleFloat();
	// heading starts at 0 and is replaced only when readPitchTrailer finds its tag, so this method
	// must run first.
	heading = 0;
    }

    private void readPitchTrailer(byte[] data) throws IOException {

	byte[] tag = new byte["Pitch Panorama".length()];
	byte[] skipped = new byte[4];
	byte[] headingBytes = new byte[4];

	// Searches the last pitchHeaderSize bytes of the image data for the tag; when it is found, the
	// final four bytes are read as a little-endian float.
	int searchStart = data.length - pitchHeaderSize;

	System.arraycopy(data,searchStart,skipped,0,4);
	System.arraycopy(data,searchStart+4,tag,0,"Pitch Panorama".length());

	if (!(new String(tag)).equals("Pitch Panorama"))
	    return;

	System.arraycopy(data,data.length - 4,headingBytes,0,4);
	heading = LittleEndianInputStream.bytesToFloat(headingBytes,0); 

    }

    public void release() {
	image = null;
	progressListener = null;
	System.gc();
    }

    public void load (boolean showProgress, Component host, URL url) throws IOException {

	this.cancelled = false;

	MediaTracker  tracker = new MediaTracker(host);

	int imageLoadSize;
	URLConnection pictureConnection = url.openConnection();
	pictureConnection.connect();

	imageLoadSize = pictureConnection.getContentLength() - headerSize;

	InputStream pictureStream = pictureConnection.getInputStream();
	LittleEndianInputStream picture = new LittleEndianInputStream(pictureStream);

	// getContentLength returns -1 when the length is unknown, which makes this value negative. The
	// file is then read through once to count its bytes and fetched again from the start.
	if (imageLoadSize <= 0) {

	    // Length unknown: count the bytes, then reopen the stream
	    int count = 0;

	    try {
		while (true) {
		    picture.readByte();
		    count++;
		}
	    } catch (EOFException e) { }

	    pictureStream.close();
	    pictureStream = url.openStream();
	    picture = new LittleEndianInputStream(pictureStream);
	    imageLoadSize = count - headerSize;
	}


	byte[] data;

	if (showProgress) {

	    data = new byte[imageLoadSize];

	    int readSoFar = 0;
	    // Sets the chunk size: 10000 image bytes are read as 4098, 4098 and 1804 and report 40, 81
	    // and 100 percent. The product is taken as a long so large files do not overflow.
	    int partialSize = 4098;
	    
	    if (imageLoadSize < partialSize) {
		partialSize = imageLoadSize;
	    }
	    
	    while (imageLoadSize > 0) {

		// Checked before each chunk. A cancelled load leaves image null and returns normally, and
		// loadPanorama detects it through cancelled.
		if (this.cancelled) {
		    image = null;
		    pictureStream.close();
		    return;
		}

		picture.readFully(data,readSoFar,partialSize);

		imageLoadSize -= partialSize;
		readSoFar += partialSize;
		if (imageLoadSize < 4098) {
		    partialSize = imageLoadSize;
		} else {
		    partialSize = 4098;
		}
		if (progressListener != null)
		    progressListener.notifyState(this, (int)((readSoFar * 100L)/data.length));


	    }
	} else {

	    data = new byte[imageLoadSize];
	    picture.readFully(data);
	}

	// The stream now sits just past the image bytes, where the trailing block begins.
	readSmartHeader(picture);
	readPitchTrailer(data);

	pictureStream.close();

	// Waits on the tracker until the toolkit finishes decoding, so the width and height read below
	// are known.
	image = Toolkit.getDefaultToolkit().createImage(data);
	tracker.addImage(image, 0);

	try {
	    tracker.waitForID(0);
	} catch (Exception e) {
	    throw new IOException("Error loading smart image");
	}

	tracker.removeImage(image, 0);
	width = image.getWidth(host);
	height = image.getHeight(host);

	data = null;
	tracker = null;
	System.gc();
    }
}
