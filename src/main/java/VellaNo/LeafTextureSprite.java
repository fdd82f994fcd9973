/*
 * Draws a textured sprite by projecting its points to the screen and passing each facet of one
 * winding, with its own light level, to LeafTextureRenderer.plot. Each point goes through orient,
 * is offset by x minus viewer_x, goes through viewer_inverse, and is then divided for perspective.
 * Facet normals take the same two rotations for lighting.
 */
package VellaNo;

public class LeafTextureSprite extends LeafSprite {
	public int[] texture;
	int tex_width;
	int tex_height;


	public LeafTextureSprite(int[] texture, int tex_width, int tex_height, SpriteTemplate template) throws Exception {
		super(template);
		this.texture = texture;
		this.tex_width = tex_width;
		this.tex_height = tex_height;
	}


	public void render(int[] screen, int[] zbuffer, int width, int height, LeafMatrix viewer_inverse, double[] viewer_x, double[] light_vec, double[] light_pos) {
		int w2 = width / 2;
		int h2 = height / 2;
		double[][] transformed = new double[t.num_points][3];
		double[][] new_normal = new double[t.num_facets][3];
		double[] displacement = LeafMatrix.subtract(x, viewer_x);
		int[][] result = new int[t.num_points][3];
		double[][] d_result = new double[t.num_points][3];
		for (int i = 0; i < t.num_points; i++) {
			transformed[i] = orient.product(t.p[i]);
			transformed[i] = LeafMatrix.add(transformed[i], displacement);
			transformed[i] = viewer_inverse.product(transformed[i]);
			// For example, with focal_length 500 and depth 500 the scale is 0.5, which halves the
			// offset from the screen centre (w2, h2).
			double perspective_scale = focal_length / (transformed[i][2] + focal_length);
			// Coordinates are truncated to ints; d_result keeps them as doubles for the winding
			// test, and result keeps them as ints for the rasterizer.
			d_result[i][0] = (int) (transformed[i][0] * perspective_scale) + w2;
			d_result[i][1] = (int) (transformed[i][1] * perspective_scale) + h2;
			d_result[i][2] = (int) transformed[i][2];
			result[i][0] = (int) (d_result[i][0]);
			result[i][1] = (int) (d_result[i][1]);
			result[i][2] = (int) (d_result[i][2]);
		}
		for (int i = 0; i < t.num_facets; i++) {
			new_normal[i] = orient.product(t.facet_normal[i]);
			new_normal[i] = viewer_inverse.product(new_normal[i]);
		}
		// The whole sprite is skipped unless its first point lies deeper than 500; this depth test
		// is per sprite, not per facet.
		if (result[0][2] > 500) {
			for (int i = 0; i < t.num_facets; i++) {
				int[] face = t.f[i];
				int[] t_face = t.tf[i];
				// Taking the absolute value lights both sides of a facet alike. Below, the result is
				// mapped into 0.25..1.0, so a dot product of 0 gives shading 16384.
				double dot_product = Math.abs(LeafMatrix.dotProduct(new_normal[i], light_vec));
				double[] t1 = d_result[face[0]];
				double[] t2 = d_result[face[1]];
				double[] t3 = d_result[face[2]];
				// screen-space winding, used for back-face culling
				double vx1 = t2[0] - t1[0];
				double vy1 = t2[1] - t1[1];
				double vx2 = t3[0] - t2[0];
				double vy2 = t3[1] - t2[1];
				double cross_z = vx1 * vy2 - vy1 * vx2;
				dot_product = dot_product * 0.75 + 0.25;
				// Only facets whose screen-space cross product is negative are drawn; the opposite
				// winding is treated as facing away.
				if (cross_z < 0.0) {
					int shading = (int) (dot_product * 65536.0);
					LeafTextureRenderer.plot(screen, zbuffer, width, height, result[face[0]], result[face[1]], result[face[2]], texture
							, tex_width, tex_height, t.t[t_face[0]], t.t[t_face[1]], t.t[t_face[2]], shading);
				}
			}
		}
	}


	public void grabTexture() {
	}
}
