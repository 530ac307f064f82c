/**
 * Callbacks for each stage of loading a MuLawAudioStream: begin, update, cancel and end.
 */
interface LoaderListener
{
  public abstract void onBegin(MuLawAudioStream stream);

  public abstract void onUpdate(MuLawAudioStream stream);

  public abstract void onCancel(MuLawAudioStream stream);

  public abstract void onEnd(MuLawAudioStream stream);
}
