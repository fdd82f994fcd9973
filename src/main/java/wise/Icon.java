package wise;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;

/**
 * A simple canvas that displays one of two icon images
 *
 */


public class Icon extends Canvas {

    Image image1 = null,
	image2 = null;

    int show = 1;

    /**
     * With this constructor image2 stays null, so only show(1) draws an image that was set here.
     */
    public Icon(Image image) {
	image1 = image;
    }

    public Icon(Image image_1, Image image_2) {
	image1 = image_1;
	image2 = image_2;
    }

    public void paint(Graphics g) {
	if (show == 1)
	    g.drawImage(image1, 0, 0, this);
	else
	    g.drawImage(image2, 0, 0, this);
    } // paint

    // 1 shows the first image, anything else the second
    public void show(int show_icon) {
	show = show_icon; repaint();
    } // show

} // class
