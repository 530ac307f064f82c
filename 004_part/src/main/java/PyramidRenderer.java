/**
 * Texture-maps a four-corner image in perspective onto an ARGB pixel array. The constructor splits
 * packed RGB samples into three signed planes and builds a pyramid of 2x2-averaged levels.
 * updateQuads moves the corners, clipQuads clips them to camY > limit into edges, stepAll projects
 * those vertices, selectLevel picks a level, and renderSpans fills the polygon row by row with
 * bilinear sampling. renderSpans relies on the edges and edgeCount that clipQuads leaves, so
 * clipping comes before projecting and drawing. After release the buffers are null and the other
 * methods fail.
 */
class PyramidRenderer {
    /**
     * clipQuads treats consecutive entries, wrapping from 3 to 0, as the edges of the quad.
     */
    private Vertex3D quads[];          
	/**
	 * Preallocated vertices that each clipQuads call overwrites; there is room for five.
	 */
	private Vertex3D edges[];        
	private int currentLevel;       
	/**
	 * Number of valid entries in edges after the last clipQuads.
	 */
	private int edgeCount;          
	private PixelBuffer[] pyramid;         
	private int levelCount;        
	
	/**
	 * Example: 800x600 halves to 400x300, 200x150, then 100x75, where the loop stops, so
	 * levelCount is 4.
	 */
	PyramidRenderer(Vertex3D first, Vertex3D second, Vertex3D third, Vertex3D fourth,int[] samples, int width, int height)
	{
		quads = new Vertex3D[4];
		quads[0] = first;
		quads[1] = second;
		quads[2] = third;
		quads[3] = fourth;
		int currentW = width;
		int currentH = height;
		levelCount = 1;
		while(currentW>100 && currentH>100)
		{
			currentW /= 2;
			currentH /= 2;
			levelCount++;
		}
		pyramid = new PixelBuffer[levelCount];
		pyramid[0] = new PixelBuffer(width,height);
		int pixCount = width*height;
		for(int i=0; i<pixCount; i++)
		{
			int clr = samples[i];
			// Bits 16..23 go to secondPlane, bits 8..15 to firstPlane and bits 0..7 to combined,
			// each shifted by -128 into the signed byte range.
			pyramid[0].secondPlane[i] = (byte)(((clr >> 16) & 0xFF) - 128);
			pyramid[0].firstPlane[i] = (byte)(((clr >> 8) & 0xFF) - 128);
			pyramid[0].combined[i] = (byte)((clr & 0xFF) - 128);
		}
		for(int i=1; i<levelCount; i++)
		{
			pyramid[i] = halve(pyramid[i-1]);
		}
		edges = new Vertex3D[5];
		for(int i=0; i<5; i++)
		{
			edges[i] = new Vertex3D(0.0,0.0,0.0,0.0,0.0);
		}
	}
	
