import java.io.IOException;

class PanoramaLoader extends Thread {

  /**
   * Background, low-priority pre-decoding of panorama images.
   */
  public PanoramaLoader(TourPlayer player, Resource[] resources) {
    this.resources = resources;
    owner = player;
    // Runs at minimum priority so the playing threads get the CPU first.
    setPriority(MIN_PRIORITY);
    setName("PanoramaLoader");
  }

  public void run() {
    for(int i = 0; i < resources.length; i++) {
      Resource r = resources[i];
      // Only panoramas are pre-decoded, because the Panorama constructor sets kind 4096; other
      // resources are skipped.
      if(r.kind != 4096)
        continue;
      Panorama p = (Panorama)r;

      // Holds the item lock so the image is loaded only once even if another thread wants it.
      p.loadLock.acquire(this);
      if (p.texture == null) {
        // Assigned before loading, and a failed load resets it to null below.
        p.texture = new SmartPanoramaImage();
        try {
          ResourceLocator loader = new ResourceLocator(owner.host.getCodeBase(), owner.resourcePath, p.name);
          p.texture.load(false, owner.host, loader.url);
        }
        catch (IOException e) {
          // A failed load leaves texture null so it can be retried later.
          p.texture = null;
        }
      }
      p.loadLock.release(this);
    }
  }

  TourPlayer owner;
  Resource[] resources;
}
