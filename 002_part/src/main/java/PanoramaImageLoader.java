/*
 * Downloads a panorama file from a URL and keeps all but a fixed-size trailing block as encoded
 * image bytes. It decodes those bytes into an AWT Image and records the image's size. The trailing
 * block gives the initial field of view and pitch, and the end of the image bytes may carry a
 * marker followed by a yaw. A listener gets a percentage after each chunk and may set cancelled to
 * stop the download. release drops the image and the listener afterwards.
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

class PanoramaImageLoader
{
	/**
	 * Parses the block that follows the image data: four skipped bytes, the marker text, then two
	 * little-endian floats. A wrong marker aborts the load, and yaw is reset to 0 until
	 * readPitchTrailer finds one.
	 */
	private void readSmartHeader( LittleEndianInputStream stream)
	        throws IOException
	    {
	        byte marker[] = new byte["3DVista Smart Panorama".length()];
	        stream.readFully(new byte[4]);
	        stream.readFully(marker);
	        String s = new String(marker);
	        if(!s.equals("3DVista Smart Panorama"))
	            throw new IOException("Error loading smart image");
	        initialFov = stream.readLEFloat();
	        trailerPitch = stream.readLEFloat();
	        trailerYaw = 0.0F;
	    }
	private void readPitchTrailer(byte data[])
            throws IOException
        {
            // The trailer is optional, so a short array or a missing marker leaves trailerYaw as
            // it is. Its 22 bytes are a 4-byte header, the 14-byte marker and a little-endian
            // float in the last four bytes.
            if(data.length < PITCH_TRAILER_SIZE)
                return;
            byte marker[] = new byte["Pitch Panorama".length()];
            byte value[] = new byte[4];
            byte header[] = new byte[4];
            System.arraycopy(data, data.length - PITCH_TRAILER_SIZE, header, 0, 4);
            System.arraycopy(data, (data.length - PITCH_TRAILER_SIZE) + 4, marker, 0, "Pitch Panorama".length());
            String s = new String(marker);
            if(!s.equals("Pitch Panorama"))
                return;
            System.arraycopy(data, data.length - 4, value, 0, 4);
            trailerYaw = LittleEndianInputStream.decodeFloat(value, 0);
        }
	public void release()
    {
        image = null;
        listener = null;
        System.gc();
    }
	public void load(boolean flag, Component component, URL url)
	        throws IOException
	    {
	        cancelled = false;
	        MediaTracker tracker = new MediaTracker(component);
	        URLConnection connection = url.openConnection();
	        connection.connect();
	        // The data length is the content length minus the 35-byte SMART_HEADER_SIZE. An
	        // unknown length of -1 gives -36, which triggers the counting pass below.
	        int i = connection.getContentLength() - SMART_HEADER_SIZE;
	        InputStream in = connection.getInputStream();
	        LittleEndianInputStream stream = new LittleEndianInputStream(in);
	        if(i <= 0)
	        {
	            // Content length unknown: count the bytes, then reopen the stream
	            int count = 0;
	            try
	            {
	                for(;;)
	                {
	                    stream.readByte();
	                    count++;
	                }
	            }
	            catch(EOFException eofexception)
	            {
	                // The first stream is now at end of file, so a fresh one is opened from the
	                // start for the real read.
	                in.close();
	                in = url.openStream();
	                stream = new LittleEndianInputStream(in);
	                i = count - SMART_HEADER_SIZE;
	            }
	        }
	        // A file shorter than the trailing block cannot be split and is rejected.
	        if(i < 0)
	        {
	            in.close();
	            throw new IOException("Error loading smart image");
	        }
	        byte data[];
	        if(flag)
	        {
	            data = new byte[i];
	            int remaining = i;
	            int offset = 0;
	            // Reads at most 4098 bytes per step so that cancellation is seen between chunks. A
	            // cancelled load returns with image null and no exception, so callers must check
	            // cancelled.
	            int chunk = remaining >= 4098 ? 4098 : remaining;
	            while(remaining > 0)
	            {
	                if(cancelled)
	                {
	                    image = null;
	                    in.close();
	                    return;
	                }
	                stream.readFully(data, offset, chunk);
	                remaining -= chunk;
	                offset += chunk;
	                chunk = remaining >= 4098 ? 4098 : remaining;
	                // The long multiply keeps offset*100 from overflowing. With i = 10000, the
	                // first report is 4098*100/10000 = 40.
	                if(listener != null)
	                    listener.handle(this, (int)(offset * 100L / i));
	            }

	        } else
	        {
	            data = new byte[i];
	            stream.readFully(data);
	        }
	        // This must run after the data read, because this block comes last in the stream.
	        readSmartHeader(stream);
	        readPitchTrailer(data);
	        in.close();
	        image = Toolkit.getDefaultToolkit().createImage(data);
	        tracker.addImage(image, 0);
	        try
	        {
	            // Blocks until the toolkit has decoded the image, so the width and height read
	            // next are known.
	            tracker.waitForID(0);
	        }
	        catch(Exception exception)
	        {
	            throw new IOException("Error loading smart image");
	        }
	        tracker.removeImage(image, 0);
	        imageWidth = image.getWidth(component);
	        imageHeight = image.getHeight(component);
	        in = null;
	        System.gc();
	    }

	
	   
		EventHandler listener;
	    Image image;
	    boolean cancelled;
	    int imageWidth;
	    int imageHeight;
	    /**
	     * The 22 marker characters plus 13 bytes give 35 bytes in all.
	     */
	    private static final int SMART_HEADER_SIZE = "3DVista Smart Panorama".length() + 2 + 2 + 4 + 4 + 1;
	    private static final int PITCH_TRAILER_SIZE = "Pitch Panorama".length() + 2 + 2 + 4;
	    float initialFov;
	    float trailerPitch;
	    float trailerYaw;
	}
