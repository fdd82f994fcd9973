/*
 * Builds a random height field by raising circular regions, then grows a triangle mesh outward
 * from a small seed triangle at the origin, with facets that shrink where the terrain is more
 * jagged. The constructor fills terrain. generateComplexity then turns terrain into normalised
 * jaggedness, which getSize reads, so it must run before coverSurface for facet size to vary.
 * coverSurface repeatedly calls extendFacets, which picks four consecutive points on the boundary
 * ring external_points and passes them to one of four handlers that append facets to f, add points
 * to p through createPoint, and update the ring. saveSurfaceToFile writes out the used points,
 * facets and colours, and paint draws the height field into a pixel array.
 */
package VellaNo;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LeafTerrainGenerator
{
    int counter,num_facets,num_points,terrain_width,map_width,sector_width,
        current_edge,scale,max_points,max_facets,scan_width,fault_size,
	num_faults;
    double max_height,max_distance2,
           step,tri_x,tri_y,optimum_size,optimum_wavelength,
	   optimum_variation,min_angle,flat_angle,ratio,enlarge,
	   fault_power,fault_depth,erosion_rate,sea_level,sand_level,
	   grass_level,res_factor,point_distance_multiplier;
    /**
     * Boundary ring of point indices into p: consecutive entries share a boundary edge, and the
     * last entry wraps round to the first.
     */
    LinkedList external_points;
    double[][] terrain,complexity;
    String surface_filename;
    /**
     * Per point, true when the point lies at least sqrt(max_distance2) from the origin; such
     * points are never chosen by findMostConcave, which is what bounds the mesh.
     */
    boolean[] far_enough;
    /**
     * p holds x, y, height per point; f holds three point indices per facet; p_colour holds an RGB
     * triple per point.
     */
    double[][] p_colour,new_normal;
    public double[][] p;
    public int[][] f;
    Color[] colours;
    /**
     * Crossing unit_z with an edge vector gives a horizontal vector perpendicular to that edge,
     * used to push new points off the boundary.
     */
    double[] unit_z;
    /**
     * When regular is true, every handler replaces getSize with tri_y, so the mesh grows at a
     * uniform spacing.
     */
    boolean enclose_spaces,regular;
    
    public LeafTerrainGenerator()
    {
	surface_filename = "/cvs_checkouts/VellaNo/VellaNo/surface2.zip";
        map_width = 25;
	terrain_width = 400;
	scale = 7;
	sector_width = 1024;
	scan_width = 2; // half-width of the neighbourhood scanned in generateComplexity
	max_points = 1000;
	max_facets = 1000;
	step = 3.0;
	point_distance_multiplier = 0.5;
        counter = 0;
	optimum_size = 120.0;
	optimum_wavelength = 1000.0;
	optimum_variation = optimum_size/2.0; // eg 60 = .5 optimums
	min_angle = 45.0/180.0*Math.PI; // 45 DEGREES
	flat_angle = (150.0)/180.0*Math.PI; // 150 degrees
	enclose_spaces = true;
	current_edge = 0;
        regular = false;
	// tri_x and tri_y are the half-base and height of an equilateral triangle of side scale: with
	// scale 7 they are 3.5 and about 6.06.
	tri_x = Math.cos(Math.PI/3.0)*scale;
	tri_y = Math.sin(Math.PI/3.0)*scale;
	ratio = 6.0;    // high values -> more triangles wherever \
                        // the height-field curvature is high
	enlarge = 2.0;  // scales the ideal facet size returned by getSize
	num_faults = 50;
	fault_size = 250;
	fault_power = 2.0;
	fault_depth = 160.0;
	erosion_rate = 0.0; // lowered from every terrain cell after each fault
	sea_level = 200.0;
	// heights above sea_level
	sand_level = 400.0;
	grass_level = 800.0;
	max_height = 1000.0;
	// Kept squared so createPoint can compare it with x*x+y*y without a square root.
	max_distance2 = Math.pow(1200.0,2.0);
	// Floating-point division, so this is 400/25 = 16.0.
	res_factor = (double)terrain_width/(double)map_width;
        terrain = new double[terrain_width][terrain_width];
	complexity = new double[terrain_width][terrain_width];
	external_points = new LinkedList();
	far_enough = new boolean[max_points];
	p_colour = new double[max_points][3];
	colours = new Color[]{Color.blue,Color.green,Color.red,Color.cyan,
	   Color.magenta,Color.yellow,Color.lightGray,Color.orange,
	   Color.pink,Color.white};
        unit_z = new double[]{0.0,0.0,1.0};
	num_facets = 0;
	num_points = 0;
	p = new double[max_points][3];
	f = new int[max_facets][3];
	int i;
	System.out.println("about to perform faults");
	// Faults are applied before the rescale below, so the rescale sees their accumulated heights.
	for (i=0; i<num_faults; i++) performFault();
	for (i=0; i<max_points; i++) far_enough[i] = false;
	// adjust terrain heights to between 0 and max_height
	if (max_height>0.0)
	{
	    double min_terrain = 1000.0;
	    double max_terrain = 0.0;
	    // Finds the height range so the next loop can stretch it to 0..max_height; for example,
	    // with a range of 0..500, a height of 250 becomes 250*(1000/500) = 500.
	    for (int m=0; m<terrain_width; m++)
		for (int n=0; n<terrain_width; n++)
		    if (terrain[m][n]<min_terrain)
			min_terrain = terrain[m][n];
		    else if (terrain[m][n]>max_terrain)
			max_terrain = terrain[m][n];
	    for (int m=0; m<terrain_width; m++)
		for (int n=0; n<terrain_width; n++)
		   terrain[m][n] = (terrain[m][n]-min_terrain)*
		                    (max_height/(max_terrain-min_terrain));
	}
	// Clamps everything under sea_level to sea_level, so the seas come out as flat plains at
	// height 200.
	for (int m=0; m<terrain_width; m++)
	    for (int n=0; n<terrain_width; n++)
		if (terrain[m][n]<sea_level) terrain[m][n] = sea_level;
	System.out.println("done!");
    }
    
    
    /**
     * Returns 0..255 RGB components multiplied by shading: blue at or below sea_level, pale yellow
     * below sand_level, light green below grass_level, and white above.
     */
    public double[] getTerrainColour(double height,double shading)
    {
	double[] colour = new double[3];
	if (height<=sea_level) colour[2] = 255.0;
	else if (height<sand_level)
	{
	    colour[0] = 255.0;
	    colour[1] = 255.0;
	    colour[2] = 128.0;
	}
	else if (height<grass_level)
	{
	    colour[1] = 255.0;
	    colour[0] = 128.0;
	    colour[2] = 128.0;
	}
	else
	{
	    colour[0] = 255.0;
	    colour[1] = 255.0;
	    colour[2] = 255.0;
	}
	colour[0]*=shading;
	colour[1]*=shading;
	colour[2]*=shading;
	return colour;
    }
    
    
    // used by the constructor
    public void performFault()
    {
	// The circle's centre lies anywhere in the grid, and its radius is up to fault_size cells.
	double r = Math.random()*(double)fault_size;
	double x = Math.random()*(double)terrain_width;
	double y = Math.random()*(double)terrain_width;
	double r2 = r*r; // = radius squared
	// Raising a uniform random number to fault_power biases raises toward small values; for
	// example, 0.5 squared is 0.25, which times 160 gives 40.
	double d = Math.pow(Math.random(),fault_power)*fault_depth;
	// raise every cell inside the circle by d
	for (double Y=0.0; Y<(double)terrain_width; Y+=1.0)
	    for (double X=0.0; X<(double)terrain_width; X+=1.0)
		if (Math.pow(X-x,2.0)+Math.pow(Y-y,2.0)<r2)
		    terrain[(int)X][(int)Y]+=d;
	// Runs over every cell after each fault; with erosion_rate 0.0 it leaves heights unchanged.
	for (double Y=0.0; Y<(double)terrain_width; Y+=1.0)
	    for (double X=0.0; X<(double)terrain_width; X+=1.0)
		terrain[(int)X][(int)Y]-=erosion_rate;
    }
    
    
    /**
     * Each vertex becomes a new point with its height from the terrain, even if an equal point
     * already exists. f has max_facets rows, so num_facets must be below that on entry. Returns
     * the new facet's index.
     */
    public int createFacet(double x1,double y1,double x2,double y2,
                            double x3,double y3)
    {
	int point1 = createPoint(x1,y1);
	int point2 = createPoint(x2,y2);
	int point3 = createPoint(x3,y3);
	double[] z_vector = LeafMatrix.vectorCross(p[point1],p[point2],p[point3]);
	// A positive z component of the LeafMatrix.vectorCross result causes the second and third
	// indices to swap, which reverses the facet's winding.
	if (z_vector[2]>0)
	{
	    // swap 2 vertices to keep the handedness of the facet
	    int temp_point = point3;
	    point3 = point2;
	    point2 = temp_point;
	}
	f[num_facets][0] = point1;
	f[num_facets][1] = point2;
	f[num_facets][2] = point3;
	num_facets++;
	return num_facets-1;
    }
    /**
     * Same as the coordinate version but reuses existing point indices.
     */
    public int createFacet(int point1,int point2,int point3)
    {
	double[] z_vector = LeafMatrix.vectorCross(p[point1],p[point2],p[point3]);
	if (z_vector[2]>0)
	{
	    // swap 2 vertices to keep the handedness of the facet
	    int temp_point = point3;
	    point3 = point2;
	    point2 = temp_point;
	}
	f[num_facets][0] = point1;
	f[num_facets][1] = point2;
	f[num_facets][2] = point3;
	num_facets++;
	return num_facets-1;
    }
    
    
    public int createPoint(double x,double y)
    {
	double[] X = {x,y,0.0};
	return createPoint(X);
    }
    public int createPoint(double[] point)
    {
	// Grid cell is the coordinate divided by scale plus terrain_width/2, as in getSize; x=70
	// gives cell 10+200=210. Points off the grid get sea_level as their height.
	int X = (int)(point[0]/scale+terrain_width/2);
	int Y = (int)(point[1]/scale+terrain_width/2);
	double z = sea_level;
	if (X>=0 && X<terrain_width && Y>=0 && Y<terrain_width)
	    z = terrain[X][Y];
	// For example, the point (1000,700) has d2 = 1,490,000, which is at least 1,440,000, so it is
	// marked far enough.
	double d2 = Math.pow(point[0],2.0)+Math.pow(point[1],2.0);
	if (d2<max_distance2) far_enough[num_points] = false;
	else far_enough[num_points] = true;
	p[num_points][0] = point[0];
	p[num_points][1] = point[1];
	p[num_points][2] = z;
	// The colour is fixed from the height at creation, with full shading.
	p_colour[num_points] = getTerrainColour(z,1.0);
	num_points++;
	return num_points-1;
    }
    
    
    /**
     * Returns false only when findMostConcave finds no window whose four points are all within
     * range; coverSurface stops on that.
     */
    public boolean extendFacets()
    {
	boolean flag = false;
	int i = findMostConcave();
	if (i>-1)
	{
	    // Reads the window of p1 to p4, wrapping modulo the ring size. angle1 is taken at p2 and
	    // angle2 at p3, and the four branches cover every combination against flat_angle, so
	    // exactly one handler runs.
	    int p1 = ((Integer)external_points.get(i)).intValue();
	    int p2 = ((Integer)external_points.get((i+1)%
	                    external_points.size())).intValue();
	    int p3 = ((Integer)external_points.get((i+2)%
	                    external_points.size())).intValue();
	    int p4 = ((Integer)external_points.get((i+3)%
	                    external_points.size())).intValue();
	    double angle1 = LeafMatrix.fullAngle(p[p2],p[p1],p[p3]);
	    double angle2 = LeafMatrix.fullAngle(p[p3],p[p2],p[p4]);
	    if (angle1>=flat_angle && angle2>=flat_angle)
		handleCase1(p1,p2,p3,p4,angle1,angle2);
	    else if (angle1<flat_angle && angle2>=flat_angle)
		handleCase2(p1,p2,p3,p4,angle1,angle2);
	    else if (angle1>=flat_angle && angle2<flat_angle)
		handleCase3(p1,p2,p3,p4,angle1,angle2);
	    else if (angle1<flat_angle && angle2<flat_angle)
	    {
		handleCase4(p1,p2,p3,p4,angle1,angle2);
	    }
	    flag = true;
	}
	return flag;
    }
    
    
    /**
     * Returns the ring position of the window with the smallest angle sum at its middle two
     * points, or -1 when no window is eligible.
     */
    public int findMostConcave()
    {
	// The first step is to determine the most concave angle of the
	// border outlined by *external_points*
	TreeMap tree_map = new TreeMap();
	int p1,p2,p3,p4;
	double angle1,angle2;
	Double concaveness;
	for (int i=0; i<external_points.size(); i++)
	{
	    p1 = ((Integer)external_points.get(i)).intValue();
	    p2 = ((Integer)external_points.get((i+1)%
	                    external_points.size())).intValue();
	    p3 = ((Integer)external_points.get((i+2)%
	                    external_points.size())).intValue();
	    p4 = ((Integer)external_points.get((i+3)%
	                    external_points.size())).intValue();
	    angle1 = LeafMatrix.fullAngle(p[p2],p[p1],p[p3]);
	    angle2 = LeafMatrix.fullAngle(p[p3],p[p2],p[p4]);
	    concaveness = new Double(angle1+angle2);
	    // A window counts only if none of its four points is far enough. TreeMap.put overwrites on
	    // equal sums, so among ties the last index in ring order is kept.
	    if (!far_enough[p1] && !far_enough[p2] &&
	        !far_enough[p3] && !far_enough[p4])
		tree_map.put(concaveness,new Integer(i));
	}
	if (tree_map.size()>0)
	{
	    // firstKey is the smallest sum, because Double keys sort in ascending order.
	    return ((Integer)tree_map.get(tree_map.firstKey())).intValue();
	}
	else return -1;
    }
    
    public void handleCase1(int p1,int p2,int p3,int p4,double angle1,double angle2)
    {
        // Angle_{point_1} is >= 150 degrees
	// Angle_{point_2} is >= 150 degrees
	// therefore we can simply insert a point
	double[] midpoint = LeafMatrix.midpoint(p[p2],p[p3]);
	double[] new_p,vector;
	double ideal_size = getSize(midpoint[0],midpoint[1]);
	if (regular) ideal_size = tri_y;
	vector = LeafMatrix.vectorCross(unit_z,LeafMatrix.subtract(
                                         p[p3],p[p2]));
	vector = LeafMatrix.normalise(vector);
	vector = LeafMatrix.scaleVector(vector,ideal_size);
	new_p = LeafMatrix.add(midpoint,vector);
	int p5 = createPoint(new_p);
	int point1 = p3;
	int point2 = p2;
	int point3 = p5;
	double[] z_vector = LeafMatrix.vectorCross(p[point1],p[point2],p[point3]);
	if (z_vector[2]>0)
	{
	    System.out.println("facet has wrong handedness!");
	}
	// Stored as p3, p2, p5 even when the warning above was printed; this path does not swap
	// vertices.
	f[num_facets][0] = point1;
	f[num_facets][1] = point2;
	f[num_facets][2] = point3;
	num_facets++;
	// Inserting p5 before p3 makes the ring read p2, p5, p3, so the old edge is replaced by two
	// outer edges.
	external_points.add(external_points.indexOf(new Integer(p3)),new Integer(p5));
    }
    
    
    public void handleCase2(int p1,int p2,int p3,int p4,double angle1,double angle2)
    {
	// Angle_{point_1} is < 150 degrees
	// Angle_{point_2} is >= 150 degrees
	// therefore there would be a degree of overlap involved
	// in creating a new facet so we either create a new point at
	// an exaggerated fullAngle or we attempt to cover this angle with
	// two triangles and make p2 purely convex
	double[] n1,n2,n3;
	double[] vector;
	double ideal_size;
	// Below 90 degrees, one facet p3, p2, p1 fills the corner. Removing p2 joins p1 to p3 on the
	// ring; passing an Integer object selects remove(Object), so the point is removed by value,
	// not by position.
	if (angle1<Math.PI/2.0)
	{
	    // special case
	    f[num_facets][0] = p3;
	    f[num_facets][1] = p2;
	    f[num_facets][2] = p1;
	    num_facets++;
	    external_points.remove(new Integer(p2));	    
        }
	else
	{
	    double[] midpoint1 = LeafMatrix.midpoint(p[p1],p[p2]);
	    double[] midpoint2 = LeafMatrix.midpoint(p[p2],p[p3]);
	    ideal_size = getSize(midpoint2[0],midpoint2[1]);
	    if (regular) ideal_size = tri_y;
	    vector = LeafMatrix.vectorCross(unit_z,LeafMatrix.subtract(
                                             p[p2],p[p1]));
	    vector = LeafMatrix.normalise(vector);
	    vector = LeafMatrix.scaleVector(vector,ideal_size);
	    n1 = LeafMatrix.add(midpoint1,vector);
	    vector = LeafMatrix.vectorCross(unit_z,LeafMatrix.subtract(
                                             p[p3],p[p2]));
	    vector = LeafMatrix.normalise(vector);
	    vector = LeafMatrix.scaleVector(vector,ideal_size);
	    n2 = LeafMatrix.add(midpoint2,vector);
	    // n1 and n2 are the offset points from edges p1-p2 and p2-p3. If they subtend less than
	    // min_angle at p2, they merge into one point and two facets, and p5 takes p2's place on
	    // the ring.
	    double angle = LeafMatrix.angle(n1,p[p2],n2);
	    // if the new angle is small enough to be covered in one
	    // facet then split the old facet into two
	    // else just leave a new point p6 in the mesh to reduce the
	    // concaveness of p2
	    if (angle<min_angle)
	    {
		n3 = LeafMatrix.midpoint(n1,n2);
		int p5 = createPoint(n3);
		f[num_facets][0] = p5;
		f[num_facets][1] = p2;
		f[num_facets][2] = p1;
		num_facets++;
		f[num_facets][0] = p5;
		f[num_facets][1] = p3;
		f[num_facets][2] = p2;
		num_facets++;
		external_points.set(external_points.indexOf(new Integer(p2)),new Integer(p5));
	    }
	    else
	    {
		// Otherwise only edge p2-p3 is extended, as in handleCase1.
		int p6 = createPoint(n2);
		f[num_facets][0] = p6;
		f[num_facets][1] = p3;
		f[num_facets][2] = p2;
		num_facets++;
		external_points.add(external_points.indexOf(new Integer(p3)),new Integer(p6));
	    }
	}
    }
    
    
    /**
     * Mirror of handleCase2 for a sharp corner at p3: it uses edges p2-p3 and p3-p4, and below 90
     * degrees it closes the corner with p4, p3, p2 and drops p3 from the ring.
     */
    public void handleCase3(int p1,int p2,int p3,int p4,double angle1,double angle2)
    {
	double[] n1,n2,n3;
	double[] vector;
	double ideal_size;
	if (angle2<Math.PI/2.0)
	{
	    // special case
	    f[num_facets][0] = p4;
	    f[num_facets][1] = p3;
	    f[num_facets][2] = p2;
	    num_facets++;
	    external_points.remove(new Integer(p3));	    
        }
	else
	{
	    double[] midpoint1 = LeafMatrix.midpoint(p[p2],p[p3]);
	    double[] midpoint2 = LeafMatrix.midpoint(p[p3],p[p4]);
	    ideal_size = getSize(midpoint1[0],midpoint1[1]);
	    if (regular) ideal_size = tri_y;
	    vector = LeafMatrix.vectorCross(unit_z,LeafMatrix.subtract(
                                             p[p3],p[p2]));
	    vector = LeafMatrix.normalise(vector);
	    vector = LeafMatrix.scaleVector(vector,ideal_size);
	    n1 = LeafMatrix.add(midpoint1,vector);
	    vector = LeafMatrix.vectorCross(unit_z,LeafMatrix.subtract(p[p4],p[p3]));
	    vector = LeafMatrix.normalise(vector);
	    vector = LeafMatrix.scaleVector(vector,ideal_size);
	    n2 = LeafMatrix.add(midpoint2,vector);
	    // When merging, p5 replaces p3 on the ring. Otherwise the new point comes from n1, off
	    // edge p2-p3, and is inserted before p3.
	    double angle = LeafMatrix.angle(n1,p[p3],n2);
	    // if the new angle is small enough to be covered in one
	    // facet then split the old facet into two
	    // else just leave a new point p5 in the mesh to reduce the
	    // concaveness of p3
	    if (angle<min_angle)
	    {
		n3 = LeafMatrix.midpoint(n1,n2);
		int p5 = createPoint(n3);
		f[num_facets][0] = p5;
		f[num_facets][1] = p4;
		f[num_facets][2] = p3;
		num_facets++;
		f[num_facets][0] = p5;
		f[num_facets][1] = p3;
		f[num_facets][2] = p2;
		num_facets++;
		external_points.set(external_points.indexOf(new Integer(p3)),new Integer(p5));
	    }
	    else
	    {
		int p5 = createPoint(n1);
		f[num_facets][0] = p5;
		f[num_facets][1] = p3;
		f[num_facets][2] = p2;
		num_facets++;
		external_points.add(external_points.indexOf(new Integer(p3)),new Integer(p5));
	    }
	}
    }
    
    
    /**
     * Both middle corners are sharp, so it offsets all three edges and tests the angles each pair
     * of offset points makes at p2 and at p3.
     */
    public void handleCase4(int p1,int p2,int p3,int p4,double angle1,double angle2)
    {
        // Angle_{point_1} is < 150 degrees
	// Angle_{point_2} is < 150 degrees
	double[] n1,n2,n3,n4;
	double[] midpoint1 = LeafMatrix.midpoint(p[p1],p[p2]);
	double[] midpoint2 = LeafMatrix.midpoint(p[p2],p[p3]);
	double[] midpoint3 = LeafMatrix.midpoint(p[p3],p[p4]);
	double[] vector;
	double ideal_size;
	ideal_size = getSize(midpoint2[0],midpoint2[1]);
	if (regular) ideal_size = tri_y;
	vector = LeafMatrix.vectorCross(unit_z,LeafMatrix.subtract(p[p2],p[p1]));
	vector = LeafMatrix.normalise(vector);
	vector = LeafMatrix.scaleVector(vector,ideal_size);
	n1 = LeafMatrix.add(midpoint1,vector);
	vector = LeafMatrix.vectorCross(unit_z,LeafMatrix.subtract(p[p3],p[p2]));
	vector = LeafMatrix.normalise(vector);
	vector = LeafMatrix.scaleVector(vector,ideal_size);
	n2 = LeafMatrix.add(midpoint2,vector);
	vector = LeafMatrix.vectorCross(unit_z,LeafMatrix.subtract(p[p4],p[p3]));
	vector = LeafMatrix.normalise(vector);
	vector = LeafMatrix.scaleVector(vector,ideal_size);
	n3 = LeafMatrix.add(midpoint3,vector);
	double new_angle1 = LeafMatrix.fullAngle(n1,p[p2],n2);
	double new_angle2 = LeafMatrix.fullAngle(n2,p[p3],n3);
	// If both angles are small, one point built from n1, n2 and n3 closes all three edges, and the
	// ring p1, p2, p3, p4 becomes p1, p5, p4.
	if (new_angle1<min_angle && new_angle2<min_angle)
	{
	    n4 = LeafMatrix.midpoint(n1,n2,n3);
	    int p5 = createPoint(n4);
	    f[num_facets][0] = p5;
	    f[num_facets][1] = p2;
	    f[num_facets][2] = p1;
	    num_facets++;
	    f[num_facets][0] = p5;
	    f[num_facets][1] = p3;
	    f[num_facets][2] = p2;
	    num_facets++;
	    f[num_facets][0] = p5;
	    f[num_facets][1] = p4;
	    f[num_facets][2] = p3;
	    num_facets++;
	    external_points.set(external_points.indexOf(new Integer(p2)),new Integer(p5));
	    external_points.remove(new Integer(p3));
	}
	else if (new_angle1<min_angle && new_angle2>=min_angle)
	{
	    n4 = LeafMatrix.midpoint(n1,n2);
	    int p5 = createPoint(n4);
	    f[num_facets][0] = p5;
	    f[num_facets][1] = p2;
	    f[num_facets][2] = p1;
	    num_facets++;
	    f[num_facets][0] = p5;
	    f[num_facets][1] = p3;
	    f[num_facets][2] = p2;
	    num_facets++;
	    external_points.set(external_points.indexOf(new Integer(p2)),new Integer(p5));
	}
	else if (new_angle1>=min_angle && new_angle2<min_angle)
	{
	    n4 = LeafMatrix.midpoint(n2,n3);
	    int p5 = createPoint(n4);
	    f[num_facets][0] = p5;
	    f[num_facets][1] = p3;
	    f[num_facets][2] = p2;
	    num_facets++;
	    f[num_facets][0] = p5;
	    f[num_facets][1] = p4;
	    f[num_facets][2] = p3;
	    num_facets++;
	    external_points.set(external_points.indexOf(new Integer(p3)),new Integer(p5));
	}
	else
	{
	    // If neither angle is small, it falls back to extending edge p2-p3 alone.
	    int p5 = createPoint(n2);
	    f[num_facets][0] = p5;
	    f[num_facets][1] = p3;
	    f[num_facets][2] = p2;
	    num_facets++;
	    external_points.add(external_points.indexOf(new Integer(p3)),new Integer(p5));
	}
    }
    
    
    public void generateComplexity()
    {
	System.out.println("about to generate complexity");
	double max_complexity = 0.0;
	for (int x=0; x<terrain_width; x++)
	    for (int y=0; y<terrain_width; y++)
	    {
		double delta = 0.0;
		int data_points = 0;
		// The window runs from x-scan_width to x+scan_width-1, which is 4 by 4 cells for
		// scan_width 2. Cells on the outer border are skipped so that their diagonal neighbours at
		// plus and minus 1 stay inside the grid.
		for (int X=x-scan_width; X<x+scan_width; X++)
		    for (int Y=y-scan_width; Y<y+scan_width; Y++)
			if (X>0 && X<terrain_width-1 && Y>0 && Y<terrain_width-1)
			{
			    double distance2 = Math.pow(X-x,2.0)+Math.pow(Y-y,2.0);
			    double jaggedness =
			        Math.pow(terrain[X-1][Y-1]-terrain[X+1][Y+1],2.0)+
				Math.pow(terrain[X-1][Y+1]-terrain[X+1][Y-1],2.0);
			    // Squared diagonal height differences, weighted by 1/(d^2+1): the centre cell
			    // counts fully, and the cell 2 across and 2 down counts 1/9.
			    delta+=jaggedness/(distance2+1.0);
			    data_points++;
			}
		double complex = delta/(double)data_points;
		complexity[x][y] = complex;
		max_complexity = Math.max(max_complexity,complex);
	    }
	System.out.println("max_complexity = "+max_complexity);
	// For a completely flat field, dividing by 1 keeps every value at 0 instead of dividing by
	// zero.
	if (max_complexity==0.0) max_complexity = 1.0;
	for (int x=0; x<terrain_width; x++)
	    for (int y=0; y<terrain_width; y++)
	        complexity[x][y]/=max_complexity;
        System.out.println("generated complexity");
    }
    
    
    /**
     * Maps complexity 0..1 to a size from enlarge*scale*ratio down to ratio^2 times smaller: with
     * the defaults, complexity 0 gives 84 and complexity 1 gives 84/36, about 2.33. Points off the
     * grid read complexity 0 and get the largest size.
     */
    public double getSize(double x,double y)
    {
	// This lookup centres on terrain_width/2 (200), as createPoint does, so x=70 reads complexity
	// cell 210.
	int X = (int)(x/scale+terrain_width/2);
	int Y = (int)(y/scale+terrain_width/2);
	double complex = 0.0;
	if (X>=0 && X<terrain_width && Y>=0 && Y<terrain_width)
	    complex = complexity[X][Y];
	return (enlarge*scale*ratio)/(complex*(ratio*ratio-1.0)+1.0);
    }
    
    
    public void coverSurface()
    {
	double x = 0.0;
	double y = 0.0;
	// The seed triangle has side 2*tri_x, which equals scale, and its corner is at the origin. The
	// ring is seeded in the facet's stored vertex order, after any swap made by createFacet.
	int first_facet = createFacet(x,y,x+tri_x,y+tri_y,x+2.0*tri_x,y);
	external_points.add(new Integer(f[first_facet][0]));
	external_points.add(new Integer(f[first_facet][1]));
	external_points.add(new Integer(f[first_facet][2]));
        boolean success = true;
	// an extension adds up to three facets (handleCase4), so stop while three rows are free
	while (num_facets<max_facets-2 && success) success = extendFacets();
    }
    
    
    public void saveSurfaceToFile()
    {
	// The trimmed arrays share row arrays with p and f, so only the used rows are written.
	// p_colour goes out with all max_points rows.
	double[][] new_p = new double[num_points][3];
	int[][] new_f = new int[num_facets][3];
	for (int i=0; i<num_points; i++) new_p[i] = p[i];
	for (int i=0; i<num_facets; i++) new_f[i] = f[i];
	try
	{
	    FileOutputStream file = new FileOutputStream(
	                                             surface_filename);
	    ZipOutputStream zip = new ZipOutputStream(file);
	    // A single zip entry holds the points, facets and colours as three serialised objects, in
	    // that order, so a reader must read them in the same order. Any exception is printed and
	    // not passed to the caller.
	    zip.putNextEntry(new ZipEntry("entry"));
	    ObjectOutputStream stream = new ObjectOutputStream(zip);
	    stream.writeObject(new_p);
	    stream.writeObject(new_f);
	    stream.writeObject(p_colour);
	    stream.flush();
	    zip.close();
	    file.close();
	} catch (Exception ex) {ex.printStackTrace();}	
    }
    
    
    public void paint(int[] screen,int width,int height)
    {
	System.out.println("in LeafTerrainGenerator.paint");
	int size = Math.min(width,height)-10;
	// factor is at least 1, so screen must hold at least terrain_width columns and rows whatever
	// width and height are given. Only one pixel per cell is written, so a factor above 1 leaves
	// gaps between pixels.
	int factor = size/terrain_width;
	if (factor<1) factor = 1;
	for (int x=0; x<terrain_width; x++)
	    for (int y=0; y<terrain_width; y++)
	    {
		int nx = x*factor;
		int ny = y*factor;
		double z = terrain[x][y];
		if (z>max_height) z = max_height;
		// Heights map linearly onto the 10 colours; for example, z = 500 gives (int)(9*0.5) = 4,
		// which is magenta, and the clamp above keeps the index at 9 or below.
		int ci = (int)((colours.length-1)*(z/max_height));
		Color colour = colours[ci];
		screen[nx+ny*width] = colour.getRGB();
	    }
    }
    
}
