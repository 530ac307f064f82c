/*
 * Opens a web page for a skin component, either directly in a named browser target or through a
 * JavaScript function on the page that builds a popup window. The window settings come from the
 * skin stream or from configure. In V10 streams they are a nested TourHeader resource; in other
 * versions they are labelled fields. configure and attachApplet each call openUrl at once. openUrl
 * does nothing while applet is null, as it is after parsing, until attachApplet supplies one. The
 * screen size is measured in each constructor and caps the popup size.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;

import netscape.javascript.JSObject;

class OpenUrlComponent extends SkinComponent {
	int openMode, width, height;
	String url, target, title;
	boolean scrollbars=false, toolbar=false, locationBar = false, statusBar = false,
			 menuBar = false, resizable = true, fullscreen = false, directories = false;
	TourHeader settings;
	String jsFunctionName = "openURLShow";
	Applet applet;
	int screenWidth, screenHeight;
  
	OpenUrlComponent(Applet a) {
		width = 100;
		height = 100;
		type = 4;
		jsFunctionName = "openURLShow";
		applet = a;
		// Falls back to 800x600 when the toolkit cannot report a screen size.
		try { 
			screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
			screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		}
	    catch (Exception e) {		                
			screenWidth = 800;
			screenHeight = 600; 
		}
	}
	OpenUrlComponent(FileParser r) throws IOException {
		super(r);
		width = 100;
		height = 100;
		type = 4;
		jsFunctionName = "openURLShow";
		applet = null;
		// readResource must yield a TourHeader here; other versions list each setting as a
		// labelled field in the fixed order below.
		if (SkinResource.formatVersion.equals("V10")) {
			settings = (TourHeader)SkinResource.readResource(r);		
			url = settings.path;										
			openMode = settings.openMode;								
			title = settings.title;									
			target = settings.target;									
			width = settings.width;										
			height = settings.height;									
			scrollbars = settings.scrollbars;								
			toolbar = settings.toolbar;								
			locationBar = settings.locationBar;								
			statusBar = settings.statusBar;								
			menuBar = settings.menuBar;									
			resizable = settings.resizable;								
			fullscreen = settings.fullscreen;								
			directories = settings.directories;								
		} 
		else { 				
			String field = r.readWord();		
			url = r.readString();				
			field = r.readWord();				
			openMode = r.readInt();				
			field = r.readWord();				
			title = r.readString();				
			field = r.readWord();				
			target = r.readString();			
			field = r.readWord();				
			width = r.readInt();				
			field = r.readWord();				
			height = r.readInt();				
			field = r.readWord();				
			// Boolean settings are stored as integers, and only 1 means true.
			scrollbars = (r.readInt()==1);		
			field = r.readWord();			    
			toolbar = (r.readInt()==1);		    
			field = r.readWord();			    
			locationBar = (r.readInt()==1);		
			field = r.readWord();			    
			statusBar = (r.readInt()==1);		
			field = r.readWord();			    
			menuBar = (r.readInt()==1);			
			field = r.readWord();			    
			resizable = (r.readInt()==1);		
			field = r.readWord();			    
			fullscreen = (r.readInt()==1);		
			field = r.readWord();			    
			directories = (r.readInt()==1);
		}
		// Same 800x600 fallback as the applet constructor.
		try {
			screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
			screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		}
	    catch (Exception e) {		                
			screenWidth = 800;
			screenHeight = 600; 
		}
	}
	void openUrl() { 
		JSObject window = null;
		if (applet == null)
			return;
		String location = null;
		try { 
			// Resolves url against the code base; any failure leaves location null, and the method
			// then returns without opening anything.
			location = new UrlResource (applet.getCodeBase(), url).toString();
		}
	    catch (Exception e) {}
		if (location == null) 
			return;
		boolean jsWorks = false;
		AppletContext context = applet.getAppletContext();
		// Mode 1 hands the resolved URL to the browser with the configured target and skips the
		// popup path entirely.
		if (openMode == 1) {
			try {
				context.showDocument(new URL(applet.getCodeBase(), location), target);
			}
			catch (Exception e) {}
			return;
		}
		// The argument order must match the page function's parameters: a window name, the
		// address, the width, the height, then eight yes/no feature flags.
		String[] args = new String[12];
		if (title == null || title.equals(""))
			args[0] = "TourViewer";
		else
			args[0] = "TourViewer";
		args[1] = location;
		// Width is capped at 10 pixels under the screen width and height at 60 under, e.g. a
		// 1200x900 request on a 1024x768 screen becomes 1014x708.
		args[2] = (new Integer(width < screenWidth-10 ? width : screenWidth-10)).toString(); 
		args[3] = (new Integer(height < screenHeight-60 ? height : screenHeight-60)).toString(); 
		args[4] = scrollbars ? "yes" : "no";    //scrollbars
		args[5] = toolbar ? "yes" : "no";       //toolbar
		args[6] = locationBar ? "yes" : "no";   //location bar
		args[7] = directories ? "yes" : "no";   //dirs
		args[8] = statusBar ? "yes" : "no";     //status bar
		args[9] = menuBar ? "yes" : "no";       //menubar
		args[10] = resizable ? "yes" : "no";	//resizable
		args[11] = fullscreen ? "yes" : "no";	//fullscreen
		// getWindow fails where the browser offers no JavaScript bridge; jsWorks records whether a
		// direct call can be tried.
		try {
			window = JSObject.getWindow(applet);
			jsWorks = true;
		}
		catch (Exception e) {}
		if (jsWorks) {
			try {
				window.call(jsFunctionName, args);
				return;
			}
			catch (Exception e) {}
		}
		// On Windows a second attempt encodes the same call as a javascript: URL, with each
		// argument wrapped in double quotes and separated by commas.
		String os = System.getProperty("os.name");
		if (os.indexOf("Windows") != -1) {
			try {
				String url = "javascript:" + jsFunctionName + "(";
				for (int i = 0; i < args.length - 1; i++)
					url += "\"" + args[i] + "\",";
				url += "\"" + args[args.length-1] + "\")";
				context.showDocument(new URL(url));
				return;
			}
			catch (Exception e) {}
		}
		// The last resort opens the page in a new blank window without the popup features.
		try {
			context.showDocument(new URL(applet.getCodeBase(), location), "_blank");
		}
		catch (Exception e) {}
	}
	/**
	 * Stores the given settings and opens at once. A small browser window turns off all chrome
	 * except the menu bar, which is kept only when the requested size exceeds the limits openUrl
	 * applies. Otherwise every feature, including fullscreen, is turned on.
	 */
	void configure(String t, String u, String tg, int w, int h, boolean smallBrowserWindow) {
		title = t;	
		url = u;
		target = tg;	
		width = w;
		height = h;
		if (smallBrowserWindow) { 
			scrollbars = false;
			toolbar = false;
			locationBar = false;
			statusBar = false;
			if (w <= screenWidth-10 && h <= screenHeight-60)
				menuBar = false;
			else
				menuBar = true;
			fullscreen = false;
			directories = false;
		}
		else { 
			scrollbars = true;
			toolbar = true;
			locationBar = true;
			statusBar = true;
			menuBar = true;
			fullscreen = true;
			directories =true;
		}
		// An empty target selects popup mode 0; any other target selects mode 1, which uses
		// showDocument directly.
		if (tg.equals(""))
			openMode = 0;
		else
			openMode = 1;
		openUrl();
	}
	/**
	 * Supplying the applet lets openUrl run, so the page opens as soon as the component is
	 * attached.
	 */
	void attachApplet(Applet a) {
		applet = a;
		openUrl();
	}
}
