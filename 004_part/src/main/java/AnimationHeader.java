/*
 * Reads a fixed-layout animation header from a little-endian stream, filling one field per value
 * in stream order. Multi-byte values come through readLittleShort and readLittleInt and single
 * bytes through readByte, so the order of calls in the constructor is the record layout and must
 * not be rearranged. The quantisation step is stored as a short and turned into a float after all
 * reads.
 */
import java.io.IOException;

class AnimationHeader {
   short height;
   short width;
   short alphaLevel;
   short padding;
   byte startFrame;
   byte scaleMode;
   int frameCount;
   byte levels;
   float quantStep;
   short quantStepThousandths;
   byte fadeMode;
   byte blendMode;
   short layerCount;
   short spriteHeight;
   short spriteWidth;
   short depth;
   short frameRate;
   short codedHeight;
   short planeHeight;
   short planeWidth;
   short codedWidth;
   
   /**
    * Reads 14 shorts, 1 int and 5 bytes in the order below; an exception from the stream
    * propagates and leaves the header only partly filled.
    */
   AnimationHeader (LittleEndianInputStream stream) throws IOException {
      height=stream.readLittleShort ();
      width=stream.readLittleShort ();
      codedWidth=stream.readLittleShort ();
      codedHeight=stream.readLittleShort ();
      fadeMode=stream.readByte ();
      frameCount=stream.readLittleInt ();
      spriteWidth=stream.readLittleShort ();
      spriteHeight=stream.readLittleShort ();
      layerCount=stream.readLittleShort ();
      alphaLevel=stream.readLittleShort ();
      frameRate=stream.readLittleShort ();
      planeWidth=stream.readLittleShort ();
      planeHeight=stream.readLittleShort ();
      levels=stream.readByte ();
      startFrame=stream.readByte ();
      depth=stream.readLittleShort ();
      blendMode=stream.readByte ();
      padding=stream.readLittleShort ();
      scaleMode=stream.readByte ();
      quantStepThousandths=stream.readLittleShort ();
      // The step is stored in thousandths; 1500 gives 1.5.
      quantStep=(float) (quantStepThousandths/1e3);
   }
   
}
