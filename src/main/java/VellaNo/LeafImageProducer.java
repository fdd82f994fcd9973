package VellaNo;

import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Image producer over a canvas's int[] pixels. update() hands the current pixels to the image.
 */
public class LeafImageProducer extends MemoryImageSource
{
	public LeafImageProducer(int w, int h, ColorModel cm, int[] pixels)
	{
		super(w, h, cm, pixels, 0, w);
		setAnimated(true);
	}

	public void update()
	{
		newPixels();
	}
}
