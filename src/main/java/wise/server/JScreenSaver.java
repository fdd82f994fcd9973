/*
 * Shows a full-screen, undecorated, cursorless window and draws frames into it with double
 * buffering until any key or mouse event arrives. It then restores the screen and ends the
 * process. Input events arrive on the AWT event thread and clear the volatile isRunning flag that
 * the render loop polls. The package-private init, draw, exit and edit hooks are the points where
 * a screen saver's behaviour goes, and main calls edit for a first argument of -edit and exec for
 * anything else.
 */
package wise.server;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.DisplayMode;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

public class JScreenSaver implements KeyListener,MouseListener,MouseMotionListener {

  GraphicsDevice device;
  JFrame frame;
  volatile boolean isRunning =true;

  /**
   * Creates a fully transparent cursor, so full-screen mode
   * shows no cursor.
   */
  public static Cursor getNullCursor() {
      // A 16×16 image filled with fully transparent pixels becomes the cursor image.
      BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = image.createGraphics();
      g2.setColor(new Color(0, 0, 0, 0));
      g2.fillRect(0, 0, 16, 16);
      g2.dispose();
      Cursor transparentCursor =
          Toolkit.getDefaultToolkit().createCustomCursor
          (image, new Point(0, 0), "null_cursor");
      return transparentCursor;
  }

  protected void exec(){
    try {
      GraphicsEnvironment ge
          = GraphicsEnvironment.getLocalGraphicsEnvironment();
      device = ge.getDefaultScreenDevice();

      // Enter full-screen mode:
      GraphicsConfiguration gc = device
              .getDefaultConfiguration();
      frame = new JFrame("JScreenSaver", gc);
      frame.setIgnoreRepaint(true);
      frame.setUndecorated(true);

      device.setFullScreenWindow(frame);
    }
    catch( Exception e ) {
      e.printStackTrace();
      // If entering full-screen fails, the screen is handed back and the process exits before the
      // listeners are attached.
      if (device != null) device.setFullScreenWindow(null);
      System.exit(0);
    }
    // The listeners are registered on the frame so that any input ends the loop.
    frame.setCursor(getNullCursor());
    frame.addKeyListener(this);
    frame.addMouseListener(this);
    frame.addMouseMotionListener(this);

    try {

      // Two buffers let each frame be drawn off-screen and then shown in one step.
      frame.createBufferStrategy( 2 );
      BufferStrategy bufferStrategy =
          frame.getBufferStrategy();

      //create any resources for the demo.
      init();

      // loop until a key or mouse event sets isRunning to false.
      isRunning=true; // set the loop running.
      while( isRunning ){
        Graphics g = bufferStrategy.getDrawGraphics();
        // A frame whose buffer contents were lost is skipped, and the loop simply draws again.
        if (!bufferStrategy.contentsLost()) {
          draw( (Graphics2D)g );
          bufferStrategy.show();
        }
        // The graphics object is released every pass, whether the frame was drawn or not.
        g.dispose();
      }
    }
    catch( IllegalStateException ex ) {
      ex.printStackTrace();
    }

      //dispose all resources now!
      exit();
      // Full-screen mode is left and the cursor restored before the JVM is exited.
      device.setFullScreenWindow(null);
      frame.setCursor(null);
      System.exit( 0 );
  }

  /**
   * Tries the requested modes in order of preference and sets the first one the device lists with
   * the same width, height and bit depth, ignoring refresh rate. Returns the mode that was set, or
   * null when mode changes are unsupported or nothing matches.
   */
  public DisplayMode changeDisplayMode( DisplayMode[] requestedModes ) {
    if (device.isDisplayChangeSupported()) {
        DisplayMode[] modes = device.getDisplayModes();

        // Go through the list of desired display
        // modes in order of preference until
        // we find one that is supported
        //
        for( int i= 0; i<requestedModes.length; i++ ){
          for (int j=0; j<modes.length; j++) {
            if (
                modes[j].getWidth() == requestedModes[i].getWidth()
                && modes[j].getHeight() == requestedModes[i].getHeight()
                && modes[j].getBitDepth() == requestedModes[i].getBitDepth()
               ) {

                // found a supported, desired, mode.
                // set it!
                device.setDisplayMode( modes[j] );

                // return the mode that was selected
                return modes[j];
            }
          }
        }
    }
    return null;
  }

  /**
   * Every key callback ends the render loop, so any key press quits.
   */
  public void key() {
    isRunning=false;
  }
  public void keyPressed( KeyEvent e ) {
    key();
  }
  public void keyReleased( KeyEvent e ) {
    key();
  }
  public void keyTyped( KeyEvent e ) {
    key();
  }
  public void mouseClicked( MouseEvent e ) {
    isRunning=false;
  }
  /**
   * Even the pointer entering or leaving the window counts as activity and ends the loop.
   */
  public void mouseEntered( MouseEvent e ) {
    isRunning=false;
  }
  public void mouseExited( MouseEvent e ) {
    isRunning=false;
  }
  public void mousePressed( MouseEvent e ) {
    isRunning=false;
  }
  public void mouseReleased( MouseEvent e ) {
    isRunning=false;
  }
  public void mouseDragged( MouseEvent e ) {
      System.out.println("setting isRunning to false");
    isRunning=false;
  }
  /**
   * Any pointer movement ends the loop.
   */
  public void mouseMoved( MouseEvent e ) {
    isRunning=false;
  }
  public JFrame getJFrame() {
    return frame;
  }

  void init() { }
  /**
   * Fills the frame black and draws a white label at (100, 100) each frame.
   */
  void draw( Graphics2D g2 ) {
    int w = frame.getWidth();
    int h = frame.getHeight();
    g2.setColor( Color.black );
    g2.fillRect( 0, 0, w, h );
    g2.setColor( Color.white );
    g2.drawString(
      "JSServer.draw(Graphics2D)",
      100, 100
    );
  }
  void exit() { }
  void edit() { }
  public static void main( String[] args ) {
    JScreenSaver saver = new JScreenSaver();
    if( args.length>0 &&
      args[0].equals("-edit") ) {
      saver.edit();
    }
    else {
      saver.exec();
    }
  }
}
