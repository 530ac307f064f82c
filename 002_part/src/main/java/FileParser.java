import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.Hashtable;

class FileParser {
    
    BufferedReader reader;
    StreamTokenizer tokenizer;
    Applet applet;
    String basePath;
    String errorPrefix;
    /**
     * Null in URL mode; when set, readImage looks names up here and loads nothing itself.
     */
    Hashtable imageCache;

    FileParser(Applet ctrl, String base, InputStream istream) {

	this.reader = new BufferedReader(new InputStreamReader(istream));
	this.tokenizer = new StreamTokenizer(this.reader);
	this.tokenizer.slashStarComments(true);
	this.tokenizer.quoteChar('"');
	// With these characters treated as letters, a key such as #JViewerSCv1 is read as a single
	// word.
	this.tokenizer.wordChars('#','#');	
	this.tokenizer.wordChars('$','$');	
	this.tokenizer.wordChars('&','&');	
	this.applet = ctrl;
	this.basePath = base;
	this.errorPrefix = "Error in file format --> line:";
	this.imageCache = null;
    }
    
    /**
     * For scripts without an applet or base path; images come only from the cache.
     */
    FileParser(InputStream istream, Hashtable imageCache) {

	this.reader = new BufferedReader(new InputStreamReader(istream));
	this.tokenizer = new StreamTokenizer(this.reader);
	this.tokenizer.slashStarComments(true);
	this.tokenizer.quoteChar('"');
	this.tokenizer.wordChars('#','#');	
	this.tokenizer.wordChars('$','$');
	this.tokenizer.wordChars('&','&');	
	this.errorPrefix = "Error in file format --> line:";
	this.applet = null;
	this.basePath = null;
	this.imageCache = imageCache;
    }

    String readLine() throws IOException {
	return this.reader.readLine();
    }
    
    String readWord() throws IOException {

	this.tokenizer.nextToken();
	// Only word tokens pass; a quoted string or a number here is a format error reported with the
	// tokenizer's current line.
	if (this.tokenizer.ttype != StreamTokenizer.TT_WORD) {
	    throw new IOException(this.errorPrefix + " " + this.tokenizer.lineno());
	}
	return this.tokenizer.sval;
    }

    String readString() throws IOException {

	this.tokenizer.nextToken();
	if (this.tokenizer.ttype != '"') {
	    throw new IOException(this.errorPrefix + " " + this.tokenizer.lineno());
	}
	return this.tokenizer.sval;
    }

    int readInt() throws IOException {

	this.tokenizer.nextToken();
	if (this.tokenizer.ttype != StreamTokenizer.TT_NUMBER)
	    throw new IOException(this.errorPrefix + " " + this.tokenizer.lineno());
	// StreamTokenizer parses numbers as doubles, and the cast truncates toward zero: 2.9 gives 2
	// and -2.9 gives -2.
	return (int)this.tokenizer.nval;
    }

    boolean readBoolean() throws IOException {

	this.tokenizer.nextToken();
	if (this.tokenizer.ttype != StreamTokenizer.TT_WORD)
	    throw new IOException(this.errorPrefix + " " + this.tokenizer.lineno());
	// Case is ignored: TRUE or YES give true, and any other word, including FALSE or a
	// misspelling, gives false without an error.
	if (!this.tokenizer.sval.toUpperCase().equals("TRUE") &&
	    !this.tokenizer.sval.toUpperCase().equals("YES"))
	    return false;
	return true;
    }

    Rectangle readRectangle() throws IOException {
	Rectangle rect = new Rectangle(0,0,0,0);

	// The first token of each pair is skipped unchecked, so any single token may come before each
	// number. For (10,20,30,40) the reader skips '(', reads 10, skips ',' and so on, and the final
	// nextToken consumes ')'.
	this.tokenizer.nextToken();
	this.tokenizer.nextToken();
	if (this.tokenizer.ttype != StreamTokenizer.TT_NUMBER)
	    throw new IOException(this.errorPrefix + " " + this.tokenizer.lineno());
	rect.x = (int)this.tokenizer.nval;
	this.tokenizer.nextToken();
	this.tokenizer.nextToken();
	if (this.tokenizer.ttype != StreamTokenizer.TT_NUMBER)
	    throw new IOException(this.errorPrefix + " " + this.tokenizer.lineno());
	rect.y = (int)this.tokenizer.nval;
	this.tokenizer.nextToken();
	this.tokenizer.nextToken();
	if (this.tokenizer.ttype != StreamTokenizer.TT_NUMBER)
	    throw new IOException(this.errorPrefix + " " + this.tokenizer.lineno());
	rect.width = (int)this.tokenizer.nval;
	this.tokenizer.nextToken();
	this.tokenizer.nextToken();
	if (this.tokenizer.ttype != StreamTokenizer.TT_NUMBER)
	    throw new IOException(this.errorPrefix + " " + this.tokenizer.lineno());
	rect.height = (int)this.tokenizer.nval;
	this.tokenizer.nextToken();
	return rect;
    }

