/*
 * Exercises the rasterizers, the VRML loader, sprite motion, the terrain generator and the matrix
 * helpers against a 100 by 100 int screen and a depth buffer of the same size. Each drawing check
 * first clears the screen and resets the depth buffer through the renderer under test. It then
 * reads single pixels through at(), or compares non-zero counts from lit() before and after a
 * draw. parse() writes VRML text to a temporary file for the loader, so the sprite test builds on
 * the same square the parser test checks. The terrain test saves a zip and reads its three
 * serialised arrays back in order.
 */
package VellaNo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

class LibraryTest {

    /**
     * Both buffers are row-major with W*H ints, indexed x + y*W as at() does.
     */
    static final int W = 100, H = 100;
    int[] screen = new int[W * H];
    int[] zbuffer = new int[W * H];

    /**
     * Reads column x of row y; at(40, 37) reads index 40 + 37*100 = 3740.
     */
    int at(int x, int y) {
        return screen[x + y * W];
    }

    /**
     * A draw that leaves this count unchanged plotted nothing new, because every check starts from
     * a cleared screen that reads 0 where nothing was plotted.
     */
    int lit() {
        int n = 0;
        for (int pixel : screen) if (pixel != 0) n++;
        return n;
    }

    /**
     * Lets LeafQuadRenderer.plot and LeafRenderer.plot run through the same checks as method
     * references.
     */
    interface Quad {
        void plot(int[] screen, int[] zbuffer, int w, int h, int[] a, int[] b, int[] c, int[] d, int colour);
    }

    @Test
    void flatRasterizersFillInsideKeepTheNearerAndRejectEdgeVertices() {
        LeafTriangleRenderer.clear(screen);
        LeafTriangleRenderer.set(zbuffer);
        // set() fills the depth buffer with 1000000, so every depth drawn below is nearer than the
        // reset value.
        assertEquals(1000000, zbuffer[1234]);
        // Each vertex is {x, y, depth}. (40,37) lies inside the triangle (10,10), (80,20),
        // (30,80); (5,5) and (75,70) lie outside it.
        LeafTriangleRenderer.plot(screen, zbuffer, W, H, new int[] {10, 10, 50}, new int[] {80, 20, 50}, new int[] {30, 80, 50}, 0xff0000);
        assertEquals(0xff0000, at(40, 37));
        assertEquals(0, at(5, 5));
        assertEquals(0, at(75, 70));
        // The same triangle is drawn at depth 20 and then at depth 90. The depth-20 colour stays
        // at (40,37), so smaller depths are nearer. (30,70) lies below this triangle's lowest
        // vertex at y 60, so it keeps the red.
        LeafTriangleRenderer.plot(screen, zbuffer, W, H, new int[] {20, 20, 20}, new int[] {60, 30, 20}, new int[] {40, 60, 20}, 0x00ff00);
        LeafTriangleRenderer.plot(screen, zbuffer, W, H, new int[] {20, 20, 90}, new int[] {60, 30, 90}, new int[] {40, 60, 90}, 0x0000ff);
        assertEquals(0x00ff00, at(40, 37));
        assertEquals(0xff0000, at(30, 70));
        int before = lit();
        // One vertex sits on the left edge at x 0. The lit count does not change, so the whole
        // triangle is skipped rather than partly drawn.
        LeafTriangleRenderer.plot(screen, zbuffer, W, H, new int[] {0, 50, 5}, new int[] {90, 85, 5}, new int[] {50, 95, 5}, 0xffffff);
        assertEquals(before, lit());

        Quad[] quads = {LeafQuadRenderer::plot, LeafRenderer::plot};
        for (Quad quad : quads) {
            LeafQuadRenderer.clear(screen);
            LeafQuadRenderer.set(zbuffer);
            // The square spans 10 to 80 on both axes: (45,45) is inside and (90,45) is outside.
            quad.plot(screen, zbuffer, W, H, new int[] {10, 10, 50}, new int[] {80, 10, 50}, new int[] {80, 80, 50}, new int[] {10, 80, 50}, 0x123456);
            assertEquals(0x123456, at(45, 45));
            assertEquals(0, at(90, 45));
            // At depth 80 this square is behind the depth-50 one, so (45,45) keeps its colour. The
            // depth-10 square that follows replaces it.
            quad.plot(screen, zbuffer, W, H, new int[] {30, 30, 80}, new int[] {60, 30, 80}, new int[] {60, 60, 80}, new int[] {30, 60, 80}, 0xabcdef);
            assertEquals(0x123456, at(45, 45));
            quad.plot(screen, zbuffer, W, H, new int[] {30, 30, 10}, new int[] {60, 30, 10}, new int[] {60, 60, 10}, new int[] {30, 60, 10}, 0x00ff00);
            assertEquals(0x00ff00, at(45, 45));
            before = lit();
            // This diamond has a vertex on the top edge at y 0, so like the triangle above it must
            // leave the lit count unchanged.
            quad.plot(screen, zbuffer, W, H, new int[] {50, 0, 1}, new int[] {90, 50, 1}, new int[] {50, 90, 1}, new int[] {20, 50, 1}, 0xffffff);
            assertEquals(before, lit());
        }
    }

