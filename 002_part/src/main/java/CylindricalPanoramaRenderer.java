/*
 * Scrolls a flat panorama image across the canvas: it clamps at the edges when config.bounded is
 * set and wraps horizontally otherwise. initView grabs the image pixels and turns startPoint into
 * the first scroll offset in canvas.imageBounds. When hotspots exist it also fills regionMask with
 * per-pixel hotspot numbers and builds scaledImage, a copy with the hotspot areas tinted. run then
 * loops once per frame: it picks yaw and pitch, calls drawWrapped to move and draw the image and
 * report edge hits as bits, reverses or counts automatic panning from those bits, sets the cursor
 * through hotspotAt and sleeps to hold frameRate.
 */
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.IOException;

class CylindricalPanoramaRenderer extends PanoramaPlayer {
    /**
     * Class-wide defaults that the constructor copies into each instance, so changing them affects
     * only renderers built afterwards.
     */
    static int defaultPanSpeed = 1;

    static int defaultTiltSpeed = 1;

    static int targetFps = 30;
    
    /**
     * Tinted copy of the panorama built in initView and drawn instead of config.image while
     * autoRotate is on; it stays null when there are no hotspots.
     */
    private Image scaledImage;

    /**
     * One byte per source pixel, row-major with config.imageWidth per row: 0 for no hotspot,
     * otherwise the hotspot index plus one; null until initView finds hotspots.
     */
    private byte regionMask[];
    
    static int defaultMaxYaw = 10;

    static int defaultMaxPitch = 10;

    /**
     * Moves the view by yaw and pitch pixels and draws it. canvas.imageBounds is used by
     * reference, so its x and y (the negated scroll offset) persist between frames and are what
     * hotspotAt reads. Returns edge bits: 1 at the right end, 2 at the left end, 8 at the bottom
     * and 4 at the top, each set only when that axis is clamped.
     */
    private int drawWrapped(int yaw, int pitch) {
        Image img;
        // Hotspot highlights show only during automatic rotation; otherwise the plain image is
        // drawn.
        if (autoRotate && scaledImage != null) {
            img = scaledImage;
        } else {
            img = config.image;
        }
        int retVal = 0;
        Rectangle clip = canvas.getBounds();
        Rectangle panoramaRect = canvas.imageBounds;
        Graphics g = canvas.getGraphics();
        // The image scrolls vertically only when it is taller than the canvas; otherwise it is
        // centred.
        if (clip.height < panoramaRect.height) {
            int shiftY;
            // shiftY is the new top row in view. Example: height 600, canvas 400, y -150 and pitch
            // 60 give 210; only 390 rows remain below, so the view is pinned at -200 and bit 8 is
            // set.
            shiftY = -panoramaRect.y + pitch;
            panoramaRect.y = -shiftY;
            if (panoramaRect.height - shiftY < clip.height) {
                panoramaRect.y = -(panoramaRect.height - clip.height);
                retVal |= 8;
            } else if (shiftY < 0) {
                panoramaRect.y = 0;
                retVal |= 4;
            }
        } else {
            panoramaRect.y = (clip.height - panoramaRect.height) >> 1;
        }
        if (clip.width < panoramaRect.width) {
            int shiftX;
            shiftX = -panoramaRect.x + yaw;
            // Bounded views clamp the same way as vertically, flagging 1 when the right end is
            // reached and 2 when the left end is.
            if (config.bounded) {
                panoramaRect.x = -shiftX;
                if (panoramaRect.width - shiftX < clip.width) {
                    panoramaRect.x = -(panoramaRect.width - clip.width);
                    retVal |= 1;
                } else if (shiftX < 0) {
                    panoramaRect.x = 0;
                    retVal |= 2;
                }
            } else {
                // Unbounded views fold the offset back into one image width. Example: width 1000,
                // x -950 and yaw 100 give 1050, reduced to 50, so x becomes -50; a shift of -30
                // becomes 970.
                if (shiftX >= panoramaRect.width) {
                    shiftX %= panoramaRect.width;
                }
                if (shiftX < 0) {
                    shiftX = panoramaRect.width + shiftX;
                }
                panoramaRect.x = -shiftX;
            }
            g.drawImage(img, panoramaRect.x, panoramaRect.y, canvas);
            // When the part right of the offset is narrower than the canvas, a second copy fills
            // the gap. Example: width 1000, shiftX 800 and canvas 400 draw the second copy at x
            // 200.
            if (!config.bounded
                    && panoramaRect.width - shiftX < clip.width) {
                g.drawImage(img, panoramaRect.width - shiftX,
                        panoramaRect.y, canvas);
            }
        } else {
            // An image no wider than the canvas is centred, with no horizontal movement and no
            // edge bits.
            panoramaRect.x = (clip.width - panoramaRect.width) >> 1;
            g.drawImage(img, panoramaRect.x, panoramaRect.y, canvas);
        }
        g.dispose();
        return retVal;
    }

