/*
 * Fills a flat-coloured, depth-tested triangle into an int screen buffer with the same 16.16
 * fixed-point two-pass edge walking as LeafTextureRenderer, without texturing. Each drawn pixel
 * gets current_shading as its colour and its interpolated depth. clear and set reset the colour
 * and depth buffers, and the second clear copies a background image instead of black.
 */
package VellaNo;

public class LeafTriangleRenderer
{
	public static final void plot(int[] screen, int[] zbuffer, int width, int height, int[] X1, int[] X2, int[] X3,
		int current_shading)
	{
		// Unlike the textured version, this drops the triangle if any vertex lies on the screen
		// border or outside it, so only fully interior triangles are drawn.
		if (X1[0] <= 0 || X1[0] >= width || X1[1] <= 0 || X1[1] >= height || X2[0] <= 0 || X2[0] >= width || X2[1] <= 0 || X2[1] >= height || X3[0] <= 0 || X3[0] >= width || X3[1] <= 0 || X3[1] >= height) return;
		int[][] x = new int[3][3];
		// The caller's arrays are referenced, not copied; they are only read here.
		x[0] = X1;
		x[1] = X2;
		x[2] = X3;
		// sort vertex indices by ascending y
		int[] p = new int[]{0, 1, 2};
		boolean finished = false;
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
		int dx1 = 0;
		int cx1 = (x1 << 16);
		int dz1 = 0;
		int cz1 = (z1 << 16);
		if (y2 - y1 != 0)
		{
			dx1 = ((x2 - x1) << 16) / (y2 - y1);
			dz1 = ((z2 - z1) << 16) / (y2 - y1);
		}
		int x3 = x[p2][0];
		int y3 = x[p2][1];
		int z3 = x[p2][2];
		int x4 = x[finish2][0];
		int y4 = x[finish2][1];
		int z4 = x[finish2][2];
		int dx2 = 0;
		int cx2 = (x3 << 16);
		int dz2 = 0;
		int cz2 = (z3 << 16);
		if (y4 - y3 != 0)
		{
			dx2 = ((x4 - x3) << 16) / (y4 - y3);
			dz2 = ((z4 - z3) << 16) / (y4 - y3);
		}
		int cy = y1;
		while (counter < 2)
		{
			while (cy < y2 && cy < y4)
			{
				int cx = (cx1 >> 16);
				int cxe = (cx2 >> 16);
				int dx = 1;
				int diffx = cxe - cx;
				if (cx > cxe)
				{
					dx = -1;
					diffx = cx - cxe;
				}
				int czz = cz1;
				int dzz = 0;
				if (diffx > 0) dzz = (cz2 - cz1)/diffx;

				int offset1 = cy*width;
				while (cx != cxe)
				{
					int offset = cx + offset1;
					int current_z = (czz >> 16);
					// Smaller depth wins; no near limit is applied here, unlike the textured
					// renderer's 400.
					if (cx >= 0 && cx < width && cy >= 0 && cy < height && zbuffer[offset] > current_z)
					{
						screen[offset] = current_shading;
						zbuffer[offset] = current_z;
					}
					cx += dx;
					czz += dzz;
				}
				cy++;
				cx1 += dx1;
				cx2 += dx2;
				cz1 += dz1;
				cz2 += dz2;
			}
			// Replaces whichever edge ended with the edge from its end vertex to the third vertex,
			// and the second pass then runs to the bottom vertex.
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
				dx1 = 0;
				cx1 = (x1 << 16);
				dz1 = 0;
				cz1 = (z1 << 16);
				if (y2 - y1 != 0)
				{
					dx1 = ((x2 - x1) << 16) / (y2 - y1);
					dz1 = ((z2 - z1) << 16) / (y2 - y1);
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
				dx2 = 0;
				cx2 = (x3 << 16);
				dz2 = 0;
				cz2 = (z3 << 16);
				if (y4 - y3 != 0)
				{
					dx2 = ((x4 - x3) << 16) / (y4 - y3);
					dz2 = ((z4 - z3) << 16) / (y4 - y3);
				}
			}
			counter++;
		}
	}

	public static final void clear(int[] screen)
	{
		for (int i = 0; i < screen.length; i++)
		{
			screen[i] = 0;
		}
	}
	/**
	 * background_image must hold at least screen.length entries, since it is copied pixel for
	 * pixel.
	 */
	public static final void clear(int[] screen, int[] background_image)
	{
		for (int i = 0; i < screen.length; i++)
		{
			screen[i] = background_image[i];
		}
	}

	public static final void set(int[] zbuffer)
	{
		// Marks every pixel with depth 1000000, so any pixel nearer than that passes its first
		// depth test.
		for (int i = 0; i < zbuffer.length; i++)
			zbuffer[i] = 1000000;
	}
}
