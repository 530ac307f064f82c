/**
 * Receives the end or the failure of a player thread.
 */
interface ViewHook
{
    public abstract void onPlaybackError(PlayerThread player);

    public abstract void onPlaybackEnded(PlayerThread player);
}
