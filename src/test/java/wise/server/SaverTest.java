/*
 * Renders one frame of Nusearch3DSaver off screen from a sample model and texture, then checks
 * that its pixel buffer shows all four texture colors. The saver's model and image folders are
 * moved under a temporary directory first. The test calls createSprites and init on a sized frame
 * before a single draw.
 */
package wise.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

class SaverTest {

    @Test
    void oneDrawRendersTheTexturedSampleModel() throws Exception {
        // the sample laid out as on Windows: a listed folder, and each file opened as <folder>\<name>
        Path work = Files.createTempDirectory("saver");
        Nusearch3DSaver saver = new Nusearch3DSaver();
        // Both folders are prefixed, not replaced, so the saver's own relative folder names remain
        // inside the temporary directory.
        saver.model_dir = work + "/" + saver.model_dir;
        saver.image_dir = work + "/" + saver.image_dir;
        String[][] files = {{saver.model_dir, "stubs/screensaver/pillar.wrl"}, {saver.image_dir, "stubs/screensaver/texture.png"}};
        for (String[] file : files) {
            String name = new File(file[1]).getName();
            new File(file[0]).mkdirs();
            Files.copy(Path.of(file[1]), Path.of(file[0], name));
            // On a file system that uses "/", this second name holds a literal backslash, while
            // the first copy is what the folder listing finds.
            Files.copy(Path.of(file[1]), Path.of(file[0] + "\\" + name));
        }
        saver.frame = new JFrame();
        saver.frame.setSize(800, 800);
        saver.createSprites();
        saver.init();
        saver.draw(new BufferedImage(800, 800, BufferedImage.TYPE_INT_RGB).createGraphics());

        // the texture's red, green, blue and yellow, shaded
        boolean[] seen = new boolean[4];
        // screen holds packed RGB ints. Each primary needs its channel above 60 and the other two
        // under a quarter of it; yellow needs red above 60, green above three quarters of red and
        // low blue, so shading cannot pass for another color.
        for (int pixel : saver.screen) {
            int r = (pixel >> 16) & 255, g = (pixel >> 8) & 255, b = pixel & 255;
            if (r > 60 && g < r / 4 && b < r / 4) seen[0] = true;
            if (g > 60 && r < g / 4 && b < g / 4) seen[1] = true;
            if (b > 60 && r < b / 4 && g < b / 4) seen[2] = true;
            if (r > 60 && g > r * 3 / 4 && b < r / 4) seen[3] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2] && seen[3], java.util.Arrays.toString(seen));
        saver.frame.dispose();
    }
}