    @Test
    void gouraudInterpolatesColoursAndClipsToTheScreen() {
        double[][] working1 = new double[10][6], working2 = new double[10][6], triangle = new double[3][6];
        double[] red = {255, 0, 0}, green = {0, 255, 0}, blue = {0, 0, 255};
        LeafGauraudRenderer.clear(screen);
        LeafGauraudRenderer.set(zbuffer);
        // Red is at (10,10), green at (90,10) and blue at (10,90). At (30,30) the weights are 0.5,
        // 0.25 and 0.25, giving about 127, 63 and 63 against thresholds of 60, 30 and 30. (80,80)
        // lies past the edge x + y = 100.
        LeafGauraudRenderer.plot(screen, zbuffer, W, H, new int[] {10, 10, 50}, new int[] {90, 10, 50}, new int[] {10, 90, 50},
            red, green, blue, working1, working2, triangle);
        int near_red = at(14, 14), near_green = at(80, 12), middle = at(30, 30);
        // The channels are read as red = bits 16-23, green = bits 8-15 and blue = bits 0-7.
        assertTrue((near_red >> 16 & 255) > 200 && (near_red >> 8 & 255) < 50, Integer.toHexString(near_red));
        assertTrue((near_green >> 8 & 255) > 200 && (near_green >> 16 & 255) < 50, Integer.toHexString(near_green));
        assertTrue((middle >> 16 & 255) > 60 && (middle >> 8 & 255) > 30 && (middle & 255) > 30, Integer.toHexString(middle));
        assertEquals(0, at(80, 80));

        // partly off the left edge: the part inside is drawn
        LeafGauraudRenderer.clear(screen);
        LeafGauraudRenderer.set(zbuffer);
        // (2,21) lies just under the top edge near the clipped left side. The lower edge runs from
        // (-50,20) to (60,80) and reaches only y ≈ 52.7 at x 10, so (10,70) is outside.
        LeafGauraudRenderer.plot(screen, zbuffer, W, H, new int[] {-50, 20, 50}, new int[] {60, 20, 50}, new int[] {60, 80, 50},
            red, red, red, working1, working2, triangle);
        assertTrue((at(50, 40) >> 16 & 255) > 200);
        assertTrue((at(2, 21) >> 16 & 255) > 200);
        assertEquals(0, at(10, 70));

        LeafGauraudRenderer.clear(screen);
        // Every vertex has negative x and y, so the triangle lies wholly off screen.
        LeafGauraudRenderer.plot(screen, zbuffer, W, H, new int[] {-50, -20, 50}, new int[] {-10, -20, 50}, new int[] {-10, -80, 50},
            red, red, red, working1, working2, triangle);
        assertEquals(0, lit());

        // covering the whole screen: clipped to its four corners
        LeafGauraudRenderer.set(zbuffer);
        // The edge x + y = 200 lies beyond every screen pixel, whose x + y is at most 198, so the
        // whole screen is inside the triangle.
        LeafGauraudRenderer.plot(screen, zbuffer, W, H, new int[] {-100, -100, 50}, new int[] {300, -100, 50}, new int[] {-100, 300, 50},
            red, red, red, working1, working2, triangle);
        assertTrue((at(50, 50) >> 16 & 255) > 200 && (at(95, 95) >> 16 & 255) > 200 && (at(3, 95) >> 16 & 255) > 200);
    }

