/**
 * Told of the progress and end of a panorama image load.
 */
interface EventHandler {
	/**
	 * The loader passed is the one whose load the state describes.
	 */
	void handle(PanoramaImageLoader loader, int state);
}
