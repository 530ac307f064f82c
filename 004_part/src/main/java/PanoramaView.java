/*
 * Drives a panorama view that scales a source image into the canvas pixel buffer through an
 * ImageScaler. The constructor installs this class's speeds and frame rate into PanoramaPlayer's
 * static fields. initView then builds the scaler, and loadImageData turns an image into pixels,
 * builds the scaler's pyramid and renders a first viewport. prepare runs once per frame. It
 * performs a pending swap to the high-quality image, and it flags a new swap when the canvas size
 * changes or the zoom needs more texture than is loaded. It applies automatic and key-driven
 * motion and zoom, redraws only when something changed, and bounces automatic movement off the
 * edges that the scaler reports.
 */
import java.awt.Point;
import java.awt.image.PixelGrabber;
import java.io.IOException;

class PanoramaView extends PanoramaPlayer {
	protected ImageScaler renderer;

	// set when the high-quality image should be loaded on the next frame
	private boolean pending;

	static double defaultMaxPitchSpeed = 1.7;

	// frame rate while the canvas overlay is inactive
	static int defaultFrameRate = 30;

	// zoom change applied per zoom step
	static double zoomStep = 1.0;

	// frame rate while the canvas overlay is active
	static int fullscreenFrameRate = 30;

	static double defaultMaxYawSpeed = 1.7;

	static double defaultPanSpeed = 0.2;

	static double defaultTiltSpeed = 0.2;

	protected Point projectToScreen(double point1, double point2) {
		return renderer.toScreenPoint(point1, point2, canvasWidth, canvasHeight);
	}

	protected void release() {
		if (renderer != null) {
			renderer.clear();
			renderer = null;
		}
		System.gc();
	}

	/**
	 * The constructor leaves renderer null, so this must run before projectToScreen,
	 * applyZoomStep, loadImageData or prepare.
	 */
	protected void initView() {
		renderer = new ImageScaler(panoWidth, panoHeight, heightOffset,
									sceneConfig.minZoom, sceneConfig.maxZoom, sceneConfig.boundedPan,
									false, super.canvas.getBackground());
		zoomLevel = sceneConfig.defaultZoom;
		renderer.centerX = offsetX;
		renderer.centerY = pitchOffset;
	}

	/**
	 * Zooming up lowers zoomLevel, and the result is clamped to the scaler's range. For example,
	 * with zoomStep 1.0, a level of 1.5 and minScale 1.0, an up step gives 0.5, which is clamped
	 * to 1.0.
	 */
	protected void applyZoomStep(boolean isUp) {
		if (isUp) {
			zoomLevel -= zoomStep;
		} else {
			zoomLevel += zoomStep;
		}
		if (zoomLevel > renderer.maxScale) {
			zoomLevel = renderer.maxScale;
		} else if (zoomLevel < renderer.minScale) {
			zoomLevel = renderer.minScale;
		}
	}

	PanoramaView(TourPlayer player, JCanvasSCv1 canvasView, Resource resource, ViewSpot spot) {
		super(player, canvasView, resource, spot);
		// These fields are static in PanoramaPlayer, so constructing a view resets them for every
		// player.
		PanoramaPlayer.frameRate = defaultFrameRate;
		PanoramaPlayer.maxYawSpeed = defaultMaxYawSpeed;
		PanoramaPlayer.maxPitchSpeed = defaultMaxPitchSpeed;
		PanoramaPlayer.panSpeed = defaultPanSpeed;
		PanoramaPlayer.tiltSpeed = defaultTiltSpeed;
		pending = false;
		renderer = null;
	}