    /**
     * The loader takes a file path, so the text goes through a temporary .wrl file.
     */
    static SpriteTemplate parse(String vrml, double scale) throws Exception {
        File file = File.createTempFile("model", ".wrl");
        FileWriter out = new FileWriter(file);
        out.write(vrml);
        out.close();
        return LeafVRMLParser.createTextureSpriteTemplate(file.getPath(), scale);
    }

    /**
     * A 2 by 2 square at z 4 with four texture points and one four-corner face, each index list
     * ending in -1.
     */
    static final String SQUARE = "geometry IndexedFaceSet { coord Coordinate { point [ 0 0 4, 2 0 4, 2 2 4, 0 2 4 ] }\n"
        + "texCoord TextureCoordinate { point [ 0.5 0.25, 0.75 0.25, 0.75 0.5, 0.5 0.5 ] }\n"
        + "coordIndex [ 0 1 2 3 -1 ] texCoordIndex [ 0 1 2 3 -1 ] }";

    @Test
    void vrmlParserCentresScalesSplitsFacesAndShiftsTexturePoints() throws Exception {
        SpriteTemplate t = parse(SQUARE, 10);
        assertEquals(4, t.num_points);
        // Scale 10 centres the points on (1,1,4) and multiplies them by 10: point 0 at (0,0,4)
        // becomes (-10,-10,0).
        assertArrayEquals(new double[] {-10, -10, 0}, t.p[0]);
        assertArrayEquals(new double[] {10, 10, 0}, t.p[2]);
        // The quad is split into the fan (0,1,2), (0,2,3), and the texture faces are split the
        // same way.
        assertEquals(2, t.num_facets);
        assertArrayEquals(new int[] {0, 1, 2}, t.f[0]);
        assertArrayEquals(new int[] {0, 2, 3}, t.f[1]);
        assertArrayEquals(new int[] {0, 2, 3}, t.tf[1]);
        // Texture point (0.5, 0.25) is expected as (2.5, 2.25), each coordinate 2 higher.
        assertArrayEquals(new double[] {2.5, 2.25}, t.t[0]);
        assertArrayEquals(new double[] {0, 0, 1}, t.facet_normal[0], 1e-9);
        // s is expected to be 20 for this square at scale 10.
        assertEquals(20.0, t.s);

        // the last face without its optional -1
        SpriteTemplate open = parse(SQUARE.replace("3 -1 ]", "3 ]"), 10);
        assertEquals(2, open.num_facets);
        assertArrayEquals(new int[] {0, 2, 3}, open.f[1]);
        assertArrayEquals(new int[] {0, 2, 3}, open.tf[1]);
    }