	// 2x2 box downsample of all three planes
	private PixelBuffer halve(PixelBuffer source)
	{
		int valA,valB,valC,valD,temp1,temp2;
		int srcW = source.width;
		int srcH = source.height;
		// Integer division drops the last column or row of an odd-sized level.
		int halfW = srcW/2;
		int halfH = srcH/2;
		PixelBuffer result = new PixelBuffer(halfW,halfH);
		byte[] srcR = source.secondPlane;
		byte[] srcG = source.firstPlane;
		byte[] srcB = source.combined;
		byte[] destR = result.secondPlane;
		byte[] destG = result.firstPlane;
		byte[] destB = result.combined;
		int srcOff = 0;
		int destOff = 0;
		for (int j = 0; j < halfH; j++)
		{
			// srcOff counts output rows, so each output row starts two source rows further down.
			int topOff1 = srcOff * 2 * srcW;
			int topOff2 = topOff1+1;
			int topOff3 = topOff1 + srcW;
			int topOff4 = topOff3 + 1;
			for (int k = 0; k < halfW; k++)
			{	
				valA = srcR[topOff1];
				valB = srcR[topOff2];
				valC = srcR[topOff3];
				valD = srcR[topOff4];
				temp1 = valA+valB+valC+valD;
				// Adding 512 (4 × 128) makes the sum non-negative, so the shift floors the average
				// of the unsigned values. Example: -128, -128, -127, -127 sum to -510, which
				// becomes 2, shifts to 0 and is stored as -128.
				temp1 += 512;
				temp2 = (temp1)>>2;
				temp1 = temp2-128;
				destR[destOff] = (byte)temp1;
				valA = srcG[topOff1];
				valB = srcG[topOff2];
				valC = srcG[topOff3];
				valD = srcG[topOff4];
				temp1 = valA+valB+valC+valD;
				temp1 += 512;
				temp2 = (temp1)>>2;
				temp1 = temp2-128;
				destG[destOff] = (byte)temp1;
				valA = srcB[topOff1];
				valB = srcB[topOff2];
				valC = srcB[topOff3];
				valD = srcB[topOff4];
				temp1 = valA+valB+valC+valD;
				temp1 += 512;
				temp2 = (temp1)>>2;
				temp1 = temp2-128;
				destB[destOff++] = (byte)temp1;
				topOff1 += 2;
				topOff2 += 2;
				topOff3 += 2;
				topOff4 += 2;
			}
			srcOff++;
		}
		return result;
	}
			
	/**
	 * Picks the deepest level whose width is still at least twice displayWidth, or level 0.
	 * Example: for widths 800, 400, 200, 100 and displayWidth 150, the limit is 300, so level 1 is
	 * chosen.
	 */
	public void selectLevel(double displayWidth)
	{
		double requiredW = 2.0*displayWidth;
		currentLevel = 0;
		while (currentLevel < (levelCount-1))
		{
			if (pyramid[currentLevel+1].width < requiredW)
			{
				return;
			}
			else
			{
				currentLevel++;
			}
		}
		currentLevel = levelCount-1;
	}
	
	public void stepAll(int halfW, int halfH, double facScale)
	{
		for(int i=0; i<edgeCount; i++)
		{
			edges[i].projectToScreen(halfW, halfH, facScale);
		}
	}
	
	public void release()
	{
		quads = null;
		for(int i=0; i<levelCount; i++)
		{
			pyramid[i].secondPlane = null;
			pyramid[i].firstPlane = null;
			pyramid[i].combined = null;
			pyramid[i] = null;
		}
		pyramid = null;
		edges = null;
	}
	
