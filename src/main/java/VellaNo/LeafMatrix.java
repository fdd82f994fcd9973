/*
 * Holds a 3x3 double matrix stored as e[column][row], with rotation, product, determinant and
 * inverse operations, plus static helpers that treat double arrays as 3D points and vectors. The
 * vector helpers (add, subtract, scaleVector, cross, normalise) feed the tests within, angle,
 * fullAngle, inside and sameSide, whose answers depend only on x and y. Two clipping paths build
 * on those tests. One clips a polygon against another polygon edge by edge. The other clips
 * six-value points (x, y, z, r, g, b) to a 0..w by 0..h rectangle, writes interpolated points into
 * a caller-supplied array and returns their count. The only instance state is e; scale changes it
 * in place, while the other public matrix methods return new objects or arrays.
 */
package VellaNo;

import java.util.Vector;

/**
The LeafMatrix class provides a 3x3 matrix with Cross and Dot product methods
for vector calcs, a LeafMatrix inverse() function (just 3x3), plus various
scale, clipping and geometry functions.
*/
public final class LeafMatrix
	{
	/**
	 * e[c][r] holds row r, column c: the nine-argument constructor fills it that way and toString
	 * prints it back in the same layout.
	 */
	double[][] e;

	public LeafMatrix()
		{
		super();
		// A new array literal per instance, so scaling one default matrix never changes another.
		double [][]identity = {{1.0, 0.0, 0.0},
		                      {0.0, 1.0, 0.0},
		                      {0.0, 0.0, 1.0 }};
		e = identity;
		}

	public LeafMatrix(double e00, double e10, double e20,
	               double e01, double e11, double e21,
	               double e02, double e12, double e22)
		{
		super();

		// Each parameter goes to the slot with the same digits, so the first three arguments form
		// row 0 (e[0][0], e[1][0], e[2][0]).
		e = new double[3][3];

		e[0][0] = e00;
		e[1][0] = e10;
		e[2][0] = e20;
		e[0][1] = e01;
		e[1][1] = e11;
		e[2][1] = e21;
		e[0][2] = e02;
		e[1][2] = e12;
		e[2][2] = e22;
		}

	/**
	 * t needs at least three entries; t[0], t[1] and t[2] are angles in radians, as Math.sin and
	 * Math.cos expect.
	 */
	public LeafMatrix(double[] t)//pitch yaw roll
		{
		super();
		createRotationMatrix(t);
		}

	/**
	 * Replaces e with a new array built from the sine and cosine of each angle; all-zero angles
	 * give the identity. Example: t = {0, 0, π/2} gives s = {0, 0, 1} and c = {1, 1, 0}, so row 0
	 * is (0, -1, 0), row 1 is (1, 0, 0) and row 2 is (0, 0, 1), which product(double[]) then uses
	 * to turn (1, 0, 0) into (0, 1, 0).
	 */
	protected void createRotationMatrix(double[] t)//pitch yaw roll
		{
		e = new double[3][3];

		double[] s = new double[3];
		double[] c = new double[3];
		for(int i = 0; i < 3; i++)
			{
			s[i] = Math.sin(t[i]);
			c[i] = Math.cos(t[i]);
			}

		e[0][0] = c[1] * c[2] + s[0] * s[1] * s[2];
		e[1][0] = -(c[0] * s[2]);
		e[2][0] = s[1] * c[2] - s[0] * c[1] * s[2];
		e[0][1] = c[1] * s[2] - s[0] * s[1] * c[2];
		e[1][1] = c[0] * c[2];
		e[2][1] = s[1] * s[2] + s[0] * c[1] * c[2];
		e[0][2] = -(c[0] * s[1]);
		e[1][2] = -s[0];
		e[2][2] = c[0] * c[1];
		}

	public LeafMatrix(double p, double y, double r)//pitch yaw roll
		{
		super();
		double[] t = {p, y, r};
		createRotationMatrix(t);
		}

	/**
	 * Returns a new matrix whose nine entries are each a 2x2 difference pairing an entry of this
	 * matrix with an entry of m; neither operand changes.
	 */
	public final LeafMatrix crossProduct(LeafMatrix m)
		{
		return new LeafMatrix(
			e[1][1] * m.e[2][2] - e[1][2] * m.e[2][1],
			e[0][2] * m.e[2][1] - e[0][1] * m.e[2][2],
			e[0][1] * m.e[1][2] - e[0][2] * m.e[1][1],

			e[1][2] * m.e[2][0] - e[1][0] * m.e[2][2],
			e[0][0] * m.e[2][2] - e[0][2] * m.e[2][0],
			e[0][2] * m.e[1][0] - e[0][0] * m.e[1][2],

			e[1][0] * m.e[2][1] - e[1][1] * m.e[2][0],
			e[0][1] * m.e[2][0] - e[0][0] * m.e[2][1],
			e[0][0] * m.e[1][1] - e[0][1] * m.e[1][0]);
		}
	/**
	 * Returns this × m in row-by-column order: the entry at row r, column c is row r of this
	 * (e[0][r], e[1][r], e[2][r]) dotted with column c of m (m.e[c][0], m.e[c][1], m.e[c][2]).
	 * Neither operand changes, so an identity on either side yields a copy of the other's values.
	 */
	public final LeafMatrix product(LeafMatrix m)
		{
		return new LeafMatrix(
			e[0][0] * m.e[0][0] + e[1][0] * m.e[0][1] + e[2][0] * m.e[0][2],
			e[0][0] * m.e[1][0] + e[1][0] * m.e[1][1] + e[2][0] * m.e[1][2],
			e[0][0] * m.e[2][0] + e[1][0] * m.e[2][1] + e[2][0] * m.e[2][2],

			e[0][1] * m.e[0][0] + e[1][1] * m.e[0][1] + e[2][1] * m.e[0][2],
			e[0][1] * m.e[1][0] + e[1][1] * m.e[1][1] + e[2][1] * m.e[1][2],
			e[0][1] * m.e[2][0] + e[1][1] * m.e[2][1] + e[2][1] * m.e[2][2],

			e[0][2] * m.e[0][0] + e[1][2] * m.e[0][1] + e[2][2] * m.e[0][2],
			e[0][2] * m.e[1][0] + e[1][2] * m.e[1][1] + e[2][2] * m.e[1][2],
			e[0][2] * m.e[2][0] + e[1][2] * m.e[2][1] + e[2][2] * m.e[2][2]);
		}

	// THIS IS NOT a Normal Matrix Product - this is a matrix product
	// for when used where a Vector is a Column vector and transformed BY
	// the "matrix"
	public final double[] product(double[] vector)
		{
		double[] result = new double[3];

		// Each result entry r is the sum over c of vector[c] * e[c][r]; vector needs at least
		// three entries and only the first three are read.
		result[0] = (vector[0] * e[0][0] + vector[1] * e[1][0] + vector[2] * e[2][0]);
		result[1] = (vector[0] * e[0][1] + vector[1] * e[1][1] + vector[2] * e[2][1]);
		result[2] = (vector[0] * e[0][2] + vector[1] * e[1][2] + vector[2] * e[2][2]);

		return result;
		}

	/**
	 * Cofactor expansion of the determinant; a matrix and its transpose share a determinant, so
	 * the column-first layout doesn't change the value.
	 */
	public final double det()
		{
		return (e[0][0] * e[1][1] * e[2][2] -
		        e[0][0] * e[1][2] * e[2][1] -
		        e[0][1] * e[1][0] * e[2][2] +
		        e[0][1] * e[1][2] * e[2][0] +
		        e[0][2] * e[1][0] * e[2][1] -
		        e[0][2] * e[1][1] * e[2][0]);
		}

	/**
	 * Builds the adjugate from nine 2x2 cofactors into a new matrix, then divides it by det,
	 * leaving this matrix unchanged.
	 */
	public final LeafMatrix inverse()
		{
		LeafMatrix inverse =
			new LeafMatrix(
				e[1][1] * e[2][2] - e[2][1] * e[1][2],
				e[2][0] * e[1][2] - e[2][2] * e[1][0],
				e[1][0] * e[2][1] - e[1][1] * e[2][0],

				e[2][1] * e[0][2] - e[2][2] * e[0][1],
				e[0][0] * e[2][2] - e[0][2] * e[2][0],
				e[2][0] * e[0][1] - e[2][1] * e[0][0],

				e[0][1] * e[1][2] - e[0][2] * e[1][1],
				e[1][0] * e[0][2] - e[1][2] * e[0][0],
				e[0][0] * e[1][1] - e[0][1] * e[1][0]);

		// scale works in place, which is why it is applied to the fresh adjugate and not to this
		// matrix. With det() equal to 0 the factor is Infinity in double arithmetic, so no
		// exception is thrown and the entries come out infinite or NaN.
		inverse.scale( 1.0 / det());

		return inverse;
		}

	/**
	 * Multiplies every entry in place and returns nothing; callers who need the old values must
	 * copy them first.
	 */
	public final void scale(double scale)
		{
		for(int i = 0; i < 3; i++)
			for(int j = 0; j < 3; j++)
				  e[i][j] *= scale;
		}

	/**
	 * These vector helpers read only entries 0 to 2 and return a new three-entry array, so
	 * six-value points passed in lose r, g and b.
	 */
	public static final double[] add(double[] vector1, double[] vector2)
		{
		double[] result = {(vector1[0] + vector2[0]), (vector1[1] + vector2[1]), (vector1[2] + vector2[2])};
		return result;
		}

	public static final double[] scaleVector(double[] vector, double scale)
		{
		double[] result = {(vector[0] * scale), (vector[1] * scale), (vector[2] * scale)};
		return result;
		}

	public static final double[] subtract(double[] vector1, double[] vector2)
		{
		double[] result = {(vector1[0] - vector2[0]), (vector1[1] - vector2[1]), (vector1[2] - vector2[2])};
		return result;
		}

	/**
	 * Prints one matrix row per line (e[0][r], e[1][r], e[2][r]), entries separated by a comma and
	 * space.
	 */
	public final String toString()//columns stacked on each row for columns
		{
		return new StringBuffer()
			.append(e[0][0]).append(", ").append(e[1][0]).append(", ").append(e[2][0]).append('\n')
			.append(e[0][1]).append(", ").append(e[1][1]).append(", ").append(e[2][1]).append('\n')
			.append(e[0][2]).append(", ").append(e[1][2]).append(", ").append(e[2][2])
			.toString();
		}

   	// Dot product
   	public static final double dotProduct(double[] vector1, double[] vector2)
   		{
   		return vector1[0] * vector2[0] + vector1[1] * vector2[1] + vector1[2] * vector2[2];
   		}


   	/**
   	 * Euclidean length over the first three entries.
   	 */
   	public static final double modulus(double[] vector)
   		{
   		return Math.sqrt(vector[0]*vector[0]+vector[1]*vector[1]+vector[2]*vector[2]);
   		}//end modulus()

	public static final  double[] normalise(double[] vector)
		{
		double mod = modulus(vector);
		// A zero vector has no direction, so all zeros are returned in place of dividing by zero;
		// angle then sees a dot product of 0 for that ray.
		if(mod == 0)
			return new double[3];
		return scaleVector(vector, 1.0 / mod);
		}//end normalise()

	/**
	 * Right-handed cross product; its z entry, v1[0]*v2[1] - v1[1]*v2[0], depends only on x and y,
	 * which the side tests below rely on.
	 */
	public static final double[] vectorCross(double[] v1,double[] v2)
		{
		double[] result = {(v1[1] * v2[2] - v1[2] * v2[1]),
		                   (v1[2] * v2[0] - v1[0] * v2[2]),
		                   (v1[0] * v2[1] - v1[1] * v2[0])};
		return result;
		}//end vectorCross()

	public static final  double[] vectorCross(double[] v1, double[] v2, double[] v3)
		{
		// The edge vectors v1 - v2 and v2 - v3 are crossed; collinear or repeated points give a
		// zero cross product, which normalise returns as all zeros.
		double[] V1 = subtract(v1, v2);
		double[] V2 = subtract(v2, v3);

		double[] normal = vectorCross(V1, V2);

		return normalise(normal);
		// ^^ the normalised face normal of the three points ^^
		}//end vectorCross()

	public static final double[] midpoint(double[] point1, double[] point2)//mid point of 2 vertices
		{
		double[] result = add(point1,point2);
		result = scaleVector(result,.5);
		return result;
		}

	public static final  double[] midpoint(double[] point1,double[] point2,double[] point3)//mid point of 3 verts of a face
		{
		double[] result = add(point1,point2);
		result = add(result,point3);
		result = scaleVector(result,1 / 3.0);
		return result;
		}

	/**
	 * Tells whether point lies strictly inside the triangle point1, point2, point3 in the xy
	 * plane: for each edge, point must be on the same side as the opposite vertex, judged by the
	 * sign of two cross-product z values.
	 */
	public static final  boolean within(double[] point,double[] point1, double[] point2,double[] point3)
	   	{
	   	// 2D test only - z is dropped
	   	double[] P0 = {point[0], point[1], 0};
	   	double[] P1 = {point1[0], point1[1], 0};
	   	double[] P2 = {point2[0], point2[1], 0};
	   	double[] P3 = {point3[0], point3[1], 0};

		double min_x = Math.min(P1[0], Math.min(P2[0], P3[0]));
		double max_x = Math.max(P1[0], Math.max(P2[0], P3[0]));
		double min_y = Math.min(P1[1], Math.min(P2[1], P3[1]));
		double max_y = Math.max(P1[1], Math.max(P2[1], P3[1]));
		// Cheap bounding-box reject before the cross products; the box test is inclusive, but the
		// cross tests are not.
		if(!(P0[0] >= min_x && P0[0] <= max_x && P0[1] >= min_y && P0[1] <= max_y)) return(false);

	   	double[] V12      = subtract(P2, P1);
	   	double[] V13      = subtract(P3, P1);
	   	double[] V10      = subtract(P0, P1);
	   	double[] cross1 = vectorCross(V12, V13);
	   	double[] cross2 = vectorCross(V12, V10);

	   	double[] V23      = subtract(P3, P2);
	   	double[] V21      = subtract(P1, P2);
	   	double[] V20      = subtract(P0, P2);
	   	double[] cross3 = vectorCross(V23, V21);
	   	double[] cross4 = vectorCross(V23, V20);

	   	double[] V31      = subtract(P1, P3);
	   	double[] V32      = subtract(P2, P3);
	   	double[] V30      = subtract(P0, P3);
	   	double[] cross5 = vectorCross(V31, V32);
	   	double[] cross6 = vectorCross(V31, V30);


	   	// Products must be strictly positive, so a point on an edge, or any point of a collinear
	   	// triangle, gives false. Example: triangle (0,0), (4,0), (0,4) and point (1,1) give cross1
	   	// z = 16 and cross2 z = 4, product 64; the other pairs give 16 and 8, then 16 and 4, so
	   	// the result is true.
	   	return ((cross1[2]*cross2[2]) > 0 &&
	   	        (cross3[2]*cross4[2]) > 0 &&
	   	        (cross5[2]*cross6[2]) > 0);

	   	}//end within()

    /**
     * Angle at point1 between the rays to point2 and point3, using x and y only, from 0 to π. If
     * point2 or point3 equals point1, that ray normalises to zero, the dot product is 0 and the
     * result is π/2.
     */
    public static final double angle(double[] point1,double[] point2, double[] point3)
    	{
    	double[] P1 = {point1[0], point1[1], 0};
    	double[] P2 = {point2[0], point2[1], 0};
    	double[] P3 = {point3[0], point3[1], 0};

    	double dot_product = dotProduct(
    	                       normalise  (subtract(P2, P1)),
    	                       normalise  (subtract(P3, P1)));
    	return Math.acos(dot_product);
    	}

    public static final double fullAngle(double[] point1,double[] point2, double[] point3)
    	{
    	double[] P1 = {point1[0], point1[1], 0};
    	double[] P2 = {point2[0], point2[1], 0};
    	double[] P3 = {point3[0], point3[1], 0};

    	double[] V1 = normalise(subtract(P2, P1));
    	double[] V2 = normalise(subtract(P3, P1));

    	double dot_product = dotProduct(V1,V2);
    	double angle = Math.acos(dot_product);

    	// Positive z means V2 lies counter-clockwise of V1 with x right and y up, so the angle is
    	// measured the long way round, giving 0 to 2π. Example: point1 (0,0), point2 (1,0), point3
    	// (0,1) gives acos(0) = π/2 and z = 1, so 3π/2 is returned.
    	if(vectorCross(V1,V2)[2] > 0) angle  = (Math.PI * 2) - (angle); // reflex

    	return angle;
    	}

	/**
	 * Straight-line distance using all three coordinates, unlike the 2D tests.
	 */
	public static final double distance(double[] point1, double[] point2)
		{
		return modulus(subtract(point1,point2));
		}

	/**
	 * Walks each edge of shape1 once, from vertex i to vertex i + 1 with wrap-around, and emits
	 * points according to whether each end passes inside() against shape2. Output starts after
	 * vertex 0 and follows shape1's order.
	 */
	public final static double[][] intersect(double[][] shape1,double[][] shape2)
		{
		//we are going to CLIP shape1 to be only within shape 2

		Vector new_polygon = new Vector();

		boolean  inside = false;
		for(int i = 0; i < shape1.length; i++)
			{
			if(i == 0) inside = inside(shape1[i], shape2);
			// ^^ other points flow along next = current as we go ^^

			int     next_i  = ((i + 1) % shape1.length);
			// The index wraps, so the last iteration covers the edge back to vertex 0 and tests
			// vertex 0 again.
			boolean next_inside = inside(shape1[next_i], shape2);

			// Inside to inside keeps only the end vertex, because the start was emitted as the end
			// of the previous edge.
			if(inside && next_inside) // in, in
				{
				new_polygon.add(shape1[next_i]);
				}
			else if(!inside && next_inside) // out in
				{
				// The crossing comes from the first shape2 edge that meets this segment; it is a
				// two-entry array (x, y) of rounded whole numbers, unlike the shape1 vertices.
				double[] intersection = intersect(shape1[i], shape1[next_i], shape2);
				if(intersection == null) System.out.println("COULDN'T FIND INTERSECTION!");
				new_polygon.add(intersection);
				new_polygon.add(shape1[next_i]);
				}
			else if(inside && !next_inside) // in out
				{
				double[] intersection = intersect(shape1[i], shape1[next_i], shape2);
				if(intersection == null) System.out.println("COULDN'T FIND INTERSECTION!");
				new_polygon.add(intersection);
				}
			// else out out
			inside = next_inside;
			}

		// Rows are replaced by the stored arrays themselves, so vertex rows are the same arrays as
		// in shape1 and crossing rows have length 2; each row is also printed.
		double[][] result = new double[new_polygon.size()][3];
		for(int i = 0; i < new_polygon.size(); i++)
			{
			System.out.println(new_polygon.elementAt(i));
			result[i] = (double[])new_polygon.elementAt(i);
			System.out.println("result[" + i + "] = " + result[i][0] + ", " + result[i][1]);
			}
		return result;
		}

 	public final static boolean inside(double[] point, double[][] shape)
 		{
 		// midpoint(shape) averages the first three entries of every vertex, so each vertex needs
 		// at least three entries, as does point for subtract.
 		double[] midpoint = midpoint(shape);
 		boolean  success  = true;

 		// The loop stops at the first failing edge; the strict test means a point on an edge
 		// counts as outside.
 		for(int i = 0; i < shape.length && success; i++)
 			{
 			double[] cross1 = vectorCross(midpoint, shape[i], shape[(i + 1) % shape.length]);
 			double[] cross2 = vectorCross(point, shape[i], shape[(i + 1) % shape.length]);

 			// the point must lie on the same side of every edge as the midpoint
 			success = (cross1[2] * cross2[2] > 0);
			System.out.println(cross1[2] + ", " + cross2[2]);
 			}
		if(success) System.out.println("success!");
		return success;
 		}

	/**
	 * Tries polygon edges in order, wrapping the last back to vertex 0, and returns the first
	 * crossing found, or null if the segment meets none.
	 */
	public final static double[] intersect(double[] point1,double[]point2,double[][] polygon)
		{
		double[] intersect = null;

		for(int i = 0; i < polygon.length && intersect == null; i++)
			intersect = intersect(point1, point2, polygon[i], polygon[(i + 1) % polygon.length]);

		return intersect;
		}

	/**
	 * Solves the two lines in y = a + b*x form, then checks that the rounded crossing lies within
	 * both segments' rounded bounds; returns {x, y} or null.
	 */
	public final static double[] intersect(double[] point1,double[]point2,double[] point3,double[]point4)
		{
		double[] intersect = null;

		//y=mx+c versions of the lines
		double b1 = 0;
		// The guard avoids dividing by zero for a vertical segment; b1 then stays 0 and the
		// vertical case is set below.
		if(point1[0] != point2[0])
			b1 = (point1[1] - point2[1]) / (point1[0] - point2[0]);
		double a1 = point1[1] - b1 * point1[0];

		double b2 = 0;
		if(point3[0] != point4[0])
			b2 = (point3[1] - point4[1]) / (point3[0] - point4[0]);
		double a2 = point3[1] - b2 * point3[0];

		double x = 0;
		// Equal slopes leave x at 0, so the range test below decides whether that point is kept.
		if(b1 != b2) x = (a2 - a1) / (b1 - b2);
		double y = a1 + b1 * x;

		// now handle vertical (infinite slope) lines

		if(point1[0] == point2[0]) // first is vertical
			{
			// Example: (2,0)-(2,4) against (0,1)-(4,3) gives b2 = 0.5 and a2 = 1, so x = 2 and y =
			// 1 + 0.5 * 2 = 2, which is inside both segments, giving {2, 2}.
			x = point1[0];
			y = a2 + b2 * x;
			}
		else if(point3[0] == point4[0]) // second is vertical
			{
			x = point3[0];
			y = a1 + b1 * x;
			}

		// now test the point is within both LINE SEGMENTS (end points included)

		double max_x1 = Math.round(Math.max(point1[0],point2[0]));
		double max_y1 = Math.round(Math.max(point1[1],point2[1]));
		double min_x1 = Math.round(Math.min(point1[0],point2[0]));
		double min_y1 = Math.round(Math.min(point1[1],point2[1]));

		double max_x2 = Math.round(Math.max(point3[0],point4[0]));
		double max_y2 = Math.round(Math.max(point3[1],point4[1]));
		double min_x2 = Math.round(Math.min(point3[0],point4[0]));
		double min_y2 = Math.round(Math.min(point3[1],point4[1]));

		// The crossing and the segments' bounds are rounded to whole numbers before the range
		// test, so a crossing at a fractional coordinate still lies within its rounded segments.
		// Example: (0,0)-(4,4) against (0,4)-(4,0) gives a1 = 0, b1 = 1, a2 = 4, b2 = -1, so x = 2
		// and y = 2.
		x = Math.round(x);
		y = Math.round(y);

		if(x >= min_x1 && x <= max_x1 &&
		   y >= min_y1 && y <= max_y1 &&
		   x >= min_x2 && x <= max_x2 &&
		   y >= min_y2 && y <= max_y2)
			{
			intersect = new double[2];
			intersect[0] = x;
			intersect[1] = y;
			}

		return intersect;
		}

	public final static double[] midpoint(double[][] polygon)
		{
		double[] midpoint = new double[3];
		for(int i = 0; i < polygon.length; i++)
			{
			midpoint = add(midpoint, polygon[i]);
			}
		midpoint = scaleVector(midpoint, 1.0 / polygon.length);
		return midpoint;
		}

	/**
	 * Clips polygon edge by edge to the rectangle 0..w, 0..h, writes points into result from row 0
	 * and returns how many it wrote. Each edge adds at most four border crossings and its end
	 * vertex, and the corner step adds at most four more, so result needs 5 * polygon.length + 4
	 * rows of at least six entries. polygon needs at least one vertex, because the corner step
	 * reads the vertices kept from the loop.
	 */
	public final static int intersect(double[][] polygon, double w, double h, double[][] result)
		{
		// clips the polygon (x, y, z, r, g, b points) to the 0..w, 0..h rectangle

		int num_points = 0;

		double[] vertex1 = null;
		double[] vertex2 = null;
		double[] vertex3 = null;

		for(int index = 0; index < polygon.length; index++)
			{
			int next = ((index + 1) % polygon.length);
			int next2 = ((index + 2) % polygon.length);             // get the lead triangle on the current edge

			vertex1 = polygon[index%polygon.length];
			vertex2 = polygon[next];
			vertex3 = polygon[next2];

			double x;
	   		double factor; // 0 -> 1 how far along the edge

	   		double y;
	   		double z;
	   		double r;
	   		double g;
	   		double b;

			// output the crossing point of the current edge with each rectangle edge it crosses

			// Is there an x crossing?
			if(
	   		   (vertex1[0] <= 0 && vertex2[0] > 0)
	   		             ||
	   	       (vertex2[0] <= 0 && vertex1[0] > 0)
	   	       )
	   			{
   	   			x = 0;
   	   			// The crossing test puts one end at or below 0 and the other above, so the
   	   			// denominator is never zero. factor is how far from vertex1 to vertex2 x reaches
   	   			// 0, and the same factor interpolates y, z, r, g and b. Example: x values -2 and 6
   	   			// give factor 2 / 8 = 0.25.
   	   			factor = (-vertex1[0]) / (vertex2[0] - vertex1[0]);
   	   			y = vertex1[1] + factor * (vertex2[1] - vertex1[1]);
   	   			if(y >= 0 && y <= h)
   	   				{

   	   				z = vertex1[2] + factor * (vertex2[2] - vertex1[2]);
   	   				r = vertex1[3] + factor * (vertex2[3] - vertex1[3]);
   	   				g = vertex1[4] + factor * (vertex2[4] - vertex1[4]);
   	   				b = vertex1[5] + factor * (vertex2[5] - vertex1[5]);
   	   				result[num_points][0] = x;
   	   				result[num_points][1] = y;
   	   				result[num_points][2] = z;
   	   				result[num_points][3] = r;
   	   				result[num_points][4] = g;
   	   				result[num_points++][5] = b;
   	   				}
   	   			}

			if(
	   		   (vertex1[0] <= w && vertex2[0] > w)
	   		             ||
	   	       (vertex2[0] <= w && vertex1[0] > w)
	   	       )
	   			{
   	   			x = w;
   	   			factor = (w - vertex1[0]) / (vertex2[0] - vertex1[0]);
   	   			y = vertex1[1] + factor * (vertex2[1] - vertex1[1]);
   	   			if(y >= 0 && y <= h)
   	   				{
   	   				z = vertex1[2] + factor * (vertex2[2] - vertex1[2]);
   	   				r = vertex1[3] + factor * (vertex2[3] - vertex1[3]);
   	   				g = vertex1[4] + factor * (vertex2[4] - vertex1[4]);
   	   				b = vertex1[5] + factor * (vertex2[5] - vertex1[5]);
   	   				result[num_points][0] = x;
   	   				result[num_points][1] = y;
   	   				result[num_points][2] = z;
   	   				result[num_points][3] = r;
   	   				result[num_points][4] = g;
   	   				result[num_points++][5] = b;
   	   				}
   	   			}

			// Is there a y crossing?

			if(
	   		   (vertex1[1] <= 0 && vertex2[1] > 0)
	   		             ||
	   	       (vertex2[1] <= 0 && vertex1[1] > 0)
	   	       )
	   			{
   	   			// Crossings of one edge are appended in the fixed order x = 0, x = w, y = 0, y =
   	   			// h, not by distance along the edge, which is one reason for the sort below.
   	   			y = 0;
   	   			factor = (-vertex1[1]) / (vertex2[1] - vertex1[1]);
   	   			x = vertex1[0] + factor * (vertex2[0] - vertex1[0]);
   	   			if(x >= 0 && x <= w)
   	   				{
   	   				z = vertex1[2] + factor * (vertex2[2] - vertex1[2]);
   	   				r = vertex1[3] + factor * (vertex2[3] - vertex1[3]);
   	   				g = vertex1[4] + factor * (vertex2[4] - vertex1[4]);
   	   				b = vertex1[5] + factor * (vertex2[5] - vertex1[5]);

   	   				result[num_points][0] = x;
   	   				result[num_points][1] = y;
   	   				result[num_points][2] = z;
   	   				result[num_points][3] = r;
   	   				result[num_points][4] = g;
   	   				result[num_points++][5] = b;
   	   				}
	   			}

			if(
	   		   (vertex1[1] <= h && vertex2[1] > h)
	   		             ||
	   	       (vertex2[1] <= h && vertex1[1] > h)
	   		 	)
	   			{
   	   			y = h;
   	   			factor = (h - vertex1[1]) / (vertex2[1] - vertex1[1]);
   	   			x = vertex1[0] + factor * (vertex2[0] - vertex1[0]);
   	   			if(x >= 0 && x <= w)
   	   			{
   	   				z = vertex1[2] + factor * (vertex2[2] - vertex1[2]);
   	   				r = vertex1[3] + factor * (vertex2[3] - vertex1[3]);
   	   				g = vertex1[4] + factor * (vertex2[4] - vertex1[4]);
   	   				b = vertex1[5] + factor * (vertex2[5] - vertex1[5]);
   	   				result[num_points][0] = x;
   	   				result[num_points][1] = y;
   	   				result[num_points][2] = z;
   	   				result[num_points][3] = r;
   	   				result[num_points][4] = g;
   	   				result[num_points++][5] = b;
   	   				}
	   			}

			// Only the end vertex of each edge is tested, so each vertex is added at most once, as
			// the end of the edge before it; the inclusive test keeps border vertices too.
			if(inside(polygon[next], w, h))
				{
				// add the point iff inside
				result[num_points][0] = polygon[next][0];
				result[num_points][1] = polygon[next][1];
				result[num_points][2] = polygon[next][2];
				result[num_points][3] = polygon[next][3];
				result[num_points][4] = polygon[next][4];
				result[num_points++][5] = polygon[next][5];
				}

			}

			// add each rectangle corner that lies inside the triangle, interpolated from it.
			// vertex1..vertex3 still hold the last loop pass, polygon[n-1], polygon[0] and
			// polygon[1].
			double[][] corners = {{0, 0}, {w, 0}, {w, h}, {0, h}};
			for(int c = 0; c < corners.length; c++)
				{
				// within is strict, so a corner lying exactly on a triangle edge is not added
				// here.
				if(within(corners[c], vertex1, vertex2, vertex3))
					num_points = interpolateNewPoint(corners[c][0], corners[c][1], vertex1, vertex2, vertex3, result, num_points);
				}

			// sort the points so that no consecutive turn has a positive cross product

			boolean success = false;
			// Passes repeat until one makes no swap; each swap exchanges the middle and last
			// points of a turn whose cross z is positive.
			while(!success)
				{
				success= true;
				// begin order verify/fix
				for(int i = 0; i < num_points - 1; i++)
					{
					// next2 wraps, so the last turn checked is (n-2, n-1, 0) and the turn starting
					// at the final point is never checked; with fewer than two points no turn is
					// checked.
					int next = ((i + 1) % num_points);
					int next2 = ((i + 2) % num_points);

					// Three points lets make them relative and test the cross product of the two vectors
					// represented by the points, ensuring the cross product remains negative z <0);
					double vx1 = result[next][0] - result[i][0];
					double vy1 = result[next][1] - result[i][1];

					double vx2 = result[next2][0] - result[next][0];
					double vy2 = result[next2][1] - result[next][1];

					double cross_z = vx1 * vy2 - vy1 * vx2;
					if(cross_z > 0)
						{
						// swap the points round
						double[] temp = result[next2];
						result[next2] = result[next];
						result[next] = temp;
						success= false;
						}
					}//  for(int i = 0; i < num_points - 1; i++)
				// end order verify/fix
				}

			// A second pass with the same checks only prints a message for any turn that is still
			// positive; it changes nothing.
			for(int i = 0; i < num_points - 1; i++)
				{
				int next = ((i + 1) % num_points);
				int next2 = ((i + 2) % num_points);

				// Three points lets make them relative and test the cross product of the two vectors
				// represented by the points, ensuring the cross product remains negative z <0);
				double vx1 = result[next][0] - result[i][0];
				double vy1 = result[next][1] - result[i][1];

				double vx2 = result[next2][0] - result[next][0];
				double vy2 = result[next2][1] - result[next][1];

				double cross_z = vx1 * vy2 - vy1 * vx2;
				if(cross_z > 0)
					{
					System.out.println("STILL WRONG ORDER! (i = " + i + ")");
					}
				}

		return num_points;

		}

	/**
	 * Inclusive on all four sides, so border points count as inside; only x and y are read.
	 */
	public final static boolean inside(double[] point, double width, double height)
		{
		boolean inside = (point[0] >= 0 && point[0] <= width && point[1] >= 0 && point[1] <= height);
		return inside;
		}

	public final static int intersections(double[] point1,double[] point2,double[] point3, double w, double h, double[][] result)
		{
		// stub: finds no intersections
		int num_points = 0;
		return num_points;
		}

	/**
	 * Writes one new row at num_points and returns num_points + 1, so callers chain the count;
	 * result must already hold that row with at least six entries.
	 */
	public final static int interpolateNewPoint(double x, double y, double[] point1,double[] point2,double[] point3,double[][] result,int num_points)
		{
		// weight each point by its inverse distance to (x, y)
		double dist1 = Math.pow(Math.pow(point1[0] - x, 2) + Math.pow(point1[1] - y, 2),-.5);// 1 / square root(x2+y2)
		double dist2 = Math.pow(Math.pow(point2[0] - x, 2) + Math.pow(point2[1] - y, 2),-.5);
		double dist3 = Math.pow(Math.pow(point3[0] - x, 2) + Math.pow(point3[1] - y, 2),-.5);

		// Dividing by the total makes the weights sum to 1, so z, r, g and b become a weighted
		// average. Example: distances 1, 1 and 2 give inverse distances 1, 1 and 0.5, a total of
		// 2.5, and weights 0.4, 0.4 and 0.2.
		double total_d = (dist1 + dist2 + dist3);

		double   weight1 = dist1 / total_d;
		double   weight2 = dist2 / total_d;
		double   weight3 = dist3 / total_d;

		result[num_points][0] = x;
		result[num_points][1] = y;

		result[num_points][2] = (weight1 * point1[2]) + (weight2 * point2[2]) + (weight3 * point3[2]);
		result[num_points][3] = (weight1 * point1[3]) + (weight2 * point2[3]) + (weight3 * point3[3]);
		result[num_points][4] = (weight1 * point1[4]) + (weight2 * point2[4]) + (weight3 * point3[4]);
		result[num_points][5] = (weight1 * point1[5]) + (weight2 * point2[5]) + (weight3 * point3[5]);
		return num_points + 1;
		}

	/**
	 * True when (x1, y1) and (x2, y2) are strictly on the same side of the line through point1 and
	 * point2, judged by the z of two 2D cross products; either point on the line gives false.
	 * Example: line (0,0)-(1,0) with (0,1) and (5,2) gives 1 * 2 = 2 > 0, so true.
	 */
	public final static boolean sameSide(double x1, double y1, double x2, double y2, double[] point1,double[]point2)
		{
		double vx1 = point2[0] - point1[0];
		double vy1 = point2[1] - point1[1];

		double vx2 = x1 - point1[0];
		double vy2 = y1 - point1[1];

		double vx3 = x2 - point1[0];
		double vy3 = y2 - point1[1];

		boolean same_side = (((vx1 * vy2 - vy1 * vx2) *(vx1 * vy3 - vy1 * vx3)) > 0);
		return same_side;
		}
}
