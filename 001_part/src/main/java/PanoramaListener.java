/**
 * Callbacks through which a playback thread reports normal end or failure.
 */
interface PanoramaListener
{
	public void onPlaybackEnded(PlaybackThread viewer);
	public void onPlaybackError(PlaybackThread viewer);
}
