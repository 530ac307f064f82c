import java.io.IOException;

/**
 * The fields are read in file order, not declaration order; moving a read changes every later
 * field.
 */
class AnimationHeader {
   short version;
   short headerSize;
   short alphaLevel;
   short padding;
   byte startFrame;
   byte endFrame;
   int flags;
   byte loopMode;
   float durationSeconds;
   short durationMillis;
   byte fadeMode;
   byte blendMode;
   short layerCount;
   short spriteHeight;
   short spriteWidth;
   short reserved;
   short frameRate;
   short originX;
   short originY;
   short offsetX;
   short offsetY;
   
   AnimationHeader (LittleEndianInputStream stream) throws IOException {
      version=stream.readLittleShort ();
      headerSize=stream.readLittleShort ();
      offsetY=stream.readLittleShort ();
      originX=stream.readLittleShort ();
      fadeMode=stream.readByte ();
      flags=stream.readLittleInt ();
      spriteWidth=stream.readLittleShort ();
      spriteHeight=stream.readLittleShort ();
      layerCount=stream.readLittleShort ();
      alphaLevel=stream.readLittleShort ();
      frameRate=stream.readLittleShort ();
      offsetX=stream.readLittleShort ();
      originY=stream.readLittleShort ();
      loopMode=stream.readByte ();
      startFrame=stream.readByte ();
      reserved=stream.readLittleShort ();
      blendMode=stream.readByte ();
      padding=stream.readLittleShort ();
      endFrame=stream.readByte ();
      durationMillis=stream.readLittleShort ();
      // The duration is stored in milliseconds; 1500 gives 1.5 seconds.
      durationSeconds=(float) (durationMillis/1e3);
   }
   
}
