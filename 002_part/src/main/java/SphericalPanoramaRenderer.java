/*
 * Shows a panorama through a PanoramaEngine that renders each view into a canvas-sized pixel
 * buffer, published through a MemoryImageSource. The constructor sets up that buffer and installs
 * its image on the canvas. initView turns the start point into angles, pads the source image into
 * config.columns, builds per-hotspot region data and creates the engine, which draws the first
 * frame. run then loops per frame: it applies automatic pan or tilt and stepwise zoom (toward a
 * selected target, or from the A/Z keys and buttons 6 and 7), redraws only when something changed,
 * and uses the engine's returned bits to reverse or count automatic panning.
 */
import java.awt.Cursor;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.IOException;

class SphericalPanoramaRenderer extends PanoramaPlayer implements KeyListener {
	private Image offscreenImage;
	private int[] pixels;
	/**
	 * One entry per padded-image pixel: the low seven bits hold the hotspot index plus one and bit
	 * 0x80 marks highlighted pixels; null without hotspots.
	 */
	private byte regionIds[][];
	/**
	 * One entry per hotspot: RGB in the low 24 bits and flags in the top byte.
	 */
	private int regionColors[];
	private MemoryImageSource imageSource;
	private double panoramaWidth;
	private double panoramaHeight;
	private double tiltOffset;
	private double startYaw;
	private double startPitch;
	private int viewWidth;
	private int viewHeight;
	private PanoramaEngine engine;
	private double zoomLevel;
	/**
	 * The last autoRotate value rendered; a change forces a redraw.
	 */
	protected boolean wasUpdated;
	static int targetFps = 30;
	static double defaultMaxYaw = 1.7;
	static double defaultMaxPitch = 1.7;
	static double defaultPanSpeed = 0.2;
	static double defaultTiltSpeed = 0.2;
	static double zoomStep = 1;
	private boolean leftPressed = false;
	private boolean rightPressed = false;
	static boolean highQuality = false;
	/**
	 * Canvas-sized, one byte per screen pixel, and handed to the engine; allocated only when
	 * hotspots exist.
	 */
	private byte regionMask[];
	/**
	 * Zoom level to reach after a hotspot selection, or -1 when none is pending.
	 */
	private double zoomTarget = -1;

