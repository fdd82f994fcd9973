/*
 * Keeps a w by h array of packed RGB pixels that the terrain generator fills and that click
 * outlines are drawn onto. The pixels are shown through an image built from a producer sharing
 * that array. producer.update() is called after each change, and paint just draws the image at the
 * origin.
 */
package VellaNo;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;

public class TerrainCanvas extends Canvas 
{
LeafTerrainGenerator gen;
int  w,h;
int [] screen;
ColorModel cm = new DirectColorModel(32, 0xff0000, 0x00ff00, 0x0000ff); 
LeafImageProducer producer;
Image image;

public TerrainCanvas(int width, int height, LeafTerrainGenerator g) 
{
	w = width;
	h = height;
	gen = g;
	
	screen = new int[w*h];
	producer = new LeafImageProducer(w, h, cm, screen);
	image = createImage(producer);

	gen.paint(screen, w, h);
	producer.update();
}


public void paint(Graphics g)
{
	g.drawImage(image, 0, 0, this);
}

public void update(int [] x, int[] y, int num_points)
{
	// Repainting the terrain first wipes the previous outline, so each call shows only the current
	// set of points.
	gen.paint(screen, w, h);
	// draw a closed outline through the points
	for (int i=0; i<num_points; i++)
	{
		int x1 = x[i];
		int y1 = y[i];
		// The modulo joins the last point back to the first: with 3 points the segments are 0-1,
		// 1-2 and 2-0, and with 1 point the segment has zero length and draws nothing.
		int x2 = x[(i + 1) % num_points];
		int y2 = y[(i + 1) % num_points];
		plotLine(screen, x1, y1, x2, y2, Color.black.getRGB());
		
	}
	producer.update();
}

/**
 * Steps along the longer axis. The far endpoint is not plotted. Pixels outside the w by h screen,
 * such as those towards a click beyond it, are not plotted.
 */
public void plotLine(int []screen, int x1, int y1, int x2, int y2, int colour)
{
	double dx = (double)x1 - x2;
	double dy = (double)y1 - y2;
	if (Math.abs(dx) > Math.abs(dy))
	{
		if (x2 < x1)
		{
			int temp = x1;
			x1 = x2;
			x2 = temp;
			temp = y1;
			y1 = y2;
			y2 = temp;
		}

		double gradient = dy/dx;
		double iy = y1;
		for (int ix = x1; ix < x2; ix++)
		{
			if (ix >= 0 && ix < w && iy >= 0 && (int)iy < h) screen[ix + ((int)iy) * w] = colour;
			iy += gradient;
		}
	}
	else
	{
		if (y2 < y1)
		{
			int temp = x1;
			x1 = x2;
			x2 = temp;
			temp = y1;
			y1 = y2;
			y2 = temp;
		}

		double gradient = dx/dy;
		double ix = x1;
		for (int iy = y1; iy < y2; iy ++)
		{
			if (ix >= 0 && (int)ix < w && iy >= 0 && iy < h) screen[(int)ix + iy * w] = colour;
			ix += gradient;
		}
	}
}

}
