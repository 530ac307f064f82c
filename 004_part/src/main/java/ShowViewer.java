/*
 * An applet that reads its settings from applet parameters in init(), storing flags on itself and
 * tuning values in static fields of the player and view classes, then builds the skin, tour player
 * and splash loader. start() launches one background thread whose run() loads the skin, then the
 * media through the player, and plays if asked. paint() shows a centred error message, the splash
 * progress while the skin loads, or the skin once loaded. The shared error flag, set by init() or
 * run(), stops start() from launching the thread and switches paint() to the message. stop() waits
 * for the thread, then stops the player.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.im.InputContext;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * As a ChunkVisitor, visit() consumes one group of entries from a ResourceParser and keeps none of
 * them.
 */
public class ShowViewer extends Applet implements Runnable, ChunkVisitor {
	String skinImagesUrl;
	SplashScreenLoader splashLoader;
	boolean continuousPlaying;
	public ResourceLocator tourInfoFile = null;
	Thread thread;
	boolean mute;
	boolean error;
	boolean showUniqueActionPopup;
	static String version = "1.0.2";
	Skin skin;
	boolean highlightOnRollOver;
	TourPlayer player;
	String mediaUrl;
	boolean loop;
	String skinFileUrl;
	String brandingFile;
	/**
	 * Holds only the latest failure, since each check in init() and run() overwrites it; paint()
	 * draws it when error is set.
	 */
	String errorMessage;
	String mediaFileUrl;
	boolean playOnStart;
	static String appletName = "Acme Show 2 Applet";
	boolean stopped;

	public void stop() {
		// The thread is awaited, never interrupted: run() finishes its loads, so the next start()
		// creates a fresh one that loads alone, and what it started is stopped below.
		if (thread != null) {
			stopped = true;
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
			thread = null;
		}
		// The null check matters because init() returns before creating the player when a required
		// parameter is missing.
		if (player != null)
			player.stop(true);
	}

	public void start() {
		// When init() failed on a required parameter, skin and player are still null, so returning
		// here keeps run() from dereferencing them.
		if (error)
			return;
		// Only one loader thread exists at a time; stop() clears the field so a later start() can
		// launch another.
		if (thread == null) {
			thread = new Thread(this);
			thread.setName("Show Applet Thread");
			// The second setName replaces the first, so the thread runs as "ShowViewer".
			thread.setName("ShowViewer");
			stopped = false;
			thread.setPriority(Thread.NORM_PRIORITY);
			thread.start();
		}
	}

	public InputContext getInputContext() {
		// Returning null gives this component no input context, so input methods are not used on
		// it.
		return null;
	}

	// Reads past the viewer object's entries; "viewerobjectsize" carries an extra entry.
	public void visit(ResourceParser lc) throws IOException {
		// Without the keyword entry, eight word and point pairs are read; with "viewerobjectsize"
		// (any case) the sixth word pulls one extra word and point, nine pairs in all.
		for (int i = 0; i < 5; i++) {
			lc.readWord();
			lc.readPoint();
		}
		if (lc.readWord().toLowerCase().equals("viewerobjectsize")) {
			lc.readPoint();
			lc.readWord();
			lc.readPoint();
		} else
			lc.readPoint();
		for (int i = 0; i < 2; i++) {
			lc.readWord();
			lc.readPoint();
		}
	}

	public void run() {
		// The loaded and initialized checks let a restarted thread skip loads that already
		// succeeded.
		if (!skin.loaded) {
			try {
				skin.load();
			} catch (IOException e) {
				error = true;
				errorMessage = "Error loading skin";
				e.printStackTrace();
				// Repaint so paint() replaces the splash with the error text.
				repaint();
				return;
			}
		}
		if (!player.initialized) {
			try {
				player.load();
			} catch (IOException e) {
				// The skin is reset before error is set; paint() then checks error first and shows
				// only the message.
				skin.reset();
				error = true;
				errorMessage = "Error loading Media file";
				e.printStackTrace();
				repaint();
				return;
			}
		}
		// Playback starts only after both loads succeed, since each failure returns above.
		if (playOnStart)
			player.play();
	}

	public void update(Graphics graphics) {
		// Calling paint() directly skips the default background clear of update().
		paint(graphics);
	}

