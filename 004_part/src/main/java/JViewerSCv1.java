/*
 * Switches between named canvases, each paired with an optional image shown while its canvas is
 * hidden, plus a shared default image used for canvases with no image of their own. initialize
 * resolves all parts by name from the skin and hides every canvas before returning. The viewer
 * itself stays invisible with zero bounds and only routes visibility.
 */
import java.awt.Component;
import java.io.IOException;

class JViewerSCv1 extends Component implements SkinComponent
{
  JCanvasSCv1[] canvases;
  JImageSCv1 defaultImage;
  JImageSCv1[] images;
  private Skin context;
  
   public void refresh() { }
   
   public void setVisibleByName(String name,boolean state,
                                boolean overwrite)
   {
      // Unknown names are ignored.
      int index=indexOfName(name);
      if(index==-1) return;
      setVisibleAt(index,state,overwrite);
   }
   
   //*** Return a viewer child based on its name, image is
   //*** boolean flag to specify if JImage or JCanvas need to be returned     
   public Component getComponentByName(String name,boolean image)
   {
      int index=indexOfName(name);
      if(index==-1) return null;
      // For images, the canvas's own image is returned, otherwise the default one, which may be
      // null.
      if(image==false) return canvases[index];
      else if(images[index]!=null) return images[index];
      else return defaultImage;
   }
   
   public void setVisibleAt(int index,boolean state,
                            boolean overwrite)
   {
      // Overwrite clears the canvas image before changing visibility.
      if(overwrite) canvases[index].setImage(null,true);
      canvases[index].setVisible(state);
      if(images[index]!=null) images[index].setVisible(!state);
      else if(defaultImage!=null)
      {
         if(state==false)
          {
            // The default image appears only when no visible canvas lacks an image of its own; for
            // example with A still shown, hiding B keeps the default hidden.
            boolean others=false;
            for(int ic=0;ic<canvases.length;ic++)
             {
               if(images[ic]==null && canvases[ic].isVisible()==true)
                  others=true;
             }
             defaultImage.setVisible(!others);
          }
         else
         {
            defaultImage.setVisible(false);
         }
      }
   }

   //*** Hide all canvases
   public void reset()
   {
      // Hiding through setVisibleIndex also clears every canvas image.
      for(int ic=0;ic<canvases.length;ic++)
         setVisibleIndex(ic,false);
   }

   //*** Load and initialize viewer from datastream   
   public void initialize(Skin context,ResourceParser data) throws IOException
   {
      this.context=context;

      setVisible(false);
      setBounds(0,0,0,0);

      data.readWord();
      setName(data.readQuoted()); data.readWord();
      defaultImage=(JImageSCv1)context.findComponent("JImageSCv1",data.readQuoted());
      data.readWord();
      
      int count=data.readInt();
      images=new JImageSCv1[count];
      canvases=new JCanvasSCv1[count];

      for(int ic=0;ic<count;ic++)
       {
          data.readWord(); data.readWord();
          images[ic]=(JImageSCv1)context.findComponent("JImageSCv1",data.readQuoted());
          data.readWord();
          canvases[ic]=(JCanvasSCv1)context.findComponent("JCanvasSCv1",data.readQuoted());
          // Images may be missing, but every canvas must resolve, otherwise loading stops.
          if(canvases[ic]==null)
             throw new IOException("All canvas must exists in JViewerSCv1 component");
       }

      for(int ic=0;ic<count;ic++)
         showByName(canvases[ic].getName(),false);
  }

  public int indexOfName(String name)
  {
      for(int ic=0;ic<canvases.length;ic++)
        {
          // Returns the first canvas whose name matches, or -1.
          if(canvases[ic].getName().equals(name))
            return ic;
        }
      return -1;
  }

  public void setVisibleIndex(int index,boolean state)
  {
     setVisibleAt(index,state,true);
  }

  public void showByName(String name,boolean state)
  {
     setVisibleByName(name,state,true);
  }

}