    /**
     * With both buffers gone, hotspotAt returns 0 and drawWrapped falls back to config.image.
     */
    protected void onStop() {
        regionMask = null;
        scaledImage = null;
        System.gc();
    }
    /**
     * Any failure inside, including an interrupted grab, surfaces as an IOException with a fixed
     * message.
     */
    protected void initView() throws IOException {
        try {
            int pixelCount = config.imageWidth * config.imageHeight;
            int[] pixels = new int[pixelCount];
            // Fills pixels with the whole image at row stride config.imageWidth; the tinted copy
            // is built from this array.
            new PixelGrabber(config.image, 0, 0, config.imageWidth,
                    config.imageHeight, pixels, 0, config.imageWidth)
                    .grabPixels();
            regionMask = null;
            scaledImage = null;
            // Setting the image to null and repainting clears the previous scene before the new
            // image goes in.
            canvas.setImage(null, true);
            canvas.repaint();
            canvas.setImage(config.image, true);
            // Centres startPoint in the canvas, e.g. startPoint.x 500 with canvas width 400 gives
            // 300. The vertical offset is always clamped to the image; the horizontal one only
            // when bounded, since unbounded views wrap.
            canvas.imageBounds.x = startPoint.x
                    - canvas.getBounds().width / 2;
            canvas.imageBounds.y = startPoint.y
                    - canvas.getBounds().height / 2;
            if (config.bounded) {
                if (canvas.imageBounds.x < 0) {
                    canvas.imageBounds.x = 0;
                }
                if (canvas.imageBounds.x >= canvas.imageBounds.width) {
                    canvas.imageBounds.x = canvas.imageBounds.width - 1;
                }
            }
            if (canvas.imageBounds.y < 0) {
                canvas.imageBounds.y = 0;
            }
            if (canvas.imageBounds.y >= canvas.imageBounds.height) {
                canvas.imageBounds.y = canvas.imageBounds.height - 1;
            }
            // imageBounds holds the draw position, the negative of the scroll offset, so 300
            // becomes -300; drawWrapped and hotspotAt rely on this sign.
            canvas.imageBounds.x *= -1;
            canvas.imageBounds.y *= -1;
            // Without hotspots, regionMask and scaledImage stay null.
            if (config.hotspots.length == 0) {
                return;
            }
            regionMask = new byte[pixelCount];
            for (int pixel = 0; pixel < pixelCount; pixel++) {
                regionMask[pixel] = 0;
            }
            SkinLayer hotspot;
            int offset;
            Rectangle bounds;
            int dy;
            int dx;
            // squared radii of the ring outlines drawn for ring-style hotspots
            int[] rings = new int[8];
            // Later hotspots overwrite earlier ones where their bounds overlap. hotspot.width
            // selects the style (0 tints the whole rectangle, 1 only ring bands), and
            // hotspot.height is a percent of half the smaller side.
            for (int hotspotIndex = 0; hotspotIndex < config.hotspots.length; hotspotIndex++) {
                hotspot = config.hotspots[hotspotIndex];
                bounds = hotspot.bounds;
                int r = hotspot.background.getRed();
                int g = hotspot.background.getGreen();
                int b = hotspot.background.getBlue();
                int radius = bounds.height >> 1;
                if (bounds.height > bounds.width) {
                    radius = bounds.width >> 1;
                }
                // The ring width is scaledRadius / 6.5 rounded half up. Example: radius 50 and
                // height 52 give 26 and a width of 4, so rings holds 676, 484, 324, 196, 100, 36,
                // 4, 0.
                int scaledRadius = (radius * hotspot.height) / 100;
                double step = ((double) scaledRadius / 6.5);
                double fade = ((step - ((int) step)) < 0.5) ? (int) (step)
                        : (((int) step) + 1);
                int xunits = (int) fade;
                int yunits = (int) fade;
                rings[0] = scaledRadius * scaledRadius;
                rings[1] = (scaledRadius - xunits) * (scaledRadius - yunits);
                rings[2] = (scaledRadius - (xunits << 1))
                        * (scaledRadius - (yunits << 1));
                rings[3] = (scaledRadius - (xunits * 3))
                        * (scaledRadius - (yunits * 3));
                rings[4] = (scaledRadius - (xunits << 2))
                        * (scaledRadius - (yunits << 2));
                rings[5] = (scaledRadius - (xunits * 5))
                        * (scaledRadius - (yunits * 5));
                rings[6] = (scaledRadius - (xunits * 6))
                        * (scaledRadius - (yunits * 6));
                rings[7] = 0;

                offset = bounds.y * config.imageWidth;
                // dy and dx measure from the rectangle centre, starting at minus half the height
                // and minus half the width.
                dy = -bounds.height >> 1;
                for (int y = bounds.y; y < bounds.y + bounds.height; y++) {
                    int yunits2 = dy * dy;
                    dx = -bounds.width >> 1;
                    for (int x = bounds.x; x < bounds.x + bounds.width; x++) {
                        regionMask[offset + x] = (byte) (hotspotIndex + 1);
                        switch (hotspot.width) {
                        case 0:
                            // Blends the colour into the copy at a strength given by flags, the blend amount.
                            pixels[offset + x] = PixelBlender.blendPixel(
                                    pixels[offset + x], hotspot.flags, r, g, b);
                            break;
                        case 1:
                            int distance = yunits2 + (dx * dx);
                            // A pixel is tinted when its squared distance lies in [rings[1],
                            // rings[0]], [rings[3], rings[2]], [rings[5], rings[4]] or [rings[7],
                            // rings[6]]; with the numbers above, 500 is tinted and 400 is not.
                            if (distance <= rings[0] && distance >= rings[1]
                                    || distance <= rings[2]
                                    && distance >= rings[3]
                                    || distance <= rings[4]
                                    && distance >= rings[5]
                                    || distance <= rings[6]
                                    && distance >= rings[7]) {
								pixels[offset + x] = PixelBlender.blendPixel(
										pixels[offset + x], hotspot.flags, r, g,
										b);
                            }
                            break;
                        }
                        dx++;
                    }
                    offset += config.imageWidth;
                    dy++;
                }
            }
            // Wraps the tinted array as an image; newPixels pushes the buffer so scaledImage
            // carries the highlights.
            MemoryImageSource source = new MemoryImageSource(config.imageWidth,
                    config.imageHeight, pixels, 0, config.imageWidth);
            source.setAnimated(true);
            source.setFullBufferUpdates(true);
            scaledImage = canvas.createImage(source);
            source.newPixels();
            source = null;
            pixels = null;
            System.gc();
        } catch (Exception e) {
            throw new IOException("Error initilizing panorama");
        }
    }
    /**
     * Selecting any hotspot ends the run loop once the current frame completes.
     */
    protected void onSelectHotspot(int index){
        finished = true;
    }
    /**
     * Copies the class-wide defaults into the inherited playback fields.
     */
    CylindricalPanoramaRenderer(MediaPlayerController ph, JCanvasSCv1 c,
            SkinResource h, ViewSpot ctx) {
        super(ph, c, h, ctx);
        frameRate = targetFps;
        yawLimit = defaultMaxYaw;
        pitchLimit = defaultMaxPitch;
        panSpeed = defaultPanSpeed;
        tiltSpeed = defaultTiltSpeed;
    }

