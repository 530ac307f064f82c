/**
 * Immersive projection: the texture covers 360 degrees across and is centred on the horizon; each
 * view pixel is a ray of a pinhole camera turned by yaw and pitch, looked up in the texture by its
 * longitude and latitude. Angles are in degrees; zoom is the horizontal field of view, so a smaller
 * zoom means zoomed in.
 */
class PanoramaEngine
{
	public double minZoom,maxZoom,zoom;
	public double yaw,pitch;
	private double horizontalFov,verticalFov,verticalOffset;
	private double textureFov;
	/**
	 * view and viewMask are row-major and viewWidth*viewHeight long; texture and textureMask are
	 * indexed [row][column].
	 */
	private int view[];
	private int viewHeight,viewWidth;
	private byte viewMask[];
	private int texture[][];
	private int textureHeight,textureWidth;
	private byte textureMask[][];
	/**
	 * Region n uses palette[n-1]: the top byte is the percent kept of the pixel, then red, green
	 * and blue.
	 */
	private int palette[];
	private int mode=2;
	private boolean pending=false;

	PanoramaEngine(double horizontalFov,double verticalFov,double verticalOffset,double zoom,double minZoom,double maxZoom,
		int view[],int viewHeight,int viewWidth,byte viewMask[],int texture[][],int textureHeight,int textureWidth,
		byte textureMask[][],int palette[])
	{
		this.horizontalFov=horizontalFov;
		this.verticalFov=verticalFov;
		this.verticalOffset=verticalOffset;
		this.zoom=zoom;
		this.minZoom=minZoom;
		this.maxZoom=maxZoom;
		this.view=view;
		this.viewHeight=viewHeight;
		this.viewWidth=viewWidth;
		this.viewMask=viewMask;
		this.texture=texture;
		this.textureHeight=textureHeight;
		this.textureWidth=textureWidth;
		this.textureMask=textureMask;
		this.palette=palette;
		// The texture rows span the image's height, grown to stay symmetric around the horizon when the
		// image is offset.
		textureFov=(verticalOffset==0.0)?verticalFov:(verticalFov/2.0+Math.abs(verticalOffset))*2;
	}

	/** 1 renders fast (nearest pixel), 2 renders smooth; going back to 2 asks for one more frame. */
	public void setDragMode(int mode)
	{
		// Only a change back into smooth mode sets pending; it stays set until the next smooth
		// update.
		if(mode==2&&this.mode!=2)pending=true;
		this.mode=mode;
	}

	public boolean needsRedraw()
	{
		return pending;
	}

	public void release()
	{
		view=null;
		viewMask=null;
		texture=null;
		textureMask=null;
		palette=null;
	}