	/**
	 * Needs at least three vertices. 1/camY and depth and scale divided by camY vary linearly on
	 * screen, so they are interpolated along edges and spans and divided back for each sample.
	 */
	public void renderSpans(int width, int height, int[] output)
	{
		if(edgeCount < 3)
		{
			return;
		}
		for (int i = 0; i < edgeCount; i++)
		{
			edges[i].extentY = edges[i].depth / edges[i].camY;
			edges[i].heading = edges[i].scale / edges[i].camY;
			edges[i].extentZ = 1.0 / edges[i].camY;
		}
		PointPair divisions[] = new PointPair[edgeCount];
		for (int i = 0; i < edgeCount; i++)
		{
			divisions[i] = new PointPair(edges[i],edges[(i + 1) % edgeCount]);
		}
		Bounds reps[] = new Bounds[2];
		reps[0] = new Bounds();
		reps[1] = new Bounds();
		Bounds in[] = new Bounds[2];
		int iW = pyramid[currentLevel].width;
		int iH = pyramid[currentLevel].height;
		byte r0B[] = pyramid[currentLevel].secondPlane;
		byte g0B[] = pyramid[currentLevel].firstPlane;
		byte b0B[] = pyramid[currentLevel].combined;
		int iW1, iH1, iSz, width1, spanStep;
		iW1 = iW - 1;
		iH1 = iH - 1;
		iSz = iW * iH - iW;
		width1 = width - 1;
		// perspective is corrected exactly every spanStep pixels, linear in between
		spanStep = 8;
		double r1b = 1.0 / spanStep;
		for (int y = 0; y < height; y++)
		{
			int divCount = 0;
			for (int i = 0; i < edgeCount; i++)
			{
				// An edge counts for row y only when y lies strictly between its endpoints'
				// screenY.
				if ((y > divisions[i].first.screenY) && (y < divisions[i].second.screenY))
				{
					double r1 = (y - divisions[i].first.screenY) / divisions[i].deltaY;
					reps[divCount].right = divisions[i].first.screenX + r1 * divisions[i].deltaX;
					reps[divCount].left = divisions[i].first.extentY + r1 * divisions[i].deltaExtentY;
					reps[divCount].top = divisions[i].first.heading + r1 * divisions[i].deltaHeading;
					reps[divCount].bottom = divisions[i].first.extentZ + r1 * divisions[i].deltaExtentZ;
					divCount++;
				}
			}
			if (divCount <= 1)
			{
				continue;
			}
			if (reps[0].right == reps[1].right)
			{
				continue;
			}			
			if (reps[0].right > reps[1].right)
			{
				in[1] = reps[0];
				in[0] = reps[1];
			}
			else
			{
				in[0] = reps[0];
				in[1] = reps[1];
			}
			// Rounds up to the first pixel at or right of the crossing, then clamps to 0..width,
			// so 3.2 gives 4 and 5.0 stays 5. Pixels xStart..xEnd-1 are filled.
			int xStart = (int)in[0].right;
			if (xStart < in[0].right)
			{
				xStart = xStart + 1;
			}
			if (xStart < 0)
			{
				xStart = 0;
			}
			else if (xStart > width)
			{
				xStart = width;
			}
			int xEnd = (int)in[1].right;
			if (xEnd < in[1].right)
			{
				xEnd = xEnd + 1;
			}
			if (xEnd < 0)
			{
				xEnd = 0;
			}
			else if (xEnd > width)
			{
				xEnd = width;
			}
			double dLeft = in[1].left - in[0].left;
			double dTop = in[1].top - in[0].top;
			double dBottom = in[1].bottom - in[0].bottom;
			int o = y*width + xStart;
			double invSpan = 1.0/(in[1].right - in[0].right);
			double r = (xStart - in[0].right)*invSpan;
			double zStart = in[0].bottom + r*dBottom;
			double uStart = in[0].left + r*dLeft;
			double vStart = in[0].top + r*dTop;
			int spanWidth = xEnd - xStart;
			// Only guards the divisions below; when xEnd equals xStart, the while loop draws
			// nothing.
			if (spanWidth == 0)
			{
				spanWidth = 1;
			}
			r = (in[1].right - xEnd)*invSpan;
			double zEnd = in[1].bottom - r*dBottom;
			double uEnd = in[1].left - r*dLeft;
			double vEnd = in[1].top - r*dTop;
			double zStep = spanStep*(zEnd - zStart) / spanWidth;
			double uStep = spanStep*(uEnd - uStart) / spanWidth;
			double vStep = spanStep*(vEnd - vStart) / spanWidth;
			double rz = 1.0 / zStart;
			double u = uStart*rz;
			double v = vStart*rz;
			double srcX = u*iW;
			double srcY = v*iH;
			int x = xStart;
			while (x < xEnd)
			{
				zStart += zStep;
				uStart += uStep;
				vStart += vStep;
				// Exact perspective divide at the end of each chunk; inside the chunk, srcX and
				// srcY move by one eighth of the difference per pixel.
				double rzNext = 1.0/zStart;
				double uNext = uStart*rzNext;
				double vNext = vStart*rzNext;
				double nextX = uNext*iW1;
				double nextY = vNext*iH1;
				double stepX = (nextX - srcX)*r1b;
				double stepY = (nextY - srcY)*r1b;
				int x1 = x + spanStep;
				if(x1 > xEnd)
				{
					x1 = xEnd;
				}
				for (; x < x1; x++)
				{
					int ix = (int)srcX;
					int iy = (int)srcY;
					int fracX = (int)((srcX - ix)*1024.0);
					int invFracX = 1024 - fracX;
					int invFracY = 1024 - (int)((srcY - iy)*1024.0);
					// bilinear weights in 1/1024 units
					int wTL = invFracX*invFracY >> 10;
					// From the sums, wBL = invFracX·fracY, wTR = invFracY·fracX and wBR =
					// fracX·fracY, which with wTL total 1024. Example: fracX 256 and fracY 512
					// give 384, 384, 128, 128.
					int wBL = invFracX - wTL;
					int wTR = invFracY - wTL;
					int wBR = fracX - wTR;
					int tl, bl, tr, br;
					// At the last column or row, neighbour indices collapse onto the edge texel,
					// so reads stay inside the level.
					if (ix < iW1)
					{
						if (iy < iH1)
						{
							tl = ix + iy*iW;
							bl = tl + iW;
							tr = tl + 1;
							br = tr + iW;
						}
						else
						{
							tl = ix + iH1*iW;
							bl = tl;
							tr = tl + 1;
							br = tr;
						}
					}
					else if (iy < iH1)
					{
						tl = iW1 + iy*iW;
						bl = tl + iW;
						tr = tl;
						br = bl;
					}
					else
					{
						tl = iW1 + iH1*iW;
						bl = tl;
						tr = tl;
						br = tl;
					}
					// 131072 is 128 × 1024, which restores the +128 offset before the shift; four
					// texels of -128 give 0. The + binds tighter than >>, so the whole sum is
					// shifted.
					int red = r0B[tl]*wTL + r0B[bl]*wBL + r0B[tr]*wTR + r0B[br]*wBR + 131072 >> 10;
					int green = g0B[tl]*wTL + g0B[bl]*wBL + g0B[tr]*wTR + g0B[br]*wBR + 131072 >> 10;
					int blue = b0B[tl]*wTL + b0B[bl]*wBL + b0B[tr]*wTR + b0B[br]*wBR + 131072 >> 10;
					output[o++] = 0xff000000 | red << 16 | green << 8 | blue;
					srcX += stepX;
					srcY += stepY;
				}
				// Resyncs to the exact end-of-chunk coordinates so that linear drift cannot build
				// up.
				srcX = nextX;
				srcY = nextY;
			}
		}
	}		
	