    Point readPoint() throws IOException {
	Point point = new Point(0,0);

	// Same pattern as readRectangle: (5,7) yields 5 and 7 and consumes the closing ')'.
	this.tokenizer.nextToken();
	this.tokenizer.nextToken();
	if (this.tokenizer.ttype != StreamTokenizer.TT_NUMBER)
	    throw new IOException(this.errorPrefix + " " + this.tokenizer.lineno());
	point.x = (int)this.tokenizer.nval;
	this.tokenizer.nextToken();
	this.tokenizer.nextToken();
	if (this.tokenizer.ttype != StreamTokenizer.TT_NUMBER)
	    throw new IOException(this.errorPrefix + " " + this.tokenizer.lineno());
	point.y = (int)this.tokenizer.nval;
	this.tokenizer.nextToken();
	return point;
    }

    Color readColor() throws IOException {
	int r, g, b;

	this.tokenizer.nextToken();
	this.tokenizer.nextToken();
	if (this.tokenizer.ttype != StreamTokenizer.TT_NUMBER)
	    throw new IOException(this.errorPrefix + " " + this.tokenizer.lineno());
	r = (int)this.tokenizer.nval;
	this.tokenizer.nextToken();
	this.tokenizer.nextToken();
	if (this.tokenizer.ttype != StreamTokenizer.TT_NUMBER)
	    throw new IOException(this.errorPrefix + " " + this.tokenizer.lineno());
	g = (int)this.tokenizer.nval;
	this.tokenizer.nextToken();
	this.tokenizer.nextToken();
	if (this.tokenizer.ttype != StreamTokenizer.TT_NUMBER)
	    throw new IOException(this.errorPrefix + " " + this.tokenizer.lineno());
	b = (int)this.tokenizer.nval;

	// Each component must lie in 0..255. The check runs after all three are read, so the error
	// reports the line of the last component.
	if (r < 0 || r > 255 || b < 0 || b > 255 || g < 0 || g > 255)
	    throw new IOException(this.errorPrefix + " " + this.tokenizer.lineno());

	this.tokenizer.nextToken();
	return new Color(r, g, b);
    }

    Font readFont() throws IOException {
	String fontName;
	String style;
	int fontSize;
	int fontStyle;

	// Same skip-then-read pattern: name and style must be quoted strings and size a number.
	this.tokenizer.nextToken();
	this.tokenizer.nextToken();
	if (this.tokenizer.ttype != '"')
	    throw new IOException(this.errorPrefix + " " + this.tokenizer.lineno());
	fontName = this.tokenizer.sval;

	this.tokenizer.nextToken();
	this.tokenizer.nextToken();
	if (this.tokenizer.ttype != StreamTokenizer.TT_NUMBER)
	    throw new IOException(this.errorPrefix + " " + this.tokenizer.lineno());
	fontSize = (int)this.tokenizer.nval;
	
	this.tokenizer.nextToken();
	this.tokenizer.nextToken();
	if (this.tokenizer.ttype != '"')
	    throw new IOException(this.errorPrefix + " " + this.tokenizer.lineno());
	style = this.tokenizer.sval;
	// Case is ignored; any text other than PLAIN, BOLD or ITALIC falls through to bold italic.
	if (style.toUpperCase().equals("PLAIN"))
	    fontStyle = Font.PLAIN;
	else if (style.toUpperCase().equals("BOLD"))
	    fontStyle = Font.BOLD;
	else if (style.toUpperCase().equals("ITALIC"))
	    fontStyle = Font.ITALIC;
	else
	    fontStyle = Font.BOLD + Font.ITALIC;

	// Consumes the closing token after the style.
	this.tokenizer.nextToken();
	return new Font(fontName, fontStyle, fontSize);
    }

    Image readImage(boolean mustBeThere) throws IOException {
	Image img = null;

	this.tokenizer.nextToken();
	if (this.tokenizer.ttype != '"')
	    throw new IOException(this.errorPrefix + " " + this.tokenizer.lineno());
	// An empty name is allowed only for optional images and yields null.
	if (!mustBeThere && this.tokenizer.sval.equals(""))
	    return null;
	if (this.imageCache == null) {
	    try {
		// Any failure here, including a bad URL, becomes an IOException for a required image and
		// null for an optional one.
		img = loadImage(new UrlResource(this.applet.getCodeBase(), this.basePath, this.tokenizer.sval));
	    } catch (Exception e) {
		if (mustBeThere)
		    throw new IOException("Error loading image " + this.tokenizer.sval);
		return null;
	    }
	} else {
	    // In cache mode a missing name is an error only when the image is required.
	    img = (Image)this.imageCache.get(this.tokenizer.sval);
	    if ((img == null) && mustBeThere)
		throw new IOException("Error loading image " + this.tokenizer.sval);
	}

	return img;
    }

    private Image loadImage(UrlResource url) throws IOException {
	return loadImage(this.applet, url);
    }


    public static Image loadImage (Applet comp, UrlResource name) throws IOException {
	// The tracker blocks until the image has loaded; both an interrupt and a load error become an
	// IOException carrying the resource's text.
	MediaTracker  tracker = new MediaTracker(comp);
	Image image = comp.getImage(name.url);
	tracker.addImage(image, 0);

	try {
	    tracker.waitForID(0);
	} catch (InterruptedException e) {
	    throw new IOException ("Error loading image " + name.toString());
	}
	if (tracker.isErrorAny()) {
	    throw new IOException ("Error loading image " + name.toString());
	}
	return image;
    }

}