	public void paint(Graphics graphics) {
		// The error test comes first, so the message wins even when the skin is already loaded.
		if (error) {
			FontMetrics metrics = getFontMetrics(getFont());
			graphics.setColor(Color.white);
			Rectangle rectangle = getBounds();
			graphics.fillRect(0, 0, rectangle.width, rectangle.height);
			graphics.setColor(Color.black);
			// For a 400-pixel-wide applet and a 100-pixel message, x is (400 - 100) / 2 = 150; the
			// y value is the text baseline at mid-height.
			graphics.drawString(errorMessage,
					(rectangle.width - metrics.stringWidth(errorMessage)) / 2,
					rectangle.height / 2);
		} else if (skin.loaded) {
			// The splash loader is disposed the first time a loaded skin is painted.
			if (splashLoader != null) {
				splashLoader.dispose();
				splashLoader = null;
			}
			skin.drawBackground(graphics);
			skin.paintSkin(skin.offscreenGraphics);
		} else if (splashLoader != null) {
			splashLoader.paintBackground(graphics);
			// Progress comes from skin.loadPercent, so the bar tracks only the skin load, not the
			// media load.
			splashLoader.paintProgress(skin.loadPercent, graphics);
		}
	}

	public void printAppletInfo() {
		System.out.println("---- Applet Info ---");
		System.out.println(new StringBuffer().append("Applet name: ")
				.append(appletName).toString());
		System.out.println(new StringBuffer().append("Applet version: ")
				.append(version).toString());
	}

