/*
 * A background thread at minimum priority walks the resource list. For each type-4096 scene that
 * has no secondary image yet, it loads one from a URL built from the controller's code base, the
 * data file and the scene path.
 */
import java.io.IOException;

class PanoramaLoader extends Thread {
	MediaPlayerController controller;
	SkinResource[] resources;

	public PanoramaLoader (MediaPlayerController controller, SkinResource[] resources) {
		this.resources = resources;
		this.controller = controller;
	    setPriority(Thread.MIN_PRIORITY);
		setName("PanoramaLoader");
	}

	public void run() {
		for (int i = 0; i < resources.length; i++) {
			SkinResource res = resources[i];
			if (res.type == 4096) {
				SceneObject obj = (SceneObject)res;
				// The null check and the load run between acquire and release on the scene's slot,
				// and a failed load resets secondary to null.
				obj.slot.acquire(this);
				if (obj.secondary == null) {
					obj.secondary = new PanoramaImageLoader();
					try {
						UrlResource locator = new UrlResource(controller.viewer.getCodeBase(), controller.dataFile, obj.path);
						obj.secondary.load(false, controller.viewerCanvas, locator.url);
					}
					catch (IOException e) {
						obj.secondary = null;
					}
				}
				obj.slot.release(this);
			}
		}
	}
}
