/**
 * Receives the outcome of a playback thread, either loaded or error.
 */
interface PanoramaListener
{
	public void onLoaded(PlaybackThread viewer);
	public void onError(PlaybackThread viewer);
}
