/*
 * Rasterizes one textured, depth-tested triangle into a packed RGB int screen buffer, using 16.16
 * fixed-point scanline edge walking, bilinear texel filtering and one shading factor for the whole
 * triangle. Each vertex is an integer screen x, y and depth, and each texture coordinate is a
 * fraction of the texture size. plot only draws where the stored depth is larger than the new one,
 * so clear and set must reset the colour and depth buffers before a frame's plot calls.
 */
package VellaNo;

public class LeafTextureRenderer
{
	public static final void plot(int[] screen, int[] zbuffer, int width, int height, int[] X1, int[] X2, int[] X3,
		int[] texture, int tex_width, int tex_height, double[] t1, double[] t2, double[] t3, int shading)
	{

		// Returns early only when every vertex has both coordinates out of range; a triangle with
		// any coordinate in range goes on, and each pixel is clipped on its own below.
		if ((X1[0] > width || X1[0] < 0) && (X1[1] > height || X1[1] < 0) &&
			(X2[0] > width || X2[0] < 0) && (X2[1] > height || X2[1] < 0) &&
			(X3[0] > width || X3[0] < 0) && (X3[1] > height || X3[1] < 0)) return;
		// Vertices and texture coordinates are copied element by element into local arrays, so the
		// seam shifts below change only these copies and not the caller's arrays.
		int[][] x = new int[3][3];
		x[0][0] = X1[0];
		x[0][1] = X1[1];
		x[0][2] = X1[2];
		x[1][0] = X2[0];
		x[1][1] = X2[1];
		x[1][2] = X2[2];
		x[2][0] = X3[0];
		x[2][1] = X3[1];
		x[2][2] = X3[2];
		double[][] t = new double[3][2];
		t[0][0] = t1[0];
		t[0][1] = t1[1];
		t[1][0] = t2[0];
		t[1][1] = t2[1];
		t[2][0] = t3[0];
		t[2][1] = t3[1];
		// sort vertex indices by ascending y
		int[] p = new int[]{0, 1, 2};
		boolean finished = false;
		// Bubble sort over three indices; only p[0], the topmost vertex, is used afterwards.
		while (!finished)
		{
			finished = true;
			for (int i = 0; i < 2; i++)
			{
				if (x[p[i]][1] > x[p[i + 1]][1])
				{
					int tp = p[i];
					p[i] = p[i + 1];
					p[i + 1] = tp;
					finished = false;
				}
			}
		}
		// Both edges start at the top vertex: edge 1 runs to the vertex before it in index order
		// and edge 2 to the one after it. With top index 0, edge 1 goes 0→2 and edge 2 goes 0→1.
		int p1 = p[0];
		int p2 = p[0];
		int counter = 0;
		int finish1 = (p1 + 2) % 3;
		int finish2 = (p2 + 1) % 3;
		int x1 = x[p1][0];
		int y1 = x[p1][1];
		int z1 = x[p1][2];
		int x2 = x[finish1][0];
		int y2 = x[finish1][1];
		int z2 = x[finish1][2];
		// shift texture coordinates so that edges do not wrap across the texture seam
		double tdx = t[0][0] - t[1][0];
		double tdy = t[0][1] - t[1][1];
		// When two coordinates differ by more than half the texture, the smaller one gets 1.0
		// added. For example, u values 0.95 and 0.05 give tdx 0.9, so 0.05 becomes 1.05 and the
		// edge spans 0.1 instead of 0.9; the modulo on texel indices below wraps it back.
		if (tdx > 0.5)
			t[1][0] += 1.0;
		else if (tdx < -0.5)
			t[0][0] += 1.0;
		if (tdy > 0.5)
			t[1][1] += 1.0;
		else if (tdy < -0.5)
			t[0][1] += 1.0;
		tdx = t[1][0] - t[2][0];
		tdy = t[1][1] - t[2][1];
		if (tdx > 0.5)
			t[2][0] += 1.0;
		else if (tdx < -0.5)
			t[1][0] += 1.0;
		if (tdy > 0.5)
			t[2][1] += 1.0;
		else if (tdy < -0.5)
			t[1][1] += 1.0;
		tdx = t[0][0] - t[2][0];
		tdy = t[0][1] - t[2][1];
		if (tdx > 0.5)
			t[2][0] += 1.0;
		else if (tdx < -0.5)
			t[0][0] += 1.0;
		if (tdy > 0.5)
			t[2][1] += 1.0;
		else if (tdy < -0.5)
			t[0][1] += 1.0;
		int tx1 = (int)(t[p1][0]*tex_width);
		int ty1 = (int)(t[p1][1]*tex_height);
		int tx2 = (int)(t[finish1][0]*tex_width);
		int ty2 = (int)(t[finish1][1]*tex_height);
		int dx1 = 0;
		// Edge state is 16.16 fixed point: c* is the current value and d* the step per scanline.
		// For example, x1 = 10 and x2 = 30 over 10 rows give dx1 = (20 << 16) / 10 = 131072, which
		// is two pixels per row.
		int cx1 = (x1 << 16);
		int dz1 = 0;
		int cz1 = (z1 << 16);
		int dtx1 = 0;
		int ctx1 = (tx1 << 16);
		int dty1 = 0;
		int cty1 = (ty1 << 16);
		// A horizontal edge keeps zero steps, which also avoids a division by zero.
		if (y2 - y1 != 0)
		{
			dx1 = ((x2 - x1) << 16) / (y2 - y1);
			dz1 = ((z2 - z1) << 16) / (y2 - y1);
			dtx1 = ((tx2 - tx1) << 16) / (y2 - y1);
			dty1 = ((ty2 - ty1) << 16) / (y2 - y1);
		}
		int x3 = x[p2][0];
		int y3 = x[p2][1];
		int z3 = x[p2][2];
		int x4 = x[finish2][0];
		int y4 = x[finish2][1];
		int z4 = x[finish2][2];
		int tx3 = (int)(t[p2][0]*tex_width);
		int ty3 = (int)(t[p2][1]*tex_height);
		int tx4 = (int)(t[finish2][0]*tex_width);
		int ty4 = (int)(t[finish2][1]*tex_height);
		int dx2 = 0;
		int cx2 = (x3 << 16);
		int dz2 = 0;
		int cz2 = (z3 << 16);
		int dtx2 = 0;
		int ctx2 = (tx3 << 16);
		int dty2 = 0;
		int cty2 = (ty3 << 16);
		if (y4 - y3 != 0)
		{
			dx2 = ((x4 - x3) << 16) / (y4 - y3);
			dz2 = ((z4 - z3) << 16) / (y4 - y3);
			dtx2 = ((tx4 - tx3) << 16) / (y4 - y3);
			dty2 = ((ty4 - ty3) << 16) / (y4 - y3);
		}
		int cy = y1;
		// The first pass fills from the top vertex until one edge ends. That edge is then replaced
		// and the second pass fills down to the bottom vertex.
		while (counter < 2)
		{
			// Stops at the end of whichever edge is shorter in y, so the ending row of each pass
			// is not drawn here.
			while (cy < y2 && cy < y4)
			{
				int cx = (cx1 >> 16);
				int cxe = (cx2 >> 16);
				int dx = 1;
				int diffx = cxe - cx;
				// Each span is walked from edge 1 towards edge 2 in either direction, and the
				// pixel at cxe itself is not drawn.
				if (cx > cxe)
				{
					dx = -1;
					diffx = cx - cxe;
				}
				int ctxx = ctx1;
				int ctyy = cty1;
				int dtxx = 0;
				int dtyy = 0;
				// Texture and depth steps are divided by the pixel count so they reach edge 2's
				// values at cxe; a zero-width span skips the division.
				if (diffx > 0)
				{
					dtxx = (ctx2 - ctx1)/diffx;
					dtyy = (cty2 - cty1)/diffx;
				}
				int czz = cz1;
				int dzz = 0;
				if (diffx > 0) dzz = (cz2 - cz1)/diffx;

				int offset1 = cy*width;
				while (cx != cxe)
				{
					int offset = cx + offset1;
					int current_z = (czz >> 16);
					// Smaller depth is nearer. A pixel is written only if it beats the stored
					// depth and its depth exceeds 400. The bounds test comes first, so an
					// off-screen offset never indexes the buffers.
					if (cx >= 0 && cx < width && cy >= 0 && cy < height && zbuffer[offset] > current_z && current_z > 400.0)
					{
						// bilinear filtering over the four neighbouring texels
						int tex_x = (ctxx >> 16) % tex_width;
						int tex_y = (ctyy >> 16) % tex_height;
						int tex_x2 = tex_x;
						int tex_set1 = tex_x + tex_y*tex_width;
						tex_x = (tex_x + 1) % tex_width;
						int tex_set2 = tex_x + tex_y*tex_width;
						tex_y = (tex_y + 1) % tex_height;
						int tex_set3 = tex_x + tex_y*tex_width;
						tex_x = tex_x2;
						int tex_set4 = tex_x + tex_y*tex_width;
						// The low 16 fraction bits shifted right by 6 give 10-bit weights from 0
						// to 1023, so every product of two weights stays below 1 << 20 and >> 20
						// normalises the blend. For example, fractions 0.5 and 0.25 give weight1
						// 512, weight2 256 and w1 = 512 * 768.
						int weight1 = (ctxx&65535) >> 6;
						int weight2 = (ctyy&65535) >> 6;
						int weight3 = 1024 - weight1;
						int weight4 = 1024 - weight2;
						int colour1 = texture[tex_set1];
						int colour2 = texture[tex_set2];
						int colour3 = texture[tex_set3];
						int colour4 = texture[tex_set4];
						int r1 = (colour1&16711680) >> 16;
						int g1 = (colour1&65280) >> 8;
						int b1 = (colour1&255);
						int r2 = (colour2&16711680) >> 16;
						int g2 = (colour2&65280) >> 8;
						int b2 = (colour2&255);
						int r3 = (colour3&16711680) >> 16;
						int g3 = (colour3&65280) >> 8;
						int b3 = (colour3&255);
						int r4 = (colour4&16711680) >> 16;
						int g4 = (colour4&65280) >> 8;
						int b4 = (colour4&255);
						// w1 to w4 pair with the texels at (x, y), (x+1, y), (x+1, y+1) and (x,
						// y+1); each weight is the product of the opposite fractions.
						int w1 = weight3*weight4;
						int w2 = weight1*weight4;
						int w3 = weight1*weight2;
						int w4 = weight3*weight2;
						int red = (r1*w1 + r2*w2 + r3*w3 + r4*w4)>>20;
						int green = (g1*w1 + g2*w2 + g3*w3 + g4*w4)>>20;
						int blue = (b1*w1 + b2*w2 + b3*w3 + b4*w4)>>20;
						// When tex_set1 falls outside the texture, the texel coordinates are
						// printed and no colour is written, though the depth below is still
						// stored.
						if (tex_set1 < tex_width*tex_height && tex_set1 >= 0)
						{
							// shading is 16.16 with 65536 as full brightness, so red 200 at
							// shading 32768 becomes 100.
							red = (red*shading)>>16;
							green = (green*shading)>>16;
							blue = (blue*shading)>>16;
							screen[offset] = ((red << 16)|((green << 8)|blue));
						}
						else {
							System.out.println("ctxx = "+(ctxx>>16)+", ctyy = "+(ctyy>>16));
						}
						zbuffer[offset] = current_z;
					}
					cx += dx;
					ctxx += dtxx;
					ctyy += dtyy;
					czz += dzz;
				}
				cy++;
				cx1 += dx1;
				cx2 += dx2;
				cz1 += dz1;
				cz2 += dz2;
				ctx1 += dtx1;
				cty1 += dty1;
				ctx2 += dtx2;
				cty2 += dty2;
			}
			// If edge 1 ended, it is replaced by the edge from its end vertex on to the third
			// vertex; otherwise edge 2 is. For example, with top 0, edge 1 (0→2) becomes 2→1. The
			// new state is rebuilt from the vertices rather than the stepped values.
			if (cy == y2)
			{
				p1 = finish1;
				finish1 = (p1 + 2) % 3;
				x1 = x[p1][0];
				y1 = x[p1][1];
				z1 = x[p1][2];
				x2 = x[finish1][0];
				y2 = x[finish1][1];
				z2 = x[finish1][2];
				tx1 = (int)(t[p1][0]*tex_width);
				ty1 = (int)(t[p1][1]*tex_height);
				tx2 = (int)(t[finish1][0]*tex_width);
				ty2 = (int)(t[finish1][1]*tex_height);
				dx1 = 0;
				cx1 = (x1 << 16);
				dz1 = 0;
				cz1 = (z1 << 16);
				dtx1 = 0;
				ctx1 = (tx1 << 16);
				dty1 = 0;
				cty1 = (ty1 << 16);
				if (y2 - y1 != 0)
				{
					dx1 = ((x2 - x1) << 16) / (y2 - y1);
					dz1 = ((z2 - z1) << 16) / (y2 - y1);
					dtx1 = ((tx2 - tx1) << 16) / (y2 - y1);
					dty1 = ((ty2 - ty1) << 16) / (y2 - y1);
				}
			}
			else
			{
				p2 = finish2;
				finish2 = (p2 + 1) % 3;
				x3 = x[p2][0];
				y3 = x[p2][1];
				z3 = x[p2][2];
				x4 = x[finish2][0];
				y4 = x[finish2][1];
				z4 = x[finish2][2];
				tx3 = (int)(t[p2][0]*tex_width);
				ty3 = (int)(t[p2][1]*tex_height);
				tx4 = (int)(t[finish2][0]*tex_width);
				ty4 = (int)(t[finish2][1]*tex_height);
				dx2 = 0;
				cx2 = (x3 << 16);
				dz2 = 0;
				cz2 = (z3 << 16);
				dtx2 = 0;
				ctx2 = (tx3 << 16);
				dty2 = 0;
				cty2 = (ty3 << 16);
				if (y4 - y3 != 0)
				{
					dx2 = ((x4 - x3) << 16) / (y4 - y3);
					dz2 = ((z4 - z3) << 16) / (y4 - y3);
					dtx2 = ((tx4 - tx3) << 16) / (y4 - y3);
					dty2 = ((ty4 - ty3) << 16) / (y4 - y3);
				}
			}
			counter++;
		}
	}

	/**
	 * Fills every pixel with 0, which is black in the packed RGB layout.
	 */
	public static final void clear(int[] screen)
	{
		for (int i = 0; i < screen.length; i++)
		{
			screen[i] = 0;
		}
	}

	/**
	 * 1000000 is the depth an empty pixel compares against, so any pixel nearer than that can be
	 * drawn.
	 */
	public static final void set(int[] zbuffer)
	{
		for (int i = 0; i < zbuffer.length; i++)
			zbuffer[i] = 1000000;
	}
}
