package VellaNo;

/*
Class     : LeafPhongRenderer
Extends   : -
Implements: -

General low level updator for phong shaded graphic plots
*/
public class LeafPhongRenderer{
  /*********************************************************************************************/
  /*
    Method  : plot(int[], int[], int, int, int[], int[], int[], double[], double[], double[], double[], int[], double[])
    Returns : void
    Throws  : -

    Class method upadates a triangle in a screen for R,G,B Phong shaded 2D plots
  */
  public static final void plot(int[] screen, int[] zbuffer, int width, int height, int[] X1, int[] X2, int[] X3, double[] V1, double[] V2, double[] V3, double[] L, int[] shading, double[] square_root){
    int[][] x = new int[3][3];
    x[0] = X1;
    x[1] = X2;
    x[2] = X3;
    int[] p = {0, 1, 2};

    /*************************************************/
    /* Rank orders column index array p according to the y component of the
       screen vertices */

    /* This is basically a pre sort to determine which order the final 3 */
    /* heights should be. */
    {
      boolean finished = false;
      while(finished == false){
	finished = true;
	for(int i=0; i<2; i++){
	  if(x[p[i]][1] > x[p[i + 1]][1]){
	    int tp = p[i];
	    p[i] = p[i + 1];
	    p[i + 1] = tp;
	    finished = false;
	  }
	}
      }
    }
    /*************************************************/

    /* Calculate linear combination Ax + By + C to perform phong calculation
       for every point in polygon. */
    double sx1 = X1[0];
    double sy1 = X1[1];
    double sx2 = X2[0];
    double sy2 = X2[1];
    double sx3 = X3[0];
    double sy3 = X3[1];
    double n1 = sx2 - sx1;
    double n2 = sx3 - sx1;
    double n3 = sy3 - sy1;
    double n4 = sy2 - sy1;
    double n5 = n1 * n3;
    double n6 = n4 * n2;
    double[] vn1 = LeafMatrix.subtract(V3, V1);
    double[] vn2 = LeafMatrix.subtract(V1, V2);
    double[] vn3 = LeafMatrix.subtract(V2, V1);

    double[] V = new double[3];

    double[] B;
    if(n5 == n6){
      B = new double[3];
      B[0] = 0;
      B[1] = 0;
      B[2] = 0;
    }else{
      B = LeafMatrix.add(LeafMatrix.scaleVector(vn1, n1), LeafMatrix.scaleVector(vn2, n2));
      B = LeafMatrix.scaleVector(B, 1.0 / (n5 - n6));
    }
    double[] A;
    if(n1 == 0){
      A = LeafMatrix.scaleVector(LeafMatrix.subtract(vn1, LeafMatrix.scaleVector(B, n3)), 1.0 / n2);
    }else{
      A = LeafMatrix.scaleVector(LeafMatrix.subtract(vn3, LeafMatrix.scaleVector(B, n4)), 1.0 / n1);
    }
    double[] C = LeafMatrix.subtract(V1, LeafMatrix.add(LeafMatrix.scaleVector(A, sx1), LeafMatrix.scaleVector(B, sy1)));

    int p1 = p[0];
    int p2 = p[0];
    int counter = 0;
    int finish1 = (p1 + 2) % 3;
    int finish2 = (p2 + 1) % 3;
    int x1 = x[p1][0];
    int y1 = x[p1][1];
    int z1 = x[p1][2];
    int x2 = x[finish1][0];
    int y2 = x[finish1][1];
    int z2 = x[finish1][2];
    int dx1 = 0;
    int cx1 = x1 << 16;
    int dz1 = 0;
    int cz1 = z1 << 16;
    if((y2 - y1) != 0){
      dx1 = ((x2 - x1) << 16) / (y2 - y1);
      dz1 = ((z2 - z1) << 16) / (y2 - y1);
    }
    int x3 = x[p2][0];
    int y3 = x[p2][1];
    int z3 = x[p2][2];
    int x4 = x[finish2][0];
    int y4 = x[finish2][1];
    int z4 = x[finish2][2];
    int dx2 = 0;
    int cx2 = x3 << 16;
    int dz2 = 0;
    int cz2 = z3 << 16;
    if((y4 - y3) != 0){
      dx2 = ((x4 - x3) << 16) / (y4 - y3);
      dz2 = ((z4 - z3) << 16) / (y4 - y3);
    }
    int cy = y1;
    while(counter < 2){
      while(cy < y2 && cy < y4){
	int cx = cx1 >> 16;
	int cxe = cx2 >> 16;
	int dx = 1;
	int diffx = cxe - cx;
	if(cx > cxe){
	  dx = -1;
	  diffx = cx - cxe;
	}
	int czz = cz1;
	int dzz = 0;
	if(diffx > 0){
	  dzz = (cz2 - cz1) / diffx;
	}
	// First plot pixel coord on line
	int offset1 = (cy * width);
	// Static computation so do only once for horizontal translation
	V[0] = (A[0] * cx) + (B[0] * cy) + C[0];
	V[1] = (A[1] * cx) + (B[1] * cy) + C[1];
	V[2] = (A[2] * cx) + (B[2] * cy) + C[2];
	while(cx != cxe){
	  int offset = cx + offset1;
	  int current_z = czz >> 16;
	  // Second check if renderable using zbufer algorithm
	  if(cx >= 0 && cx < width && cy >= 0 && cy < height && zbuffer[offset] > current_z){
	    // Shade point (phong shading calculation here)
	    // Local objects to calc doubles and cast as int when necessary
	    int square_int = (int)(1000 * ((V[0] * V[0]) + (V[1] * V[1]) + (V[2] * V[2])));
	    if(square_int > 9999){
	      square_int = 9999;
	    }
	    double normal_factor = (L[0] * V[0]) + (L[1] * V[1]) + (L[2] * V[2]);
	    normal_factor *= square_root[square_int];
	    int normal_index = (int)(Math.abs(normal_factor * 8180));
	    if(normal_index > 8191){
	      System.out.println("normal_index = " + normal_index);
	      normal_index = 8191;
	    }
	    int current_shading = shading[normal_index];

	    // Update screen with this pixel
	    screen[offset] = current_shading;
	    zbuffer[offset] = current_z;
	  }
	  // Increment x and z
	  cx += dx;
	  czz += dzz;
	  // Increment x portion of linear combination
	  V[0] += A[0] * dx;
	  V[1] += A[1] * dx;
	  V[2] += A[2] * dx;
	}
	// Increment master coords
	cy++;
	cx1 += dx1;
	cx2 += dx2;
	cz1 += dz1;
	cz2 += dz2;
      }
      if(cy == y2){
	// Update switch points
	p1 = finish1;
	finish1 = (p1 + 2) % 3;
	x1 = x[p1][0];
	y1 = x[p1][1];
	z1 = x[p1][2];
	x2 = x[finish1][0];
	y2 = x[finish1][1];
	z2 = x[finish1][2];
	dx1 = 0;
	cx1 = x1 << 16;
	dz1 = 0;
	cz1 = z1 << 16;
	if((y2 - y1) != 0){
	  dx1 = ((x2 - x1) << 16) / (y2 - y1);
	  dz1 = ((z2 - z1) << 16) / (y2 - y1);
	}
      }else{
	// Update switch points
	p2 = finish2;
	finish2 = (p2 + 1) % 3;
	x3 = x[p2][0];
	y3 = x[p2][1];
	z3 = x[p2][2];
	x4 = x[finish2][0];
	y4 = x[finish2][1];
	z4 = x[finish2][2];
	dx2 = 0;
	cx2 = x3 << 16;
	dz2 = 0;
	cz2 = z3 << 16;
	if((y4 - y3) != 0){
	  dx2 = ((x4 - x3) << 16) / (y4 - y3);
	  dz2 = ((z4 - z3) << 16) / (y4 - y3);
	}
      }
      counter++;
    }
    /**********************************************************************/
  }
  /*********************************************************************************************/
  /*
    Method  : clear(int[])
    Returns : void
    Throws  : -

    Useful for blitting process, sets every pixel to black
  */
  public static final void clear(int[] screen){
    for(int i=0; i<screen.length; i++){
      screen[i] = 0;
    }
  }
  /*********************************************************************************************/
  /*
    Method  : set(int[])
    Returns : void
    Throws  : -

    Useful for blitting process, resets the z-buffer.
  */
  public static final void set(int[] zbuffer){
    for(int i=0; i<zbuffer.length; i++){
      // 1000000 is an arbritary number so use any large number you like
      zbuffer[i] = 1000000;
    }
  }
  /*********************************************************************************************/
}