	public void updateQuads(double xa,double xb,double ya,double yb)
	{
		for(int i=0; i<4; i++)
		{
			quads[i].rotatePitch(xa,xb,ya,yb);
		}
	}
	
	/**
	 * Corners on the kept side are copied, and each edge that crosses the plane adds a vertex
	 * there, keeping the order around the polygon.
	 */
	public void clipQuads(double limit)
	{
		edgeCount = 0;
		for(int i=0; i<4; i++)
		{
			if(quads[i].camY > limit)
			{
				edges[edgeCount].copyFrom(quads[i]);
				edgeCount++;
			}
			Vertex3D v = quads[(i+1)%4];
			if((quads[i].camY > limit) != (v.camY > limit))
			{
				// r / r1 is the fraction along the edge where camY reaches limit; r1 is nonzero
				// because the endpoints lie on opposite sides. Example: camY 0.5 and 2.0 with
				// limit 1 give 0.5 / 1.5 = 1/3.
				double r = limit - quads[i].camY;
				double r1 = v.camY - quads[i].camY;
				edges[edgeCount].setValues(quads[i].camX + r*(v.camX - quads[i].camX)/r1,
										   quads[i].camZ + r*(v.camZ - quads[i].camZ)/r1,
										   limit,
										   quads[i].depth + r*(v.depth - quads[i].depth)/r1,
										   quads[i].scale + r*(v.scale - quads[i].scale)/r1);
				edgeCount++;
			}
		}
	}
}
