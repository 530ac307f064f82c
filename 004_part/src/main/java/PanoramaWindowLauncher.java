/*
 * Holds the settings for opening a panorama page in a browser from an applet, and opens it.
 * Settings come from built-in defaults, a parsed PanoramaSettings resource, or setParameters;
 * setParameters and setApplet then call openWindow directly. With openMode 1 the page goes to a
 * named target frame. Otherwise twelve string arguments go to a page script function through
 * LiveConnect, with a javascript: URL on Windows and a plain new window as later fallbacks. The
 * window size is capped to the screen minus margins, and the screen size falls back to 800 by 600.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;

import netscape.javascript.JSObject;

class PanoramaWindowLauncher extends Node {
   boolean fullscreen;
   boolean showStatusBar;
   int screenWidth;
   String panoramaUrl;
   String scriptFunction;
   boolean showScrollbars;
   boolean autoSize;
   PanoramaSettings settings;
   boolean showNavigation;
   int screenHeight;
   String target;
   boolean showMenu;
   Applet applet;
   int windowHeight;
   boolean showPanel;
   boolean showBorder = false;
   int windowWidth;
   String title;
   int openMode;

   PanoramaWindowLauncher(Applet applet) {
      this.showMenu = false;
      this.showScrollbars = false;
      this.showStatusBar = false;
      this.autoSize = false;
      this.showNavigation = true;
      this.fullscreen = false;
      this.showPanel = false;
      this.windowWidth = 100;
      this.windowHeight = 100;
      // Kind 4 is the tag by which PanoramaPlayer.activateHotspot recognises a launcher among a
      // hotspot's children.
      super.kind = 4;
      this.scriptFunction = "openURLShow";
      this.applet = applet;

      // getScreenSize throws HeadlessException when no display is available; the 800 by 600
      // fallback then caps window sizes.
      try {
         this.screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
         this.screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
      } catch (Exception e) {
         this.screenWidth = 800;
         this.screenHeight = 600;
      }

   }

   /**
    * Reads a nested PanoramaSettings resource right after the node header and copies all its
    * window options. The applet stays null, so nothing opens until setApplet is called.
    */
   PanoramaWindowLauncher(ResourceParser parser) throws IOException {
      super(parser);
      this.showMenu = false;
      this.showScrollbars = false;
      this.showStatusBar = false;
      this.autoSize = false;
      this.showNavigation = true;
      this.fullscreen = false;
      this.showPanel = false;
      this.windowWidth = 100;
      this.windowHeight = 100;
      super.kind = 4;
      this.scriptFunction = "openURLShow";
      this.applet = null;
      this.settings = (PanoramaSettings)Resource.readResource(parser);
      this.panoramaUrl = this.settings.name;
      this.openMode = this.settings.openMode;
      this.title = this.settings.title;
      this.target = this.settings.target;
      this.windowWidth = this.settings.width;
      this.windowHeight = this.settings.height;
      this.showBorder = this.settings.showBorder;
      this.showMenu = this.settings.showMenu;
      this.showScrollbars = this.settings.showScrollbars;
      this.showStatusBar = this.settings.showStatusBar;
      this.autoSize = this.settings.autoSize;
      this.showNavigation = this.settings.showNavigation;
      this.fullscreen = this.settings.fullscreen;
      this.showPanel = this.settings.showPanel;

      try {
         this.screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
         this.screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
      } catch (Exception e) {
         this.screenWidth = 800;
         this.screenHeight = 600;
      }

   }

   /**
    * Returns silently when no applet is set or the page URL cannot be resolved against the code
    * base.
    */
   void openWindow() {
      JSObject jsWindow = (JSObject)null;
      if(this.applet == null) {
         return;
      }

      String pageUrl;
      try {
         ResourceLocator locator = new ResourceLocator(this.applet.getCodeBase(), this.panoramaUrl);
         pageUrl = locator.toString();
      } catch (Exception e) {
         return;
      }

      AppletContext context = this.applet.getAppletContext();
      if(this.openMode == 1) {
         try {
            // Mode 1 sends the page to the frame or window named by target; failures are ignored.
            context.showDocument(new URL(this.applet.getCodeBase(), pageUrl), this.target);
         } catch (Exception e) {
            ;
         }
      } else {
         String[] args = new String[12];
         if(this.title != null && !this.title.equals("")) {
            args[0] = "TourViewer";
         } else {
            args[0] = "TourViewer";
         }

         args[1] = pageUrl;
         // Width is capped at screen width minus 10 and height at screen height minus 60. On a
         // 1280 by 1024 screen, a 1400 by 900 window becomes 1270 by 900.
         args[2] = (new Integer(this.windowWidth < this.screenWidth - 10?this.windowWidth:this.screenWidth - 10)).toString();
         args[3] = (new Integer(this.windowHeight < this.screenHeight - 60?this.windowHeight:this.screenHeight - 60)).toString();
         // Boolean options are passed as the strings yes and no.
         args[4] = this.showBorder?"yes":"no";
         args[5] = this.showMenu?"yes":"no";
         args[6] = this.showScrollbars?"yes":"no";
         args[7] = this.showPanel?"yes":"no";
         args[8] = this.showStatusBar?"yes":"no";
         args[9] = this.autoSize?"yes":"no";
         args[10] = this.showNavigation?"yes":"no";
         args[11] = this.fullscreen?"yes":"no";
         boolean hasWindow = true;

         try {
            // getWindow throws when LiveConnect is unavailable, and the script call is then
            // skipped.
            jsWindow = JSObject.getWindow(this.applet);
            hasWindow = true;
         } catch (Exception e) {
            hasWindow = false;
         }

         if(hasWindow) {
            try {
               // A successful call ends here; a failed call falls through to the URL fallbacks.
               jsWindow.call(this.scriptFunction, args);
               return;
            } catch (Exception e) {
               ;
            }
         }

         // Without LiveConnect, try a javascript: URL on Windows, then a plain new window.
         String script;
         if(System.getProperty("os.name").indexOf("Windows") != -1) {
            try {
               script = "javascript:" + this.scriptFunction + "(";

               // Builds scriptFunction("arg0",...,"arg11"), with every argument wrapped in double
               // quotes and separated by commas.
               for(int index = 0; index < args.length - 1; ++index) {
                  script = script + "\"" + args[index] + "\",";
               }

               script = script + "\"" + args[args.length - 1] + "\")";
               URL scriptUrl = new URL(script);
               context.showDocument(scriptUrl);
               return;
            } catch (Exception e) {
               ;
            }
         }

         // Reached when no earlier route returned; it opens the page in a new window.
         try {
            context.showDocument(new URL(this.applet.getCodeBase(), pageUrl), "_blank");
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * A plain window hides all browser chrome and sets autoSize only when the requested size
    * exceeds the screen margins: on a 1024 by 768 screen, 900 by 700 gives false and 1100 by 700
    * gives true. A full window turns every option on, including fullscreen. The window opens at
    * once if an applet is set.
    */
   void setParameters(String title, String url, String target, int width, int height, boolean plainWindow) {
      this.title = title;
      this.panoramaUrl = url;
      this.target = target;
      this.windowWidth = width;
      this.windowHeight = height;
      if(plainWindow) {
         this.showBorder = false;
         this.showMenu = false;
         this.showScrollbars = false;
         this.showStatusBar = false;
         if(width <= this.screenWidth - 10 && height <= this.screenHeight - 60) {
            this.autoSize = false;
         } else {
            this.autoSize = true;
         }

         this.fullscreen = false;
         this.showPanel = false;
      } else {
         this.showBorder = true;
         this.showMenu = true;
         this.showScrollbars = true;
         this.showStatusBar = true;
         this.autoSize = true;
         this.fullscreen = true;
         this.showPanel = true;
      }

      // An empty target selects the script route; any other target opens in that frame.
      if(target.equals("")) {
         this.openMode = 0;
      } else {
         this.openMode = 1;
      }

      this.openWindow();
   }

   /**
    * PanoramaPlayer calls this after a hotspot jump, so setting the applet also opens the window.
    */
   void setApplet(Applet applet) {
      this.applet = applet;
      this.openWindow();
   }
}
