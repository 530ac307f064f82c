import java.awt.Image;

/**
 * An icon image with the name the list items use for it.
 */
class NamedImage
{
   /**
    * Both values are stored as given; null is not rejected.
    */
   String name;
   Image image;

   NamedImage(String name, Image image)
   {
      this.name = name;
      this.image = image;
   }
}