    @Test
    void spritesRenderLitPixelsAndMoveBounceAndSpin() throws Exception {
        // At scale 30 the square spans -30 to 30 in x and y, at depth 0 before placement.
        SpriteTemplate t = parse(SQUARE, 30);
        double[] light = {0, 0, -1};
        LeafSprite sprite = new LeafSprite(t);
        sprite.x = new double[] {0, 0, 100};
        LeafPhongRenderer.clear(screen);
        LeafPhongRenderer.set(zbuffer);
        // Placed at depth 100 and lit along -z, it must light over 500 pixels and leave the corner
        // (2,2) dark.
        sprite.render(screen, zbuffer, W, H, new LeafMatrix(), new double[3], light, new double[3]);
        assertTrue(lit() > 500, "Phong pixels: " + lit());
        assertEquals(0, at(2, 2));

        int[] texture = new int[16 * 16];
        java.util.Arrays.fill(texture, 0x00ff00);
        // the side that faces the viewer is wound the other way round
        LeafTextureSprite textured = new LeafTextureSprite(texture, 16, 16, parse(SQUARE.replace("0 1 2 3 -1", "0 3 2 1 -1"), 30));
        textured.x = new double[] {0, 0, 600};
        LeafTextureRenderer.clear(screen);
        LeafTextureRenderer.set(zbuffer);
        textured.render(screen, zbuffer, W, H, new LeafMatrix(), new double[3], light, new double[3]);
        assertTrue(lit() > 50, "texture pixels: " + lit());
        // (pixel >> 16) == 0 rules out any red or alpha bits, so each drawn pixel is a shade of
        // the green texture with green above 100.
        for (int pixel : screen) assertTrue(pixel == 0 || ((pixel >> 8 & 255) > 100 && (pixel >> 16) == 0));
        // point 0 no deeper than 500: nothing drawn
        textured.x = new double[] {0, 0, 400};
        LeafTextureRenderer.clear(screen);
        textured.render(screen, zbuffer, W, H, new LeafMatrix(), new double[3], light, new double[3]);
        assertEquals(0, lit());

        LeafSprite moving = new LeafSprite();
        moving.x = new double[] {1001, 0, 700};
        moving.v = new double[] {2, 3, -4};
        // Without bouncing, x just gains v: (1001,0,700) + (2,3,-4) = (1003,3,696).
        moving.update(null, false);
        assertArrayEquals(new double[] {1003, 3, 696}, moving.x);
        moving.update(null, true);
        // With bouncing on, the x and z velocity components reverse and y keeps its sign.
        assertArrayEquals(new double[] {-2, 3, 4}, moving.v);
        // a fractional step bounces at full speed
        moving.x = new double[] {-1001, 0, 700};
        // Even with a step of 0.5, the reversal gives velocity (2,3,-4), at full magnitude rather
        // than half.
        moving.update(null, true, 0.5);
        assertArrayEquals(new double[] {2, 3, -4}, moving.v);

        double[] point = {1, 2, 3};
        moving.av = new double[] {0.1, 0.2, 0.3};
        moving.update(null, false);
        moving.update(null, false);
        LeafMatrix step = new LeafMatrix(new double[] {0.1, 0.2, 0.3});
        // In relative mode each update applies the av rotation once more, so two updates match
        // step·step.
        assertArrayEquals(step.product(step).product(point), moving.orient.product(point), 1e-9);
        moving.setAbsolute(true);
        moving.update(null, false);
        moving.update(null, false);
        // After setAbsolute(true), orient matches a single rotation built from (0.2, 0.4, 0.6),
        // twice av, rather than a product of step matrices.
        assertArrayEquals(new LeafMatrix(new double[] {0.2, 0.4, 0.6}).product(point), moving.orient.product(point), 1e-9);
    }

    @Test
    void terrainHeightsMeshAndSavedSurface() throws Exception {
        LeafTerrainGenerator gen = new LeafTerrainGenerator();
        for (double[] row : gen.terrain) {
            // Every height must lie between sea_level and max_height, with 1e-6 of slack at the
            // top.
            for (double height : row) assertTrue(height >= gen.sea_level && height <= gen.max_height + 1e-6, "" + height);
        }
        gen.coverSurface();
        assertTrue(gen.num_facets > 10);
        for (int i = 0; i < gen.num_points; i++) {
            // Each mesh point maps back to a grid cell by dividing by scale and adding half the
            // width. Points that land outside the grid must sit at sea level.
            int x = (int) (gen.p[i][0] / gen.scale + gen.terrain_width / 2);
            int y = (int) (gen.p[i][1] / gen.scale + gen.terrain_width / 2);
            double height = (x >= 0 && x < gen.terrain_width && y >= 0 && y < gen.terrain_width) ? gen.terrain[x][y] : gen.sea_level;
            assertEquals(height, gen.p[i][2]);
        }
        for (int i = 0; i < gen.num_facets; i++) {
            for (int corner : gen.f[i]) assertTrue(corner >= 0 && corner < gen.num_points);
        }

        // the three-facet window arriving when two facet rows are left
        LeafTerrainGenerator full = new LeafTerrainGenerator();
        // Only the bound of num_facets against f's length is checked for this configuration.
        full.regular = true;
        full.min_angle = 2;
        full.num_facets = 232;
        full.coverSurface();
        assertTrue(full.num_facets <= full.f.length);

        File file = File.createTempFile("surface", ".zip");
        gen.surface_filename = file.getPath();
        // The zip must hold one entry, named "entry", with points, facets and colours serialised
        // in that order. Each array is as long as num_points or num_facets, not as long as its
        // backing array.
        gen.saveSurfaceToFile();
        ZipInputStream zip = new ZipInputStream(new FileInputStream(file));
        assertEquals("entry", zip.getNextEntry().getName());
        ObjectInputStream in = new ObjectInputStream(zip);
        double[][] points = (double[][]) in.readObject();
        int[][] facets = (int[][]) in.readObject();
        double[][] colours = (double[][]) in.readObject();
        assertEquals(gen.num_points, points.length);
        assertArrayEquals(gen.p[gen.num_points - 1], points[gen.num_points - 1]);
        assertEquals(gen.num_facets, facets.length);
        assertArrayEquals(gen.f[0], facets[0]);
        assertArrayEquals(gen.p_colour[0], colours[0]);
    }

