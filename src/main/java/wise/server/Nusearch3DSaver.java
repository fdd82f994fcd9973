package wise.server;

import VellaNo.LeafMatrix;
import VellaNo.LeafQuadRenderer;
import VellaNo.LeafSprite;
import VellaNo.LeafTextureSprite;
import VellaNo.LeafVRMLParser;
import VellaNo.SpriteTemplate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.PixelGrabber;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

public class Nusearch3DSaver extends JScreenSaver
{
    private static final int SCREEN_W = 1024;
    private static final int SCREEN_H = 768;

    public DisplayMode requestDisplayModes[] = new DisplayMode[]
    {
        new DisplayMode(SCREEN_W, SCREEN_H, 24, DisplayMode.REFRESH_RATE_UNKNOWN),
        new DisplayMode(SCREEN_W, SCREEN_H, 32, DisplayMode.REFRESH_RATE_UNKNOWN),
        new DisplayMode(SCREEN_W, SCREEN_H, 16, DisplayMode.REFRESH_RATE_UNKNOWN),
        new DisplayMode(SCREEN_W, SCREEN_H, 8, DisplayMode.REFRESH_RATE_UNKNOWN)
    };
    
    int w, h;
    DisplayMode mode;
    int num_sprites = 2;
    int scale = 400;
    int new_count = 200;
    int frame_count = 0;
    long sleep_time = 50;
    String model_dir = "C:\\screensaver\\objects";
    String image_dir = "C:\\screensaver\\images";
    
    LeafSprite[] sprites = new LeafSprite[num_sprites];
    LeafSprite spare_sprite = null;
    SpriteTemplate[] template;
    Vector textures = new Vector();
    Vector tex_widths = new Vector();
    Vector tex_heights = new Vector();
    
    int[] screen;
    int[] zbuffer;
    ColorModel cm = new DirectColorModel(32,0xFF0000,0xFF00,0xFF,0x0);
    Image tex = null;
    BufferedImage buf = null;
    DistributedSpider spider = null;
    long time;
    final static long time_slice = 25; //msecs
    double x, y; //where picture window is
    final static double vel = 10.0;
    double vx = (Math.random() - 0.5) * vel;
    double vy = (Math.random() - 0.5) * vel;
    int W, H;
    boolean do_spidering = false;

    double[] light_vec = new double[]{
        3.0 / 7.07,
        4.0 / 7.07,
        5.0 / 7.07};
    double[] light_pos = new double[]{100.0, 100.0, 100.0};

    int old_x = -1;
    int old_y = -1;

    final static int splash_w = 400;
    final static int splash_h = 275;

    protected static PrintWriter out = null;

    public Nusearch3DSaver() {

    }

// Initialize
    void init() {
        log("sleep_time = " + sleep_time);
        JFrame frame = getJFrame();
        W = frame.getWidth();
        H = frame.getHeight();
        w = H/4;
        h = H/4;
        x = W/2;
        y = H/2;
        zbuffer = new int[w*h];
        buf = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
        screen = ((DataBufferInt) (buf.getRaster().getDataBuffer())).getData();
        // the first frame's time step counts from here
        time = System.currentTimeMillis();
        if(do_spidering) {
            spider = new DistributedSpider();
            Thread t = new Thread(spider);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            updateJar();
        }

    }