	/**
	 * Button 6 drives leftPressed and button 7 drives rightPressed: "PressButton" sets the flag
	 * and any other command clears it; run reads both flags each frame.
	 */
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == buttons[6]) {
			if (e.getActionCommand().equals("PressButton")) {
				leftPressed = true;
			} else {
				leftPressed = false;
			}
		}
		if (e.getSource() == buttons[7]) {
			if (e.getActionCommand().equals("PressButton")) {
				rightPressed = true;
			} else {
				rightPressed = false;
			}
		}
	}

	/**
	 * The null check on engine means it is released at most once, and a stop before initView
	 * passes.
	 */
	protected void onStop() {
		pixels = null;
		imageSource = null;
		regionMask = null;
		regionIds = null;
		regionColors = null;
		offscreenImage = null;
		if (engine != null) {
			engine.release();
			engine = null;
		}
		System.gc();
	}

	@Override
	protected void onSelectHotspot(int percent) {
		// Maps a 0..100 percent onto the engine zoom range, e.g. 50% of min 1, max 3 gives 2. The
		// run loop then zooms in step by step until it reaches this target.
		zoomTarget = (double) percent * (engine.maxZoom - engine.minZoom) / 100
				+ engine.minZoom;
	}

	@Override
	protected void initView() throws IOException {
		SkinLayer hotspot;
		int grabWidth;
		int grabHeight;
		double scaledHeight;
		int offset;
		int hotspotIndex;
		int scaledRadius;
		int dx;
		int dy;
		int x, y;
		int distance;
		int radius;
		double step;
		double fade;
		int xunits;
		int yunits;
		int bounds[] = null;
		int HOTSPOT_LAYER_MASK = 0x80;
		try {
			// The angles come from config.secondary, and the image size is copied from there into
			// config before anything below uses it.
			panoramaWidth = config.secondary.initialFov;
			panoramaHeight = config.secondary.trailerPitch;
			tiltOffset = config.secondary.trailerYaw;
			config.imageWidth = config.secondary.imageWidth;
			config.imageHeight = config.secondary.imageHeight;
			// Maps startPoint to angles centred on 0, flips pitch so rows above the middle are
			// positive, then shifts it by tiltOffset. Example: span 180 and width 1800 with x 900
			// give yaw 0; height 90 and 900 rows with y 300 give pitch 15 plus tiltOffset.
			startYaw = panoramaWidth * startPoint.x / config.imageWidth;
			startPitch = panoramaHeight * startPoint.y / config.imageHeight;
			startYaw -= panoramaWidth / 2;
			startPitch = panoramaHeight - startPitch;
			startPitch -= panoramaHeight / 2;
			startPitch += tiltOffset;
			int panoramaHeightPx = config.imageHeight;
			// Widens the grab to a full 360, e.g. 1800 columns spanning 180 become 3600.
			if (panoramaWidth == 360) {
				grabWidth = config.imageWidth;
			} else {
				grabWidth = (int) (config.imageWidth * 360 / panoramaWidth);
			}
			// A tilt pads the height so the band is symmetric: height 90 with tilt 10 gives 110,
			// so 900 rows become 1100.
			if (tiltOffset == 0) {
				grabHeight = config.imageHeight;
			} else {
				if (tiltOffset > 0) {
					scaledHeight = (panoramaHeight / 2 + tiltOffset) * 2;
				} else {
					scaledHeight = (panoramaHeight / 2 - tiltOffset) * 2;
				}
				grabHeight = (int) (config.imageHeight * scaledHeight / panoramaHeight);
			}
			int[] array = new int[grabWidth * grabHeight];
			// The image is centred horizontally (900 columns in for the example). With a negative
			// tilt it sits in the bottom rows with the padding above; otherwise it starts at the
			// top row.
			offset = (grabWidth - config.imageWidth) >> 1;
			if (tiltOffset < 0) {
				offset += (grabHeight - config.imageHeight) * grabWidth;
			}

			// Scan stride grabWidth places each image row inside the wider padded row.
			new PixelGrabber(config.image, 0, 0, config.imageWidth,
					config.imageHeight, array, offset, grabWidth).grabPixels();
			config.columns = new int[grabHeight][grabWidth];
			for (y = 0; y < grabHeight; y++) {
				System.arraycopy(array, y * grabWidth, config.columns[y], 0,
						grabWidth);
			}
			array = null;
			Image image = null;
			System.gc();
			if (config.hotspots.length != 0) {
				// squared radii of the ring outlines drawn for ring-style hotspots
				bounds = new int[8];
				regionIds = new byte[grabHeight][grabWidth];
				regionColors = new int[config.hotspots.length];
				for (hotspotIndex = 0; hotspotIndex < config.hotspots.length; hotspotIndex++) {
					hotspot = config.hotspots[hotspotIndex];
					int selectedSpeed = hotspot.flags;
					// Packs the hotspot colour into the low 24 bits and its blend amount (flags) into
					// the top byte. The amount is assumed to fit in 8 bits.
					regionColors[hotspotIndex] = hotspot.background.getRGB() & 0x00ffffff;
					regionColors[hotspotIndex] |= (selectedSpeed << 24);
					// Hotspot bounds shift by the same padding as the image, so they line up in
					// regionIds.
					Rectangle bounds2 = new Rectangle(hotspot.bounds);

					bounds2.x += (grabWidth - config.imageWidth) >> 1;
					if (tiltOffset < 0) {
						bounds2.y += (grabHeight - config.imageHeight);
					}
					int r = hotspot.background.getRed();
					int g = hotspot.background.getGreen();
					int b = hotspot.background.getBlue();
					radius = bounds2.height >> 1;
					if (bounds2.height > bounds2.width) {
						radius = bounds2.width >> 1;
					}
					// The hotspot's height is used as a percent of half the smaller side. The ring
					// width is that radius divided by 6.5 and rounded, e.g. 26 gives 4.
					scaledRadius = (radius * hotspot.height) / 100;
					step = ((double) scaledRadius / 6.5);
					fade = ((step - ((int) step)) < 0.5) ? (int) (step)
							: (((int) step) + 1);
					xunits = (int) fade;
					yunits = (int) fade;
					bounds[0] = scaledRadius * scaledRadius;
					bounds[1] = (scaledRadius - xunits) * (scaledRadius - yunits);
					bounds[2] = (scaledRadius - (xunits << 1))
							* (scaledRadius - (yunits << 1));
					bounds[3] = (scaledRadius - (xunits * 3))
							* (scaledRadius - (yunits * 3));
					bounds[4] = (scaledRadius - (xunits << 2))
							* (scaledRadius - (yunits << 2));
					bounds[5] = (scaledRadius - (xunits * 5))
							* (scaledRadius - (yunits * 5));
					bounds[6] = (scaledRadius - (xunits * 6))
							* (scaledRadius - (yunits * 6));
					bounds[7] = 0;
					dy = -bounds2.height >> 1;
					for (y = bounds2.y; y < bounds2.y + bounds2.height; y++) {
						int yunits2 = dy * dy;
						dx = -bounds2.width >> 1;
						// Every pixel in the rectangle gets the hotspot index plus one, later
						// hotspots overwriting earlier ones; bit 0x80 is added where the pixel is
						// highlighted.
						for (x = bounds2.x; x < bounds2.x + bounds2.width; x++) {
							regionIds[y][x] = (byte)(hotspotIndex + 1);
							switch (hotspot.width) {
							case 0:
								// Width 0 highlights the whole rectangle. Width 1 highlights only
								// the alternating ring bands.
								regionIds[y][x] |= HOTSPOT_LAYER_MASK;
								break;
							case 1:

								// A pixel is highlighted when its squared distance from the centre
								// lies in [bounds[1], bounds[0]], [bounds[3], bounds[2]],
								// [bounds[5], bounds[4]] or [bounds[7], bounds[6]].
								distance = yunits2 + (dx * dx);
								if (distance <= bounds[0] && distance >= bounds[1]
										|| distance <= bounds[2]
										&& distance >= bounds[3]
										|| distance <= bounds[4]
										&& distance >= bounds[5]
										|| distance <= bounds[6]
										&& distance >= bounds[7]) {
									regionIds[y][x] |= HOTSPOT_LAYER_MASK;
								}
							}
							dx++;
						}
						dy++;
					}
				}
			}

			// The engine receives the view buffer, regionMask, the padded image and the region
			// data. Zoom limits and the start zoom come from config, and the first update draws
			// the start view into pixels before newPixels publishes it.
			engine = new PanoramaEngine(panoramaWidth, panoramaHeight,
					tiltOffset, panoramaWidth / 2, 1, panoramaWidth, pixels,
					viewHeight, viewWidth, regionMask, config.columns,
					grabHeight, grabWidth, regionIds, regionColors);
			engine.minZoom = config.minZoom;
			engine.maxZoom = config.maxZoom;
			engine.zoom = config.initialZoom;
			zoomLevel = engine.zoom;
			engine.update(startYaw, startPitch, zoomLevel, autoRotate);
			imageSource.newPixels();
			canvas.drawImageNow();
			System.gc();
		} catch (Exception e) {
			throw new IOException("Error initilizing panorama");
		}
	}

	/**
	 * A raises leftPressed and Z raises rightPressed while held; keyReleased clears them.
	 */
	public void keyPressed(KeyEvent e) {
		super.keyPressed(e);
		if (e.getKeyCode() == KeyEvent.VK_A) {
			leftPressed = true;
		}
		if (e.getKeyCode() == KeyEvent.VK_Z) {
			rightPressed = true;
		}
	}

	public void keyReleased(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_A) {
			leftPressed = false;
		}
		if (e.getKeyCode() == KeyEvent.VK_Z) {
			rightPressed = false;
		}
	}

	public void keyTyped(KeyEvent e) {
	}

	@Override
	protected int hotspotAt(int x, int y) {
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		if (x >= canvas.getBounds().width) {
			x = canvas.getBounds().width - 1;
		}
		if (y >= canvas.getBounds().height) {
			y = canvas.getBounds().height - 1;
		}
		// regionMask matches the canvas-sized view, so it is indexed by screen position with no
		// scroll offset; the result is 0 when there are no hotspots.
		byte index = (regionMask != null) ? regionMask[y * viewWidth + x] : 0;
		showHint(index, x, y);
		return index;
	}

	/**
	 * Drag mode is 1 while the mouse is held unless highQuality is set; release always restores
	 * mode 2.
	 */
	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);
		if (highQuality) {
			engine.setDragMode(2);
		} else {
			engine.setDragMode(1);
		}
	}

	public void mouseReleased(MouseEvent e) {
		super.mouseReleased(e);
		engine.setDragMode(2);
	}

	/**
	 * true lowers zoomLevel by zoomStep and false raises it, clamped to the engine limits.
	 * Example: 1.5 with step 1 and minimum 1 becomes 1.
	 */
	protected void adjustZoom(boolean in) {
		if (in) {
			zoomLevel -= zoomStep;
		} else {
			zoomLevel += zoomStep;
		}
		if (zoomLevel > engine.maxZoom) {
			zoomLevel = engine.maxZoom;
		} else if (zoomLevel < engine.minZoom) {
			zoomLevel = engine.minZoom;
		}
	}

	/**
	 * The view size is fixed from the canvas bounds at construction, and pixels and regionMask
	 * take that size.
	 */
	SphericalPanoramaRenderer(MediaPlayerController ph, JCanvasSCv1 c,
			SkinResource h, ViewSpot ctx) {
		super(ph, c, h, ctx);
		frameRate = targetFps;
		yawLimit = defaultMaxYaw;
		pitchLimit = defaultMaxPitch;
		panSpeed = defaultPanSpeed;
		tiltSpeed = defaultTiltSpeed;
		regionIds = null;
		regionColors = null;
		regionMask = null;
		viewWidth = c.getBounds().width;
		viewHeight = c.getBounds().height;
		pixels = new int[viewWidth * viewHeight];
		if (config.hotspots.length != 0) {
			regionMask = new byte[viewWidth * viewHeight];
		}
		imageSource = new MemoryImageSource(viewWidth, viewHeight,
				ColorModel.getRGBdefault(), pixels, 0, viewWidth);
		imageSource.setAnimated(true);
		imageSource.setFullBufferUpdates(false);

		offscreenImage = c.createImage(imageSource);
		// Waits until the image has been produced before installing it on the canvas; an
		// interrupted wait is ignored.
		MediaTracker mt = new MediaTracker(c);
		mt.addImage(offscreenImage, 0);
		try {
			mt.waitForID(0);
		} catch (Exception e) {
		}

		mt.removeImage(offscreenImage, 0);
		mt = null;
		c.setImage(offscreenImage, true);
	}

	public void run() {
		try {
			loadPanorama();
			// Frame period in milliseconds, 33 at 30 fps; lastZoom -1 forces a redraw on the first
			// frame.
			long delay = 1000 / frameRate;
			double lastZoom = -1;
			wasUpdated = autoRotate;
			long playTime = 0;
			while (!finished) {
				long startTime = System.currentTimeMillis();
				if (hasHotspot) {
					// During automatic motion, 0 and 1 pan with negative and positive yaw, and 2
					// and 3 tilt with positive and negative pitch; other values keep the previous
					// motion.
					switch (selectedIndex) {
					case 0:
						yaw = -panSpeed;
						pitch = 0;
						break;
					case 1:
						yaw = panSpeed;
						pitch = 0;
						break;
					case 2:
						pitch = tiltSpeed;
						yaw = 0;
						break;
					case 3:
						pitch = -tiltSpeed;
						yaw = 0;
						break;
					default:
					}
				} else {
					if (pressed == false) {
						yaw = 0;
						pitch = 0;
					}
				}

				// Each frame lowers zoomLevel by one step until the engine zoom is at or below the
				// target.
				if (zoomTarget != -1) {
					// Once the engine zoom reaches the target, the loop ends the scene.
					if (engine.zoom <= zoomTarget) {
						zoomTarget = -1;
						finished = true;
					} else {
						adjustZoom(true);
					}
				}

				// While A or button 6 is held, zoomLevel steps down once per frame; Z or button 7
				// steps it up.
				if (leftPressed) {
					adjustZoom(true);
				} else if (rightPressed) {
					adjustZoom(false);
				}

				int mask = 0;
				// The engine is redrawn only when something changed or it has a redraw pending,
				// which avoids pushing identical frames.
				if (!engine.needsRedraw() && yaw == 0 && pitch == 0
						&& lastZoom == zoomLevel && wasUpdated == autoRotate) {
				} else {
					wasUpdated = autoRotate;
					mask = engine.update(engine.yaw + yaw, engine.pitch + pitch,
							zoomLevel, autoRotate);
					lastZoom = zoomLevel;
					imageSource.newPixels();
				}
				canvas.drawImageNow();
				int prevIndex;

				if (hasHotspot && config.bounded) {
					prevIndex = selectedIndex;

					// Bit 2 of the engine result switches bounded auto-pan between index 0 and
					// index 1; each switch counts in frameCount.
					if ((mask & 2) != 0) {
						if (selectedIndex == 0) {
							selectedIndex = 1;
						} else {
							selectedIndex = 0;
						}
					}
					if (selectedIndex != prevIndex) {
						setDirection(selectedIndex);
						frameCount++;
					}

				} else if (hasHotspot && !config.bounded) {
					// count each pass across the start yaw
					if (engine.yaw <= startYaw && engine.yaw + yaw > startYaw) {
						frameCount++;
					} else if (engine.yaw >= startYaw && engine.yaw + yaw < startYaw) {
						frameCount++;
					}
				}
				if (hotspotAt(mouseX, mouseY) != 0) {
					canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
				} else {
					canvas.setCursor(new Cursor(Cursor.MOVE_CURSOR));
				}
				long lastTime = System.currentTimeMillis();
				// Sleeps only for the rest of the frame period, and playTime includes that sleep.
				if (delay - (lastTime - startTime) > 0) {
					Thread.sleep(delay - (lastTime - startTime));
				}
				playTime += System.currentTimeMillis() - startTime;
				if (isTimeToMove(playTime)) {
					finished = true;
				}
			}
			stopAndRelease();
			if (stopped == false) {
				super.controller.onPlaybackEnded(this);
			}
		} catch (Exception exc) {
			stopAndRelease();
			super.controller.onPlaybackError(this);
		}
	}

}