    @Test
    void matrixInverseAndTwoDimensionalHelpers() {
        LeafMatrix m = new LeafMatrix(2, 1, 0, 0, 3, 1, 1, 0, 4);
        double[] v = {1, -2, 5};
        // Multiplying a matrix by its inverse must leave v unchanged, within 1e-9.
        assertArrayEquals(v, m.product(m.inverse()).product(v), 1e-9);
        assertArrayEquals(v, new LeafMatrix(0.3, 0.2, 0.1).inverse().product(new LeafMatrix(0.3, 0.2, 0.1).product(v)), 1e-9);

        double[] a = {0, 0}, b = {10, 0}, c = {0, 10};
        // For the right triangle (0,0), (10,0), (0,10): (8,8) fails because 8 + 8 > 10, and (5,0)
        // lies on edge ab yet is expected to be outside.
        assertTrue(LeafMatrix.within(new double[] {2, 2}, a, b, c));
        assertFalse(LeafMatrix.within(new double[] {8, 8}, a, b, c));
        assertFalse(LeafMatrix.within(new double[] {5, 0}, a, b, c));
        assertEquals(Math.PI / 2, LeafMatrix.angle(a, b, c), 1e-9);
        // fullAngle depends on the order of b and c: swapping them turns 3π/2 into π/2.
        assertEquals(3 * Math.PI / 2, LeafMatrix.fullAngle(a, b, c), 1e-9);
        assertEquals(Math.PI / 2, LeafMatrix.fullAngle(a, c, b), 1e-9);

        // a triangle poking out of the top of the square: its inside vertices and the two crossings,
        // rounded, each vertex emitted as the far end of an edge
        double[][] square = {{0, 0, 0}, {10, 0, 0}, {10, 10, 0}, {0, 10, 0}};
        // The edge from (8,2) to (5,15) meets y 10 at x ≈ 6.15, kept as 6; the edge back to (2,2)
        // meets it at x ≈ 3.85, kept as 4. Crossings are compared whole as two values, and inside
        // vertices by their first two values only.
        double[][] clipped = LeafMatrix.intersect(new double[][] {{2, 2, 0}, {8, 2, 0}, {5, 15, 0}}, square);
        assertEquals(4, clipped.length);
        assertArrayEquals(new double[] {8, 2}, new double[] {clipped[0][0], clipped[0][1]});
        assertArrayEquals(new double[] {6, 10}, clipped[1]);
        assertArrayEquals(new double[] {4, 10}, clipped[2]);
        assertArrayEquals(new double[] {2, 2}, new double[] {clipped[3][0], clipped[3][1]});
        // an edge at a fractional height crosses the side x = 0
        clipped = LeafMatrix.intersect(new double[][] {{-5, 2.4, 0}, {5, 2.4, 0}, {5, 8, 0}}, square);
        assertEquals(4, clipped.length);
        assertArrayEquals(new double[] {0, 2}, clipped[0]);
        assertArrayEquals(new double[] {0, 5}, clipped[3]);
    }
}
