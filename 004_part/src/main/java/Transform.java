/**
 * Callbacks taking a LoaderThread when playback fails or ends.
 */
interface Transform
{
	public void onPlaybackError( LoaderThread loader );
	public void onPlaybackEnded( LoaderThread loader );
}
