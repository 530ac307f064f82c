/*
 * Loads a skin description through ConfigReader and builds its components by reflection. Sources
 * containing .skz go through SkinLoader; other sources are read as a stream from an archive. load
 * reads the header fields, the layout and the background, then components until a "$" entry; an
 * unknown component class is skipped by scanning to the next line starting with '#'. On an
 * IOException it closes the stream, and reset clears the components and restores the applet's
 * original colours and font. paint draws the background into an offscreen buffer and then releases
 * each visible component.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class Skin
{
  public Point helpWindowSize;
  String sourceUrl;
  String archiveName;
  public UrlLoader helpUrl;
  ConfigReader reader;
  Applet applet;
  StreamLoadable layout;
  Point[] imageOffsets;
  Image buffer;
  Graphics bufferGraphics;
  Image[] backgroundImages;
  Color foreground;
  public boolean popupHelp;
  String baseUrl;
  String skinName;
  int version;
  Color defaultBackground;
  Color backColor;
  Font font;
  boolean ready;
  int loadPercent;
  int loadedImages;
  int totalCount;
  Vector components;

  void paint(Graphics graphics)
  {
    ObjectReader sObject;
    // Draws into the offscreen buffer rather than the passed Graphics, then calls release on each
    // visible component in load order.
    paintBackground(bufferGraphics);
    for(int i=0;i<components.size();i++)
    {
      sObject=(ObjectReader)components.elementAt(i);
      if (((Component)sObject).isVisible()) sObject.release();
    }
  }

  void paintBackground(Graphics graphics)
  {
    graphics.setColor(foreground);
    // Fills with the foreground colour unless there is exactly one background image of the
    // applet's exact size, which covers everything anyway.
    if (backgroundImages.length!=1 ||
        backgroundImages[0].getWidth(applet)!=applet.getBounds().width ||
        backgroundImages[0].getHeight(applet)!=applet.getBounds().height)
     graphics.fillRect(0,0,applet.getBounds().width,
                                 applet.getBounds().height);
    for(int i=0;i<backgroundImages.length;i++)
      graphics.drawImage(backgroundImages[i],imageOffsets[i].x,
                                             imageOffsets[i].y,applet);
  }

  public void readBackground() throws IOException
  {
    int backgroundCount;
    try {
      // The header match ignores case; a negative image count is rejected as well.
      if (!reader.readWord().toLowerCase().equals("#background"))
        throw new IOException("Error reading Background component");
      reader.readWord(); //Read foreground color
      foreground=reader.readColor();
      reader.readWord(); //Read background count
      backgroundCount=reader.readInt();
      if (backgroundCount<0) throw new IOException("Error reading Background component");
      backgroundImages=new Image[backgroundCount];
      imageOffsets=new Point[backgroundCount];
      for(int i=0;i<backgroundCount;i++)
      {
        reader.readWord(); //Read Image
        backgroundImages[i]=reader.readImage(true);
        // Only images that were actually returned count toward the loading progress.
        if (backgroundImages[i]!=null) loadedImages++;
        reader.readWord(); //Read Coordinates
        imageOffsets[i]=reader.readPoint();
      }
    }
    catch (IOException e) {throw e;}
  }

  Component findComponent(String className,String componentName)
  {
    Component component;
    for(int i=0;i<components.size();i++)
    {
      component=(Component)components.elementAt(i);
      // Both the name and the class name must match; the first match in load order wins.
      if (component.getName().equals(componentName) &&
          component.getClass().getName().equals(className))
        return component;
    }
    return null;
  }

  public void printInfo()
  {
    System.out.println("---- Skin Info ---");
    System.out.println("Skin name: "+skinName);
    System.out.println("Skin version: "+version);
  }

  public void reset()
  {
    components.removeAllElements();
    applet.removeAll();
    applet.setBackground(defaultBackground);
    applet.setForeground(backColor);
    applet.setFont(font);
    ready=false;
    System.gc();
  }

  public boolean loadComponent(String classId) throws IOException,
                                                   ClassNotFoundException
  {
    if (classId.equals("$"))
      return false;
    // Drops the one-character header prefix, so "#JButtonSCv1" gives "JButtonSCv1".
    String className=classId.substring(1); //Read component name
    try {
      ObjectReader sObject=(ObjectReader)Class.forName(
                        className).newInstance();
      sObject.readFrom(this,reader);
      // Buttons named Close or Minimize are read, to consume their data, but are not kept.
      if (!className.equals("JButtonSCv1") ||
          (!((JButtonSCv1)sObject).getName().equals(
           "Close")
          && !((JButtonSCv1)sObject).getName().equals("Minimize")))
        components.addElement(sObject);
    }
    catch (IOException e) {throw e;}
    catch (Exception e)
    { throw new ClassNotFoundException("Unknown component "+className); }
    if (archiveName!=null)
    {
      // Progress in percent, for example 3 of 12 images gives 25. It is updated only when reading
      // from an archive.
      loadPercent=(int)((double)loadedImages/totalCount*100);
      applet.repaint();
    }
    return true;
  }

  public void load() throws IOException
  {
    SkinLoader sLoader=null;
    String classId="";
    InputStream inStream=null;
    try {
      UrlLoader urlLoader=new UrlLoader(applet.getCodeBase(),sourceUrl);
      // The constructor nulls archiveName for .skz sources, which sends them through SkinLoader.
      if (archiveName==null)
      {
        sLoader=new SkinLoader(this,urlLoader.url);
        sLoader.load();
        inStream=sLoader.openDefault();
        reader=new ConfigReader(inStream,sLoader.resources);
      }
      else
      {
        inStream=urlLoader.openStream();
        reader=new ConfigReader(applet,archiveName,inStream);
      }
      reader.readWord(); //Read version
      version=reader.readInt();
      // Only versions up to 1 are accepted.
      if (version>1) throw new IOException("Skin version not correct");
      reader.readWord(); //Read name
      skinName=reader.readString();

      // With Description, a count of strings follows, then another keyword and string. Otherwise
      // the word just read was some other keyword, and its single string is consumed.
      if (reader.readWord().equals("Description"))
      {
        int size=reader.readInt();
        for(int i=0;i<size;i++) reader.readString();
        reader.readWord();
        reader.readString();
      }
      else reader.readString();
      // The help URL, its keyword, the window size and the keyword before totalCount are read and
      // discarded here. Without HelpURL, the word just read was already that keyword.
      if (reader.readWord().equals("HelpURL"))
      {
        reader.readString(); //Read help url
        reader.readWord();
        reader.readPoint();
        reader.readWord();
      }
      // totalCount is the divisor for the loading progress.
      totalCount=reader.readInt();
      reader.readWord(); //Read layout name
      layout.load(reader);//Read layout
      readBackground(); //read backgroung
      classId="";
      while(true)
      {
        try {
          // A header found while skipping is reused here instead of reading a new word.
          if (classId.equals(""))
            classId=reader.readWord(); //Read class name
          if (loadComponent(classId)==false) break;
          classId="";
        }catch (ClassNotFoundException ex)
        {
          // skip lines up to the next component header
          String line=null;
          // Scans raw lines for the next '#' header; reaching the end of input ends component
          // loading.
          while (true)
          {
            line=reader.readLine();
            if (line!=null) line=line.trim();
            if (line==null) break;
            else if (!line.equals("") && line.charAt(0)=='#')
            {
              classId=line;
              break;
            }
          }

          if (line==null) break;
        }
      }
      // Components are added while the applet is hidden. A JViewerSCv1 stays in the list but is
      // not added to the applet itself.
      applet.removeAll();
      applet.setVisible(false);
      for(int i=0;i<components.size();i++) {
        Component ts=(Component)components.elementAt(i);
        if (!ts.getClass().getName().equals("JViewerSCv1"))
         applet.add(ts);
      }
      ready=true;
      printInfo();
      applet.setVisible(true);
      inStream.close();
    }
    catch (IOException e)
    {
      try {
        if (inStream!=null) inStream.close();
      } catch (Exception ce)
        {}
      reset();
      throw(e);
    }
  }

  public Skin(Applet applet,StreamLoadable layout,String archiveName,
              String sourceUrl){
    this.buffer=applet.createImage(applet.getBounds().width,
                          applet.getBounds().height);
    this.bufferGraphics=buffer.getGraphics();
    this.archiveName=archiveName;
    this.sourceUrl=sourceUrl;
    this.helpUrl=null;
    // Any .skz source disables archive mode.
    if (sourceUrl.toLowerCase().indexOf(".skz")!=-1)
      this.archiveName=null;
    // baseUrl is the source up to its last slash, so "skins/a.skz" gives "skins" and a bare name
    // gives "".
    if (sourceUrl.lastIndexOf("/")==-1)
      baseUrl="";
    else
      baseUrl=sourceUrl.substring(0,sourceUrl.lastIndexOf("/"));
    this.applet=applet;
    this.layout=layout;
    backgroundImages=null;
    imageOffsets=null;
    defaultBackground=applet.getBackground();
    backColor=applet.getForeground();
    font=applet.getFont();
    components=new Vector();
    applet.setLayout(null);
    loadPercent=0;
    loadedImages=0;
    ready=false;
    helpWindowSize=new Point(800,600);
    popupHelp=true;
  }
}
