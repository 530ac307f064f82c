/*
 * Opens an HTML page from an applet, either by showing its URL in a named browser frame or by
 * calling a JavaScript function in the page that opens a sized window. Settings come either from a
 * ConfigReader, read as keyword/value pairs in a fixed order, or from configure(). configure()
 * opens the page at once. A node built from configuration stays closed until attachApplet()
 * supplies the applet and opens it. When the script call fails, openDocument() tries a javascript:
 * URL on Windows and then a plain new window.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.io.IOException;
import java.net.URL;

import netscape.javascript.JSObject;

class ExternalViewer extends ResourceNode
{
/**
 * Name of the page-side JavaScript function that receives the twelve window arguments.
 */
String functionName;
String windowName;
String htmlPath;
boolean locationBar=false;
boolean statusBar=false;
boolean toolbar=false;
boolean fullScreen=false;
boolean showCloseButton;
boolean scrollbars=false;
boolean resizable=true;
boolean showLogo=false;
int windowWidth=100;
int windowHeight=100;
/**
 * A value of 1 shows the page in the target frame; any other value opens a sized window through
 * script.
 */
int openMode;
String target;
Applet applet=null;

ExternalViewer(Applet applet)
{
type=4;
functionName="openURLShow";
this.applet=applet;
}

ExternalViewer(ConfigReader reader) throws IOException
{
super(reader);
type=4;
functionName="openURLShow";
applet=null;
// Each value follows a keyword that readWord() reads and discards, so the settings must appear in
// exactly this order.
reader.readWord();htmlPath=reader.readString();
reader.readWord();openMode=reader.readInt();
reader.readWord();windowName=reader.readString();
reader.readWord();target=reader.readString();
reader.readWord();windowWidth=reader.readInt();
reader.readWord();windowHeight=reader.readInt();
// Flags are stored as integers and only 1 counts as true, so 0, 2 and -1 all read as false.
reader.readWord();locationBar=reader.readInt()==1;
reader.readWord();statusBar=reader.readInt()==1;
reader.readWord();toolbar=reader.readInt()==1;
reader.readWord();fullScreen=reader.readInt()==1;
reader.readWord();scrollbars=reader.readInt()==1;
reader.readWord();resizable=reader.readInt()==1;
reader.readWord();showLogo=reader.readInt()==1;
reader.readWord();showCloseButton=reader.readInt()==1;
}

void configure(String windowName,String path,String target,int width,int height,boolean controlsHidden)
{
this.windowName=windowName;
htmlPath=path;
this.target=target;
windowWidth=width;
windowHeight=height;
// The flag passed in as false turns every bar and the close button on; resizable keeps its value
// in both branches.
if(controlsHidden==false)
{
locationBar=true;
statusBar=true;
toolbar=true;
fullScreen=true;
scrollbars=true;
showLogo=true;
showCloseButton=true;
}
else
{
locationBar=false;
statusBar=false;
toolbar=false;
fullScreen=false;
scrollbars=false;
showLogo=false;
showCloseButton=false;
}
                // An empty target selects the scripted window (mode 0); any other target, such as
                // "_self", shows the page in that frame.
                if(target.equals(""))openMode=0;
		else openMode=1;
                openDocument();
}

void openDocument()
{
  boolean supported;
  int c;
  String arguments[];
  JSObject browser=null;
  UrlLoader loader;
  String script,url;
  URL completeUrl;
  // Without an applet there is no code base or context, so nothing opens until attachApplet()
  // repeats the call.
  if(applet==null)return;
try
{
// If the path cannot be resolved against the code base, the method returns without opening
// anything.
loader=new UrlLoader(applet.getCodeBase(),htmlPath);
url=loader.toString();
}catch(Exception e){return;}
AppletContext context=applet.getAppletContext();

if(openMode==1)
{
try
{
completeUrl=new URL(applet.getCodeBase(),url);
context.showDocument(completeUrl,target);
}catch(Exception e2){}

}
else
{
arguments=new String[12];
if(windowName==null||(windowName!=null&&windowName.equals("")))arguments[0]="TourWindow";
else arguments[0]="TourWindow";

arguments[1]=url;
// The size is capped at 800 by 600; for example, a width of 1024 is sent as "800" while 640 passes
// as "640".
if(windowWidth<800)arguments[2]=(new Integer(windowWidth)).toString();
else arguments[2]=(new Integer(800)).toString();
if(windowHeight<600)arguments[3]=(new Integer(windowHeight)).toString();
else arguments[3]=(new Integer(600)).toString();
arguments[4]=locationBar?"yes":"no";
arguments[5]=statusBar?"yes":"no";
arguments[6]=toolbar?"yes":"no";
arguments[7]=showCloseButton?"yes":"no";
arguments[8]=fullScreen?"yes":"no";
arguments[9]=scrollbars?"yes":"no";
arguments[10]=resizable?"yes":"no";
arguments[11]=showLogo?"yes":"no";
try
{
// getWindow() throws where no JavaScript bridge is available, and supported records this so that
// the fallbacks run.
browser=JSObject.getWindow(applet);
supported=true;
}catch(Exception e2){supported=false;}
if(supported)
{
try
{
browser.call(functionName,arguments);
return;
}catch(Exception e2){}
}
// fall back to a javascript: URL, then to a plain new window
if(System.getProperty("os.name").indexOf("Windows")!=-1)
{
try
{
script="javascript:"+functionName+"(";
// Each argument is quoted and followed by a comma except the last, giving
// openURLShow("TourWindow","page.html",...,"no").
for(c=0;c<arguments.length-1;c++)script+="\""+arguments[c]+"\",";
script=(script+"\"")+arguments[arguments.length-1]+"\")";
completeUrl=new URL(script);
context.showDocument(completeUrl);
return;
}catch(Exception e){}
}
// This last resort ignores the size and bar options and opens the page in a new browser window.
try
{
completeUrl=new URL(applet.getCodeBase(),url);
context.showDocument(completeUrl,"_blank");
}catch(Exception e2){}

}
}

/**
 * Opening happens right here, so a node read from configuration shows nothing before this call.
 */
void attachApplet(Applet applet)
{
this.applet=applet;
openDocument();
}



}