    public boolean networkAvailable() {
        //check whether the server can be reached
        boolean result = false;
        try {
            long t1 = System.currentTimeMillis();
            URL url = new URL("http://www.saver-updates.example");
            InputStream in = url.openStream();
            long t2 = System.currentTimeMillis();
            log("got connection in " + (t2 - t1) + "ms");
            result = true;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public void key() {
        try{
            newSpareSprite();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

// Update the jar.
    public void updateJar() {
        long t1 = System.currentTimeMillis();
        String jar_url = "http://www.saver-updates.example/nusearch_saver.jar";
        int read;
        int length = 0;
        String output_filename = "/WINDOWS/nusearch_saver.jar";
        try{
            // written beside the jar, which is replaced only once the download is complete
            FileOutputStream out = new FileOutputStream(output_filename + ".part");
            BufferedOutputStream bos = new BufferedOutputStream(out);
            URL u = new URL(jar_url);
            InputStream in = u.openStream();
            BufferedInputStream bis = new BufferedInputStream(in);
            while((read = bis.read()) != -1) {
                bos.write(read);
                length++;
            }
            bis.close();
            in.close();
            bos.close();
            out.close();
            Files.move(Paths.get(output_filename + ".part"), Paths.get(output_filename), StandardCopyOption.REPLACE_EXISTING);
        } catch(IOException ex) {
            log("Exception downloading jar: " + ex);
        }
        long t2 = System.currentTimeMillis();
        log("time to download jar = " + (t2 - t1) + "ms");
        log("jar length = " + length);
    }

    public void writeOutFile(String contents, String filename) {
        try{
            FileWriter f = new FileWriter(filename);
            f.write(contents);
            f.close();
        } catch(Exception ex) {
            log("exception writing jar = " + ex);
        }
    }
    
    
    // Draw the frame
    void draw(Graphics2D gr) {
        if(!isRunning)
            System.exit(0);
        long t1 = System.currentTimeMillis();
        if(spider != null)
            spider.spiderOnce();
        long t2 = System.currentTimeMillis();
        long spider_time = t2 - t1;
        if(spider_time > sleep_time) {
                log("*** time to spider = " + spider_time);
            }
        if(!isRunning)
            System.exit(0);
        if(spider_time < sleep_time) {
            try{
                Thread.currentThread().sleep(sleep_time - spider_time); 
            } catch(Exception ex) {}
        }
        if(!isRunning)
            System.exit(0);
        if(frame_count++ % new_count == 0) {
            //get a new sprite
            try
            {
                newSpareSprite();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        if(!isRunning)
            System.exit(0);
        updateSprites();
        LeafQuadRenderer.clear(screen);
        LeafQuadRenderer.set(zbuffer);
        t1 = System.currentTimeMillis();
        renderSprites(false);
        t2 = System.currentTimeMillis();
        gr.setColor(Color.black);
        gr.fillRect(0,0,W,H);
        gr.drawImage(buf, (int)x - w/2, (int)y - h/2, null);
    }

    // Free any resources
    void exit() {
        // Do nothing
    }

    void edit() {
        JOptionPane.showMessageDialog(null,
            "nuSearch Screensaver 1.0");
        System.exit(0);
    }

    public static void main(String[] args) {
        try{
            JScreenSaver saver = new Nusearch3DSaver();
            if( (args.length > 0) && args[0].equals("-edit")) {
                saver.edit();
            }
            else {
                saver.exec();
            }
        } catch(Exception ex) {
            JOptionPane.showMessageDialog(null,
                "exception = " + ex);
        }
    }

    public void createSprites() throws Exception {
        try {
            sprites[0] = new LeafSprite();
            File f1 = new File(image_dir);
            String[] texture_urls = f1.list();
            File f2 = new File(model_dir);
            String[] models = f2.list();
            for(int i=0;i<texture_urls.length;i++) {
                if(!isRunning)
                    System.exit(0);
                System.out.println("texture = " + texture_urls[i]);
                if(!texture_urls[i].equals("Thumbs.db")) {
                    String texture_url = image_dir + "\\" + texture_urls[i];
                    long t1 = System.currentTimeMillis();
                    Image tex = Toolkit.getDefaultToolkit().getImage(texture_url);
                    int tex_width = -1;
                    int count = 0;
                    while((tex_width == -1) && (count++ < 100)) {
                        if(!isRunning)
                            System.exit(0);
                        try{
                            Thread.currentThread().sleep(10);
                        } catch(Exception ex) {}
                        tex_width = tex.getWidth(frame);
                    }
                    int tex_height = -1;
                    count = 0;
                    while((tex_height == -1) && (count++ < 100)) {
                        if(!isRunning)
                            System.exit(0);
                        try{
                            Thread.currentThread().sleep(10);
                        } catch(Exception ex) {}
                        tex_height = tex.getHeight(frame);
                    }
                    if(tex_width == -1) tex_width = 10;
                    if(tex_height == -1) tex_height = 10;
                    int[] texture = new int[tex_height * tex_width];
                    textures.add(texture);
                    System.out.println("tex_width = " + tex_width);
                    System.out.println("tex_height = " + tex_height);
                    long t2 = System.currentTimeMillis();
                    PixelGrabber grabber = new PixelGrabber(tex, 0, 0, tex_width, tex_height, texture, 0, tex_width);
                    grabber.grabPixels(5000);
                    long t3 = System.currentTimeMillis();
                    System.out.println("time to get image = " + (t2 - t1));
                    System.out.println("time to get pixels = " + (t3 - t2));
                    tex_widths.add(new Integer(tex_width));
                    tex_heights.add(new Integer(tex_height));
                }
            }
            template = new SpriteTemplate[models.length];
            for(int i=0;i<models.length;i++) {
                if(!isRunning)
                    System.exit(0);
                String model_url = model_dir + "\\" + models[i];
                System.out.println("model_url = " + model_url);
                template[i] = LeafVRMLParser.createTextureSpriteTemplate(model_url, scale);
            }

            sprites[0].v[0] = 0.0;
            sprites[0].v[1] = 0.0;
            sprites[0].v[2] = 0.0;
            sprites[0].a[0] = 0.0;
            sprites[0].a[1] = 0.0;
            sprites[0].a[2] = 0.0;
            sprites[0].x[0] = 0.0;
            sprites[0].x[1] = 0.0;
            sprites[0].x[2] = 0.0;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        if(!isRunning)
            System.exit(0);
        newSpareSprite();
    }

    public void newSpareSprite() throws Exception {
        int model_id = (int)(Math.random() * template.length);
        int texture_id = (int)(Math.random() * textures.size());
        System.out.println("creating new spare sprite with texture " + texture_id + " and model " + model_id);
        try{
            spare_sprite = new LeafTextureSprite((int[])textures.elementAt(texture_id), ((Integer)tex_widths.elementAt(texture_id)).intValue(), ((Integer)tex_heights.elementAt(texture_id)).intValue(), template[model_id]);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        System.out.println("created!");
        spare_sprite.x[0] = 0.0;
        spare_sprite.x[1] = 0.0;
        spare_sprite.x[2] = 1000.0;
        spare_sprite.v[0] = 0.0;
        spare_sprite.v[1] = 0.0;
        spare_sprite.v[2] = 0.0;
        spare_sprite.randomizeAngular();
        vx = (Math.random() - 0.5) * vel;
        vy = (Math.random() - 0.5) * vel;
    }

    public void updateSprites() {
        long new_time = System.currentTimeMillis();
        double t_delta = new_time - time;
        double t_factor = t_delta / time_slice;
        spare_sprite.update(null, false, t_factor);
        double dt = 1.0;
        x += vx * dt;
        y += vy * dt;

        if(x > W*0.875 || x < W*0.125)
            vx = -vx;
        if(y > H*0.875 || y < H*0.125)
            vy = -vy;
        time = new_time;
    }

    public void renderSprites(boolean display_backfacets) {
        LeafMatrix viewer_inverse = sprites[0].orient.inverse();
        try{
            double[] viewer_x = sprites[0].x;
            spare_sprite.render(screen, zbuffer, w, h, viewer_inverse, viewer_x, light_vec, light_pos);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void log(String message) {

        message = new Date() + " : " + message;
        if(out == null) {
            try{
                out = new PrintWriter(new FileOutputStream("/screensaver/log.txt"));
            } catch(Exception ex) {}
        }
        if(out != null) {
            out.println(message);
            out.flush();
        }
        System.out.println(message);
        System.out.flush();
    }

    protected void exec() {
    
        Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();
        JFrame splash = new JFrame();
        splash.setSize(splash_w, splash_h);
        splash.setLocation((screen_size.width - splash_w)/2,(screen_size.height - splash_h)/2);
        splash.setForeground(Color.PINK);
        splash.setUndecorated(true);
        splash.setTitle("nuSearch 3D Screensaver");

        Container contents = splash.getContentPane();
        contents.setLayout(new BorderLayout());

        JLabel splashLabel = new JLabel();
        splashLabel.setIcon(new ImageIcon("/screensaver/resources/splash.JPG"));
        splashLabel.setHorizontalAlignment(SwingConstants.CENTER);
        splashLabel.setHorizontalTextPosition(SwingConstants.CENTER);

        contents.add(splashLabel,BorderLayout.NORTH);

        splash.show();
        splash.setVisible(true);
        splash.toFront();
        
        //send mouse to center of screen
        try {
            Robot r = new Robot();
            r.mouseMove(screen_size.width/2, screen_size.height/2);
        } catch(Exception ex) {}
        splash.addMouseMotionListener(this);

        try {
            createSprites();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        if(networkAvailable())
            do_spidering = true;
        splash.setVisible(false);

        try {
            GraphicsEnvironment ge =
                GraphicsEnvironment.getLocalGraphicsEnvironment();
            device = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = device.getDefaultConfiguration();
            frame = new JFrame("JScreenSaver", gc);
            frame.setIgnoreRepaint(true);
            frame.setUndecorated(true);
            device.setFullScreenWindow(frame);
        } catch (Exception ex) {
            ex.printStackTrace();
            if(device != null) device.setFullScreenWindow(null);
            System.exit(0);
        }

        frame.setCursor(JScreenSaver.getNullCursor());
        frame.addKeyListener(this);
        frame.addMouseListener(this);
        frame.addMouseMotionListener(this);

        try {
            // Attempt to use double-buffering
            frame.createBufferStrategy(2);
            BufferStrategy bufferStrategy = frame.getBufferStrategy();
            // Perform custom initialization job
            init();

            // Set running state
            isRunning = true;

            // Run until stopped
            while (isRunning) {
                // Draw buffer on the graphics
                Graphics g = bufferStrategy.getDrawGraphics();

                // Only render if the contents haven't been lost
                if (!bufferStrategy.contentsLost()) {
                    // Draw the next frame
                    draw((Graphics2D)g);

                    // Make buffer visible
                    bufferStrategy.show();
                }

                // Release Graphics2D object
                g.dispose();
            }
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
        }
        
        // Perform any specific clean-up
        exit();

        // Set full-screen window to null
        device.setFullScreenWindow(null);

        frame.setCursor(null);
        
        // Exit the application
        System.exit(0);
    }
}