	protected void loadImageData(SmartPanoramaImage data) throws IOException {
		try {
			int pixelCount = data.width * data.height;
			sceneConfig.overlayImage = null;
			sceneConfig.overlayImage = data.image;
			int[] pixels = new int[pixelCount];
			// Copies the image's pixels into an int array in the default RGB model, one row per
			// image width, so the scaler can build its pyramid from them.
			new PixelGrabber(sceneConfig.overlayImage, 0, 0, data.width, data.height, pixels, 0, data.width).grabPixels();
			renderer.buildPyramid(pixels, data.width, data.height);
			renderer.computeViewport(renderer.centerX, renderer.centerY, zoomLevel, canvasWidth, canvasHeight, this.pixels);
			pixelSource.newPixels();
			super.canvas.drawImageNow();
			System.gc();
		} catch (Exception ex) {
			// Any failure, including an interrupted pixel grab, is reported as this single
			// IOException.
			throw new IOException("Error initilizing panorama");
		}
	}

	public void prepare() {
		// A pending swap loads the image held in fallbackTexture under loadLock and releases the
		// current texture. Failures are ignored. In every case the label is cleared and the view
		// is marked ready.
		if (pending) {
			pending = false;
			sceneConfig.loadLock.acquire(this);
			try {
				loadImageData(sceneConfig.fallbackTexture);
				sceneConfig.texture.release();
				sceneConfig.texture = null;
				sceneConfig.loadLock.release(this);
			} catch (Exception ex2) {
				// ignore
			}
			super.canvas.setLabel(0, "");
			super.canvas.repaint();
			sceneConfig.loadLock.release(this);
			LoaderThread.app.showMessage(new StringBuffer().append("Showing panorama ").append(sceneConfig.title).toString());
			ready = true;
		} else if (hqLoaded) {
			sceneConfig.loadLock.acquire(this);
			// A swap is flagged when the canvas size differs from the last drawn size, or when the
			// width computeWidth needs at this zoom exceeds the loaded texture's width. The swap
			// itself happens on the next call, through the pending branch.
			if (canvasWidth != super.canvas.getBounds().width || canvasHeight != super.canvas.getBounds().height || renderer.computeWidth(super.canvas.getBounds().width, super.canvas.getBounds().height, zoomLevel) > sceneConfig.texture.width) {
				ready = false;
				pending = true;
				hqLoaded = false;
				super.canvas.setLabel(0, "Changing to HQ panorama...");
				super.canvas.repaint();
			}
			sceneConfig.loadLock.release(this);
		}
		// Automatic modes 0 and 1 set a negative or positive yaw velocity, and modes 2 and 3 a
		// positive or negative pitch velocity. Without the automatic view, velocities are zeroed
		// unless the mouse is held.
		if (useDefaultView) {
			switch (currentMode) {
				case 0:
					yawVelocity = -PanoramaPlayer.panSpeed;
					pitchVelocity = 0.0;
					break;
				case 1:
					yawVelocity = PanoramaPlayer.panSpeed;
					pitchVelocity = 0.0;
					break;
				case 2:
					pitchVelocity = PanoramaPlayer.tiltSpeed;
					yawVelocity = 0.0;
					break;
				case 3:
					pitchVelocity = -PanoramaPlayer.tiltSpeed;
					yawVelocity = 0.0;
					break;
			}
		} else if (!mouseHeld) {
			yawVelocity = 0.0;
			pitchVelocity = 0.0;
		}
		// lastProgress, set by switchToHotspot, is a target scale. The view zooms up one step per
		// frame until renderer.scale reaches the target, then lastProgress resets to -1 and
		// finished is set.
		if (lastProgress != -1.0) {
			if (renderer.scale <= lastProgress) {
				lastProgress = -1.0;
				finished = true;
			} else {
				applyZoomStep(true);
			}
		}
		if (leftKeyDown) {
			applyZoomStep(true);
		} else if (rightKeyDown) {
			applyZoomStep(false);
		}
		int edges;
		if (canvasWidth == super.canvas.getBounds().width && canvasHeight == super.canvas.getBounds().height) {
			// The frame is skipped, with edges 0, while the mouse is down. It is also skipped when
			// both velocities are zero, the zoom equals lastTime (the zoom drawn last) and the
			// auto-pan flag is unchanged.
			if (yawVelocity == 0.0 && pitchVelocity == 0.0 && lastTime == zoomLevel && autoRotate == autoPanEnabled || PanoramaPlayer.mouseDown) {
				edges = 0;
			} else {
				autoRotate = autoPanEnabled;
				// computeViewport renders into pixels and returns edge bits. Bits 4 and 8 are
				// tested against the yaw modes below, and bits 1 and 2 against the pitch modes.
				edges = renderer.computeViewport(renderer.centerX + yawVelocity, renderer.centerY + pitchVelocity, zoomLevel, canvasWidth, canvasHeight, pixels);
				if (sceneConfig.reportHotspot) {
					LoaderThread.app.onPanoramaHotSpot(sceneConfig.hotspotId, renderer.centerX + sceneConfig.hotspotOffset, renderer.scale, this);
				}
				updateHotspotPositions();
				lastTime = zoomLevel;
				pixelSource.newPixels();
				super.canvas.repaint();
			}
		} else {
			// After a resize, buffers and timer delay are reset and the frame is always redrawn,
			// e.g. defaultFrameRate 30 gives a 33 ms delay.
			canvasWidth = super.canvas.getBounds().width;
			canvasHeight = super.canvas.getBounds().height;
			allocateBuffers(canvasWidth, canvasHeight);
			if (super.canvas.overlayActive) {
				timer.setDelay(1000 / fullscreenFrameRate);
			} else {
				timer.setDelay(1000 / defaultFrameRate);
			}
			autoRotate = autoPanEnabled;
			edges = renderer.computeViewport(renderer.centerX + yawVelocity, renderer.centerY + pitchVelocity, zoomLevel, canvasWidth, canvasHeight, pixels);
			if (sceneConfig.reportHotspot) {
				LoaderThread.app.onPanoramaHotSpot(sceneConfig.hotspotId, renderer.centerX + sceneConfig.hotspotOffset, renderer.scale, this);
			}
			updateHotspotPositions();
			lastTime = zoomLevel;
			pixelSource.newPixels();
			super.canvas.repaint();
		}
		if (useDefaultView) {
			int mode = currentMode;
			// reverse the automatic movement when the view hits an edge
			if (sceneConfig.boundedPan) {
				// With bounded panning, touching both yaw edges stops automatic panning (mode -1),
				// while touching one edge reverses it.
				if ((edges & 4) != 0 && (edges & 8) != 0) {
					if (currentMode == 0 || currentMode == 1) {
						currentMode = -1;
					}
				} else if ((edges & 4) != 0 || (edges & 8) != 0) {
					if (currentMode == 0) {
						currentMode = 1;
					} else if (currentMode == 1) {
						currentMode = 0;
					}
				}
			} else if (renderer.centerX <= offsetX && renderer.centerX + yawVelocity > offsetX) {
				currentHotspotIndex += 1;
			} else if (renderer.centerX >= offsetX && renderer.centerX + yawVelocity < offsetX) {
				currentHotspotIndex += 1;
			}
			if ((edges & 1) != 0 && (edges & 2) != 0) {
				if (currentMode == 2 || currentMode == 3) {
					currentMode = -1;
				}
			} else if ((edges & 1) != 0 || (edges & 2) != 0) {
				if (currentMode == 2) {
					currentMode = 3;
				} else if (currentMode == 3) {
					currentMode = 2;
				}
			}
			// A mode change updates the selected button and also advances currentHotspotIndex.
			if (currentMode != mode) {
				selectButton(currentMode);
				currentHotspotIndex += 1;
			}
		}
	}

	protected void switchToHotspot(int mode) {
		// Maps a percentage onto the scale range for prepare to zoom toward. For example, minScale
		// 1, maxScale 5 and mode 50 give a target of 4 * 50 / 100 + 1 = 3.0.
		lastProgress = (renderer.maxScale - renderer.minScale) * mode / 100.0 + renderer.minScale;
	}
}
