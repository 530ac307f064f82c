/**
 * Receives the status of a stream load: 5 on an error, 6 while buffering.
 */
interface StatusListener
{
  /**
   * The loader is passed in, so one listener can serve several loaders.
   */
  public abstract void onStatus(StreamLoader loader, int code, String message);
}
