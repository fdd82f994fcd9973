/*
 * Redraws image onto graphics at the origin about every 100 ms, forever. A failed sleep is printed
 * and the loop continues.
 */
package VellaNo;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

public class LeafThread extends Thread
{
	Graphics graphics;
	Image image;
	ImageObserver observer;
	
	public LeafThread(Graphics the_graphics, Image the_image, ImageObserver the_observer)
	{
		graphics = the_graphics;
		image = the_image;
		observer = the_observer;
	}
	public void run()
	{
		while(true)
		{
			if (image != null) graphics.drawImage(image, 0, 0, observer);
			try {Thread.sleep(100);} catch (Exception ex) {ex.printStackTrace();}
		}
	}
};