    /**
     * Returns 0 or the hotspot index plus one for a canvas point and shows its hint. The point is
     * clamped to the canvas, then shifted by the scroll offset into image coordinates; the hint
     * uses the clamped screen point.
     */
    protected int hotspotAt(int x, int y) {
        if (regionMask == null)
            return 0;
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
        int hitX = x;
        int hitY = y;
        x -= canvas.imageBounds.x;
        y -= canvas.imageBounds.y;
        // An image that fits within the canvas is centred, so points in the margin hit nothing.
        if (config.imageWidth <= canvas.getBounds().width) {
            if (x >= config.imageWidth || x < 0) {
                return 0;
            }
        }

        if (config.imageHeight <= canvas.getBounds().height) {
            if (y >= config.imageHeight || y < 0) {
                return 0;
            }
        }
        // Unbounded views wrap, so x is folded into one image width. Example: imageBounds.x -950
        // and x 100 give 1050, which is read as column 50.
        if (!config.bounded) {
            x %= config.imageWidth;
        }
        byte index = regionMask[y * config.imageWidth + x];
        showHint(index, hitX, hitY);
        return index;
    }

    /**
     * Loads the panorama, then draws at frameRate until a hotspot is selected, isTimeToMove fires
     * or something throws. onPlaybackEnded is sent only when the run was not stopped; an exception
     * reports onPlaybackError instead.
     */
    public void run() {
        try {
            loadPanorama();
            // Frame period in milliseconds, e.g. 1000 / 30 = 33.
            long delay = 1000 / frameRate;
            int xmoved = 0;
            long playTime = 0;
            while (!finished) {
                long startTime = System.currentTimeMillis();
                // During automatic movement, selectedIndex 0 and 1 pan with negative and positive
                // yaw, and 2 and 3 tilt with negative and positive pitch; other values keep the
                // previous motion.
                if (hasHotspot) {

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
                        pitch = -tiltSpeed;
                        yaw = 0;
                        break;
                    case 3:
                        pitch = tiltSpeed;
                        yaw = 0;
                        break;
                    default:
                    }
					xmoved += Math.abs(yaw);
                } else {
                    // Without automatic movement the view stops unless the mouse is held, in which
                    // case the yaw and pitch set elsewhere keep applying.
                    if (pressed == false) {
                        yaw = 0;
                        pitch = 0;
                    }
                }
				int frame = drawWrapped((int) yaw, (int) pitch);
                int prevIndex;
                if (hasHotspot && config.bounded) {

                    prevIndex = selectedIndex;

                    // Bounded auto-pan bounces: reaching the right end turns it to index 0 and the
                    // left end to index 1, and each turn counts in frameCount.
                    if ((frame & 1) != 0) {
                        selectedIndex = 0;
                    }
                    if ((frame & 2) != 0) {
                        selectedIndex = 1;
                    }
                    if (selectedIndex != prevIndex) {
                        setDirection(selectedIndex);
                        frameCount++;
                    }
                } else if (hasHotspot && !config.bounded) {
                    // Unbounded auto-pan adds one to frameCount per full image width travelled.
                    if ((xmoved >= config.imageWidth)) {
                        frameCount++;
                        // The overshoot past the width counts towards the next pass.
                        xmoved -= config.imageWidth;
                    }
                }
                if (hotspotAt(mouseX, mouseY) != 0) {
                    canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
                } else {
                    canvas.setCursor(new Cursor(Cursor.MOVE_CURSOR));
                }
                long lastTime = System.currentTimeMillis();
                // Sleeps only for what is left of the frame period, so after a slow frame the next
                // one runs at once; playTime includes the sleep.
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