	public void init() {
		printAppletInfo();
		error = false;
		stopped = true;
		thread = null;
		// The four required parameters are checked in order and each miss overwrites errorMessage,
		// so if both "Branding File" and "Media URL" are absent, the "Media URL" message is the
		// one shown.
		brandingFile = getParameter("Branding File");
		if (brandingFile == null) {
			errorMessage = "Parameter 'Branding File' not corret";
			error = true;
		}
		skinImagesUrl = getParameter("Skin Images URL");
		skinFileUrl = getParameter("Skin File URL");
		if (skinFileUrl == null) {
			errorMessage = "Parameter 'Skin File URL' not corret";
			error = true;
		}
		mediaUrl = getParameter("Media URL");
		if (mediaUrl == null) {
			errorMessage = "Parameter 'Media URL' not corret";
			error = true;
		}
		mediaFileUrl = getParameter("Media File URL");
		if (mediaFileUrl == null) {
			errorMessage = "Parameter 'Media File URL' not corret";
			error = true;
		}
		// Optional numeric parameters follow one pattern: a missing (null) or unparsable value
		// throws and is caught, and so does a value out of range, leaving the static default
		// unchanged; here zero or less is rejected.
		String s = getParameter("Audio Streaming Buffer Size");
		try {
			int i = new Integer(s).intValue();
			if (i <= 0)
				throw new Exception("");
			AudioDataSource.bufferSize = i;
		} catch (Exception exception) {
		}
		s = getParameter("Video Streaming Buffer Size");
		try {
			int i = new Integer(s).intValue();
			if (i <= 0)
				throw new Exception("");
			VideoDataSource.bufferSize = i;
		} catch (Exception exception) {
		}
		playOnStart = false;
		// Flags change from their default only on an exact "yes" or "no", ignoring case; "Yes"
		// enables playOnStart, while "true" leaves it false.
		s = getParameter("Play On Start");
		if (s != null && s.toLowerCase().equals("yes"))
			playOnStart = true;
		mute = false;
		s = getParameter("Mute");
		if (s != null && s.toLowerCase().equals("yes"))
			mute = true;
		loop = true;
		s = getParameter("Loop");
		if (s != null && s.toLowerCase().equals("no"))
			loop = false;
		continuousPlaying = true;
		s = getParameter("Continuous Playing");
		if (s != null && s.toLowerCase().equals("no"))
			continuousPlaying = false;
		highlightOnRollOver = false;
		s = getParameter("HighLight On RollOver");
		if (s != null && s.toLowerCase().equals("yes"))
			highlightOnRollOver = true;
		showUniqueActionPopup = true;
		s = getParameter("Show Unique Action Popup");
		if (s != null && s.toLowerCase().equals("no"))
			showUniqueActionPopup = false;
		SlideShowPlayer.linkTarget = getParameter("Sliding Show Zoomed Image Frame");
		// A missing or empty frame name ends up as the empty string, never null.
		if (SlideShowPlayer.linkTarget == null || SlideShowPlayer.linkTarget.equals(""))
			SlideShowPlayer.linkTarget = "";
		SlideShowPlayer.framePath = getParameter("Sliding Show Image URL Frame");
		if (SlideShowPlayer.framePath == null || SlideShowPlayer.framePath.equals(""))
			SlideShowPlayer.framePath = "";
		s = getParameter("Sliding Memory Manager");
		try {
			int i = new Integer(s).intValue();
			// Memory-manager modes accept 0 to 2 inclusive; for example 3 or -1 is ignored.
			if (i < 0 || i > 2)
				throw new Exception("");
			SlideShowPlayer.loadMode = i;
		} catch (Exception exception) {
		}
		s = getParameter("Panorama Memory Manager");
		try {
			int i = new Integer(s).intValue();
			if (i < 0 || i > 2)
				throw new Exception("");
			PanoramaPlayer.loadMode = i;
		} catch (Exception exception) {
		}
		s = getParameter("Flat Frame Rate");
		try {
			int i = new Integer(s).intValue();
			// Frame rates must be at least 1.
			if (i < 1)
				throw new Exception("");
			PanoramaView.defaultFrameRate = i;
		} catch (Exception exception) {
		}
		s = getParameter("Flat Frame Rate Fullscreen");
		try {
			int i = new Integer(s).intValue();
			if (i < 1)
				throw new Exception("");
			PanoramaView.fullscreenFrameRate = i;
		} catch (Exception exception) {
		}
		s = getParameter("Flat Play X Shift");
		try {
			double d = new Double(s).doubleValue();
			// Speeds, shifts and zoom steps must be strictly positive; 0.0 or a negative value
			// keeps the default.
			if (d <= 0.0D)
				throw new Exception("");
			PanoramaView.defaultPanSpeed = d;
		} catch (Exception exception) {
		}
		s = getParameter("Flat Play Y Shift");
		try {
			double d = new Double(s).doubleValue();
			if (d <= 0.0D)
				throw new Exception("");
			PanoramaView.defaultTiltSpeed = d;
		} catch (Exception exception) {
		}
		s = getParameter("Flat Drag X Max Shift");
		try {
			double d = new Double(s).doubleValue();
			if (d <= 0.0D)
				throw new Exception("");
			PanoramaView.defaultMaxYawSpeed = d;
		} catch (Exception exception) {
		}
		s = getParameter("Flat Drag Y Max Shift");
		try {
			double d = new Double(s).doubleValue();
			if (d <= 0.0D)
				throw new Exception("");
			PanoramaView.defaultMaxPitchSpeed = d;
		} catch (Exception exception) {
		}
		s = getParameter("Flat Zoom Step");
		try {
			double d = new Double(s).doubleValue();
			if (d <= 0.0D)
				throw new Exception("");
			PanoramaView.zoomStep = d;
		} catch (Exception exception) {
		}
		s = getParameter("Imm Frame Rate");
		try {
			int i = new Integer(s).intValue();
			if (i < 1)
				throw new Exception("");
			PanoramaViewer.defaultFrameRate = i;
		} catch (Exception exception) {
		}
		s = getParameter("Imm Frame Rate Fullscreen");
		try {
			int i = new Integer(s).intValue();
			if (i < 1)
				throw new Exception("");
			PanoramaViewer.fullscreenFrameRate = i;
		} catch (Exception exception) {
		}
		s = getParameter("Imm Play X Shift");
		try {
			double d = new Double(s).doubleValue();
			if (d <= 0.0D)
				throw new Exception("");
			PanoramaViewer.defaultPanSpeed = d;
		} catch (Exception exception) {
		}
		s = getParameter("Imm Play Y Shift");
		try {
			double d = new Double(s).doubleValue();
			if (d <= 0.0D)
				throw new Exception("");
			PanoramaViewer.defaultTiltSpeed = d;
		} catch (Exception exception) {
		}
		s = getParameter("Imm Drag X Max Shift");
		try {
			double d = new Double(s).doubleValue();
			if (d <= 0.0D)
				throw new Exception("");
			PanoramaViewer.defaultMaxYawSpeed = d;
		} catch (Exception exception) {
		}
		s = getParameter("Imm Drag Y Max Shift");
		try {
			double d = new Double(s).doubleValue();
			if (d <= 0.0D)
				throw new Exception("");
			PanoramaViewer.defaultMaxPitchSpeed = d;
		} catch (Exception exception) {
		}
		s = getParameter("Imm Zoom Step");
		try {
			double d = new Double(s).doubleValue();
			if (d <= 0.0D)
				throw new Exception("");
			PanoramaViewer.zoomStep = d;
		} catch (Exception exception) {
		}
		s = getParameter("Floorplan Frame Rate");
		try {
			int i = new Integer(s).intValue();
			if (i < 1)
				throw new Exception("");
			MapPlayer.frameRate = i;
		} catch (Exception exception) {
		}
		s = getParameter("Floorplan Play X Shift");
		try {
			double d = new Double(s).doubleValue();
			if (d <= 0.0D)
				throw new Exception("");
			MapPlayer.defaultMoveSpeed = d;
		} catch (Exception exception) {
		}
		s = getParameter("Floorplan Play Y Shift");
		try {
			double d = new Double(s).doubleValue();
			if (d <= 0.0D)
				throw new Exception("");
			MapPlayer.defaultTurnRate = d;
		} catch (Exception exception) {
		}
		s = getParameter("Floorplan Drag X Max Shift");
		try {
			double d = new Double(s).doubleValue();
			if (d <= 0.0D)
				throw new Exception("");
			MapPlayer.defaultPanSpeedX = d;
		} catch (Exception exception) {
		}
		s = getParameter("Floorplan Drag Y Max Shift");
		try {
			double d = new Double(s).doubleValue();
			if (d <= 0.0D)
				throw new Exception("");
			MapPlayer.defaultPanSpeedY = d;
		} catch (Exception exception) {
		}
		s = getParameter("Floorplan Zoom Step");
		try {
			double d = new Double(s).doubleValue();
			if (d <= 0.0D)
				throw new Exception("");
			MapPlayer.maxTurnSpeed = d;
		} catch (Exception exception) {
		}
		// Returning here leaves skin, player and splashLoader null, which start() and paint() rely
		// on the error flag to avoid touching.
		if (error) {
			System.out.println(errorMessage);
			return;
		}
		skin = new Skin(this, this, skinImagesUrl, skinFileUrl);
		s = getParameter("Tour Info File URL");
		tourInfoFile = null;
		// The tour info file is optional; an empty value or a failed ResourceLocator leaves it
		// null.
		if (s != null && !s.equals(""))
			try {
				tourInfoFile = new ResourceLocator(getCodeBase(), s);
			} catch (Exception exception) {
			}
		s = getParameter("Help File URL");
		if (s != null && !s.equals("")) {
			try {
				skin.helpUrl = new ResourceLocator(getCodeBase(), s);
			} catch (Exception exception) {
				skin.helpUrl = null;
			}
			// Window size and popup settings are read only when the help URL resolved.
			if (skin.helpUrl != null) {
				s = getParameter("Help Window Size");
				if (s != null) {
					// With "(,)" as delimiters, "(640,480)" yields tokens "640" and "480"; both
					// must be positive and are assigned together only after both pass, while "640,
					// 480" fails because " 480" keeps its space and does not parse.
					StringTokenizer tokenizer = new StringTokenizer(s, "(,)");
					try {
						String token = tokenizer.nextToken();
						int i = new Integer(token).intValue();
						if (i <= 0)
							throw new Exception("");
						token = tokenizer.nextToken();
						int j = new Integer(token).intValue();
						if (j <= 0)
							throw new Exception("");
						skin.helpWindowSize.x = i;
						skin.helpWindowSize.y = j;
					} catch (Exception exception) {
					}
				}
				s = getParameter("POPUP Help");
				// Popup help defaults to true and only an explicit "no" turns it off.
				skin.popupHelp = true;
				if (s != null && s.toLowerCase().equals("no"))
					skin.popupHelp = false;
			}
		}
		// The player is built before the branding load, so it exists even when that load fails and
		// sets error.
		player = new TourPlayer(this);
		try {
			ResourceLocator brandingUrl = new ResourceLocator(getCodeBase(), brandingFile);
			splashLoader = new SplashScreenLoader(this);
			// A false return and any exception from the locator or loader both end in the same
			// .bra error.
			if (!splashLoader.loadFromUrl(brandingUrl.url))
				throw new Exception("");
		} catch (Exception exception1) {
			error = true;
			errorMessage = "Error loading .bra file";
		}
	}
}
