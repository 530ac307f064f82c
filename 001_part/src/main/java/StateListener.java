/**
 * Callback receiving an integer state reported by a SmartImageLoader.
 */
interface StateListener {
  void notifyState(SmartImageLoader source, int state);
}
