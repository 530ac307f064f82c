/*
 * Runs at minimum priority and goes through the resources in order, creating and loading a decoder
 * for each panorama item (type 4096) that has none yet. Each check-and-load happens while holding
 * that item's lock, so it cannot overlap with other holders.
 */
import java.io.IOException;

class PanoramaLoader extends Thread {

  public PanoramaLoader(MediaController controller, Resource[] resources) {
    this.resources = resources;
    owner = controller;
    setPriority(MIN_PRIORITY);
    setName("PanoramaLoader");
  }

  public void run() {
    for(int i = 0; i < resources.length; i++) {
      Resource r = resources[i];
      if(r.resourceType != 4096)
        continue;
      PanoramaItem p = (PanoramaItem)r;

      p.lock.acquire(this);
      if (p.decoder == null) {
        p.decoder = new SmartImageLoader();
        try {
          // The URL is built from the viewer's code base, the owner's resource path and the item's
          // label.
          UrlLoader loader = new UrlLoader(owner.viewer.getCodeBase(), owner.resourcePath, p.label);
          p.decoder.load(false, owner.viewerComponent, loader.url);
        }
        catch (IOException e) {
          // Resetting to null lets a later caller retry an item whose load failed.
          p.decoder = null;
        }
      }
      p.lock.release(this);
    }
  }

  MediaController owner;
  Resource[] resources;
}
