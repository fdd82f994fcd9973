package VellaNo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.image.PixelGrabber;

import org.junit.jupiter.api.Test;

class TerrainApplicationTest {

    static final int BLACK = 0xff000000;

    int shown(TerrainCanvas canvas, int x, int y) throws Exception {
        int[] pixel = new int[1];
        PixelGrabber grabber = new PixelGrabber(canvas.image, x, y, 1, 1, pixel, 0, 1);
        grabber.grabPixels(5000);
        return pixel[0] | BLACK;
    }

    @Test
    void clicksDrawAClosedOutlineThatTheImageShows() throws Exception {
        TerrainApplication app = new TerrainApplication();
        TerrainCanvas canvas = app.canvas;
        app.addPoint(100, 100);
        app.addPoint(300, 100);
        app.addPoint(100, 300);
        int w = canvas.w;
        // the three sides, the last one closing back to the first point
        assertEquals(BLACK, canvas.screen[200 + 100 * w] | BLACK);
        assertEquals(BLACK, canvas.screen[200 + 200 * w] | BLACK);
        assertEquals(BLACK, canvas.screen[100 + 200 * w] | BLACK);
        assertNotEquals(BLACK, canvas.screen[150 + 150 * w] | BLACK);
        assertEquals(BLACK, shown(canvas, 200, 100));
        assertEquals(BLACK, shown(canvas, 100, 200));
        // a new click redraws the terrain first: the closing side moves
        app.addPoint(300, 300);
        assertEquals(BLACK, shown(canvas, 200, 300));
        assertEquals(BLACK, shown(canvas, 150, 150));
        assertNotEquals(BLACK, shown(canvas, 100, 200));
        // a click beyond the 480 pixel image, as on a larger window: no line wraps to the next row
        app.addPoint(600, 100);
        assertNotEquals(BLACK, canvas.screen[20 + 101 * w] | BLACK);
        app.dispose();
    }
}