	/**
	 * Clamps the view to the image and fills the view pixels and the hotspot mask. Returns 2 when the
	 * yaw was stopped at a side of a panorama of less than 360 degrees.
	 */
	public int update(double yaw,double pitch,double zoom,boolean highlight)
	{
		int result=0;
		if(zoom>maxZoom)zoom=maxZoom;
		if(zoom<minZoom)zoom=minZoom;
		// Caps below 180 so tan stays finite; zoom 90 over a width of 640 gives focal 320.
		if(zoom>=180.0)zoom=179.0;
		double focal=(viewWidth/2.0)/Math.tan(Math.toRadians(zoom/2.0));
		// halfHeight is half the vertical field of view in degrees.
		double halfHeight=Math.toDegrees(Math.atan((viewHeight/2.0)/focal));

		if(horizontalFov<360.0)
		{
			// Keeps the view's edges inside the image: 180 degrees wide at zoom 60 allows yaw from
			// -60 to 60.
			double limit=horizontalFov/2.0-zoom/2.0;
			if(limit<0)limit=0;
			if(yaw>limit){yaw=limit;result=2;}
			else if(yaw<-limit){yaw=-limit;result=2;}
		}
		else
		{
			while(yaw>=180.0)yaw-=360.0;
			while(yaw<-180.0)yaw+=360.0;
		}
		double top=verticalOffset+verticalFov/2.0-halfHeight;
		double bottom=verticalOffset-verticalFov/2.0+halfHeight;
		// A view taller than the image holds pitch at the image's centre.
		if(top<bottom)pitch=verticalOffset;
		else if(pitch>top)pitch=top;
		else if(pitch<bottom)pitch=bottom;
		this.yaw=yaw;
		this.pitch=pitch;
		this.zoom=zoom;

		double sinPitch=Math.sin(Math.toRadians(pitch));
		double cosPitch=Math.cos(Math.toRadians(pitch));
		double columnsPerDegree=textureWidth/360.0;
		double rowsPerDegree=textureHeight/textureFov;
		boolean smooth=(mode==2);
		int i=0;
		for(int y=0;y<viewHeight;y++)
		{
			double up=(viewHeight/2.0)-y-0.5;
			// the camera ray turned up by the pitch: forward and up parts, before the yaw
			double forward=focal*cosPitch-up*sinPitch;
			double height=focal*sinPitch+up*cosPitch;
			for(int x=0;x<viewWidth;x++,i++)
			{
				double right=x+0.5-(viewWidth/2.0);
				double longitude=yaw+Math.toDegrees(Math.atan2(right,forward));
				double latitude=Math.toDegrees(Math.atan2(height,Math.sqrt(right*right+forward*forward)));
				// Longitude 0 falls on the middle column, and the 0.5 aligns pixel centres; a
				// width of 3600 gives 10 columns per degree.
				double column=textureWidth/2.0+longitude*columnsPerDegree-0.5;
				double row=textureHeight/2.0-latitude*rowsPerDegree-0.5;
				// Rows clamp at the top and bottom of the image while columns wrap around.
				if(row<0)row=0;
				if(row>textureHeight-1)row=textureHeight-1;
				int column0=(int)Math.floor(column);
				int row0=(int)row;
				int pixel;
				// Fast mode rounds the column to the nearest pixel but truncates the row.
				if(smooth)pixel=sample(column0,row0,column-column0,row-row0);
				else pixel=texture[row0][wrap(column0+(column-column0>=0.5?1:0))];
				int spot=0;
				if(textureMask!=null)
				{
					// The mask is read at the truncated position in both modes.
					int code=textureMask[row0][wrap(column0)];
					spot=code&0x7f;
					// tinted pixels carry the 0x80 bit and take their region's colour
					if(highlight&&(code&0x80)!=0&&spot!=0)
					{
						int colour=palette[spot-1];
						pixel=PixelBlender.blendPixel(pixel,colour>>>24,(colour>>16)&0xff,(colour>>8)&0xff,colour&0xff);
					}
				}
				if(viewMask!=null)viewMask[i]=(byte)spot;
				// Alpha is forced opaque whatever the texture holds.
				view[i]=pixel|0xFF000000;
			}
		}
		if(smooth)pending=false;
		return result;
	}

	/**
	 * Java's % keeps the sign of the dividend, so -1 becomes textureWidth-1.
	 */
	private int wrap(int column)
	{
		column%=textureWidth;
		return column<0?column+textureWidth:column;
	}

	/** Bilinear mix of the four texture pixels around (column+fx, row+fy). */
	private int sample(int column,int row,double fx,double fy)
	{
		// The bottom row blends with itself.
		int row1=row+1<textureHeight?row+1:row;
		int a=texture[row][wrap(column)];
		int b=texture[row][wrap(column+1)];
		int c=texture[row1][wrap(column)];
		int d=texture[row1][wrap(column+1)];
		int pixel=0;
		for(int shift=0;shift<24;shift+=8)
		{
			double top=((a>>shift)&0xff)*(1-fx)+((b>>shift)&0xff)*fx;
			double bottom=((c>>shift)&0xff)*(1-fx)+((d>>shift)&0xff)*fx;
			// Only blue, green and red are mixed; alpha is left zero and the +0.5 rounds to
			// nearest.
			pixel|=((int)(top*(1-fy)+bottom*fy+0.5)&0xff)<<shift;
		}
		return pixel;
	}
}
