/*
 * Opens a resizable window holding a 480 by 480 terrain canvas and lets the user click out up to
 * max_points positions. Each click on the canvas or on its surrounding panel goes through
 * addPoint, which appends the click coordinates to the x and y arrays and hands them, with the
 * count, to the canvas. The canvas then redraws the terrain with a closed outline through every
 * point so far. Painting the frame is delegated to the canvas, and closing the window ends the
 * process.
 */
package VellaNo;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class TerrainApplication extends Frame 
{
	LeafTerrainGenerator gen;
	TerrainCanvas canvas;
	int max_points = 100;
	/**
	 * Sized once from max_points when the object is built, so changing max_points later does not
	 * grow them; only the first num_points entries hold clicks.
	 */
	int [] x = new int [max_points];
	int [] y = new int[max_points];
	int num_points = 0;

    private Panel panel1;

public TerrainApplication() 
{
	// initComponents must run first because it creates panel1, which the canvas is added to below.
	initComponents();
	setSize(500, 500);
	setResizable(true);
	
	gen = new LeafTerrainGenerator();
	canvas = new TerrainCanvas(480, 480, gen);
	panel1.add(canvas);
	canvas.addMouseListener(new MouseAdapter() 
    {
		public void mouseClicked(MouseEvent evt) 
        {
			canvasMouseClicked(evt);
		}
	});
}


private void initComponents () {
    panel1 = new Panel();

    addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent evt) {
            formMouseClicked(evt);
        }
    }
    );
    addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent evt) {
            exitForm(evt);
        }
    }
    );

    panel1.setLayout(new BorderLayout());

    panel1.addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent evt) {
            panel1MousePressed(evt);
        }
        public void mouseClicked(MouseEvent evt) {
            panel1MouseClicked(evt);
        }
    }
    );

    add(panel1, "Center");

    pack();
}

	final void panel1MousePressed (MouseEvent evt) {
		System.out.println("panel1MousePressed");
	}

	final void formMouseClicked (MouseEvent evt) {
		System.out.println("in formMouseClicked");
	}

	final void panel1MouseClicked (MouseEvent evt) {
		System.out.println("in panel1MouseClicked");
		addPoint(evt.getX(), evt.getY());
		
	}

	final void canvasMouseClicked (MouseEvent evt)
	{
		System.out.println("in canvasMouseClicked");
		addPoint(evt.getX(), evt.getY());
	}
                                         
    final void exitForm(WindowEvent evt) {
        System.exit (0);
    }

/**
 * The main entry point for the application. 
 * @param args Array of parameters passed to the application
 * via the command line.
 */
	public static void main(String[] args) 
	{
		new TerrainApplication().show();
	}


public void paint(Graphics g)
{
	System.out.println("in TerrainApplication.paint");
	canvas.paint(g);

}

public void addPoint(int X, int Y)
{
	// ignore points once the point arrays are full
	if (num_points >= max_points) return;
	x[num_points] = X;
	y[num_points] = Y;
	num_points ++;
	// The canvas gets these same arrays, not copies, and reads only the first num_points entries.
	canvas.update(x,y, num_points);
}
}
