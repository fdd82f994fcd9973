package VellaNo;

import java.util.Vector;

/**
 * Precomputed geometry and lookup tables for one model. The no-argument constructor leaves every
 * array null.
 */
public class SpriteTemplate {

	public double s = 60.0;
	public double mass = 1.0;
	public double [][] p; // transformed points that get plotted
    public int [][] f; // list of facets 
	public int[] shade;
	public int[] usage;
	public boolean[] front_facing;
	public double[][] normal; // the normals at each point
	public double[][] facet_normal; // the normals of each facet
	public int num_facets;
	public int num_points;
	int[] shading;
	double[] square_root;

	public double[][] t; // the texture points
	public int[][] tf; // the texture facets

	
	public SpriteTemplate() {
	}

	/**
	 * Facet indices must lie within points. usage and the normal arrays are indexed by them
	 * directly.
	 */
	public SpriteTemplate(Vector points, Vector facets, double scale,
						  Vector texture_points, Vector texture_facets) {
		num_facets = facets.size();

        // duplicate the model points list for usage with transformed points
        p = new double[points.size()][3];

        // facet list for this model
        f = new int[facets.size()][3];

		shade = new int[points.size()];
		usage = new int[points.size()];
		front_facing = new boolean[facets.size()];

        // use the original model points as points for the image
        for (int i = 0; i < points.size(); i++) {
			LeafPoint point = (LeafPoint)points.elementAt(i);
			p[i][0] = point.x * scale;
			p[i][1] = point.y * scale;
			p[i][2] = point.z * scale;
        }

        int[] face;

        for (int i = 0; i < facets.size(); i++) {
			LeafFacet facet = (LeafFacet)facets.elementAt(i);
			f[i][0] = facet.p1; 
			f[i][1] = facet.p2; 
			f[i][2] = facet.p3;
			// usage[i] ends up as the number of facets that reference point i.
			usage[facet.p1]++;
			usage[facet.p2]++;
			usage[facet.p3]++;
        }

		num_facets = facets.size();
		num_points = points.size();

		normal = new double[num_points][3];
		facet_normal = new double[num_facets][3];

		for (int i=0; i<num_facets; i++) {

			// an expensive brute force attempt to define the normal at each point

			face = f[i];
			int P1 = face[0];
			int P2 = face[1];
			int P3 = face[2];

			double[] p1 = p[P1];
			double[] p2 = p[P2];
			double[] p3 = p[P3];

			// The direction follows the winding order: (p2-p1) x (p3-p2).
			facet_normal[i] =
					LeafMatrix.normalise(LeafMatrix.vectorCross(
							LeafMatrix.subtract(p2, p1),
							LeafMatrix.subtract(p3, p2)));

			// find the mid point of the triangle
			double mid_x =  (p1[0] + p2[0] + p3[0])/3.0;
			double mid_y =  (p1[1] + p2[1] + p3[1])/3.0;
			double mid_z =  (p1[2] + p2[2] + p3[2])/3.0;

			// get the lengths of the lines between the points on the facet
			// and the  mid point of the triangle

			double distance1 = Math.sqrt(Math.pow(p1[0] - mid_x, 2) +
										 Math.pow(p1[1] - mid_y, 2) +
										 Math.pow(p1[2] - mid_z, 2));

			double distance2 = Math.sqrt(Math.pow(p2[0] - mid_x, 2) +
										 Math.pow(p2[1] - mid_y, 2) +
										 Math.pow(p2[2] - mid_z, 2));

			double distance3 = Math.sqrt(Math.pow(p3[0] - mid_x, 2) +
										 Math.pow(p3[1] - mid_y, 2) +
										 Math.pow(p3[2] - mid_z, 2));

			// add the normals at the point
			normal[P1] = LeafMatrix.add(normal[P1],
										LeafMatrix.scaleVector(facet_normal[i], 1.0/distance1));
			normal[P2] = LeafMatrix.add(normal[P2],
										LeafMatrix.scaleVector(facet_normal[i], 1.0/distance2));
			normal[P3] = LeafMatrix.add(normal[P3], 
										LeafMatrix.scaleVector(facet_normal[i], 1.0/distance3));
		}

		// normalise the accumulated normals at each point

		for (int i=0; i<num_points; i++) {
			normal[i] = LeafMatrix.normalise(normal[i]);
		}

		// Index i stands for i/8192 in [0,1). A red ramp of 5..255 is ORed with a grey highlight
		// of 255*f^30. At i=4096 this gives 0x820000. At i=8191 red and grey are both 254, giving
		// 0xFEFEFE.
		shading = new int[8192];
		for (int  i=0; i<8192; i++) {
			double normal_factor = (double)i / (double)8192;
			int shading1 = (int)(5 + 250 * Math.abs(normal_factor));
			int shading2 = (int)(255 * Math.pow(normal_factor, 30));
			shading[i] =  (shading1 << 16) | shading2 | (shading2 << 8) | (shading2 << 16);
		}

		// table of inverse square roots
		square_root = new double[10000];

		for (int  i=0; i<10000; i++) {
			double double_i = (double)i/1000.0;
			square_root[i] = Math.pow(double_i, -0.5);
		}

		t = new double[texture_points.size()][2];
		for (int i = 0; i < texture_points.size(); i++) {
			LeafPoint point = (LeafPoint)texture_points.elementAt(i);
			// Texture coordinates are stored shifted by 2, so (0,0) is kept as (2,2).
			t[i][0] = 2 + point.x;
			t[i][1] = 2 + point.y;
		}

		tf = new int[texture_facets.size()][3];

		for (int i = 0; i < texture_facets.size(); i++) {
			LeafFacet facet = (LeafFacet)texture_facets.elementAt(i);
			tf[i][0] = facet.p1; 
			tf[i][1] = facet.p2; 
			tf[i][2] = facet.p3;
		}

		// Replaces the default of 60.
		s = scale * 2.0;
	}
}
