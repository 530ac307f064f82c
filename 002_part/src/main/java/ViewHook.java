/**
 * Attach and detach calls made on a player thread.
 */
interface ViewHook
{
    public abstract void attach(PlayerThread playerthread);

    public abstract void detach(PlayerThread playerthread);
}
