package VellaNo;

/*
Class     : LeafGauraudRenderer
Extends   : -
Implements: -

General low level updator for gauraud shaded graphic plots
*/
public class LeafGauraudRenderer{
  /*********************************************************************************************/
  /*
    Method  : plot(int[], int[], int, int, int[], int[], int[], double[], double[], double[], double[][], double[][], double[][])
    Returns : void
    Throws  : -

    Class method upadates a triangle in a screen for R,G,B gauraud shaded 2D plots
    The 3 parameters after the shading parameters are a collection of
    mutiple instance objects used by the plot method. Instead of constructing
    new objects for every iteration in the plot method, these objects are only
    contructed once and are then passed as parameters to the plot method.
  */
  public static final void plot(int[] screen, int[] zbuffer, int width, int height, int[] X1, int[] X2, int[] X3, double[] shade1, double[] shade2, double[] shade3, double[][] working1, double[][] working2, double[][] triangle){
    // Easy screen cull
    if(X1[0] >= 0 && X1[0] < width && X1[1] >= 0 && X1[1] < height && X2[0] >= 0 && X2[0] < width && X2[1] >= 0 && X2[1] < height && X3[0] >= 0 && X3[0] < width && X3[1] >= 0 && X3[1] < height){
      int[][] x = new int[3][3];
      x[0] = X1;
      x[1] = X2;
      x[2] = X3;
      double[][] sh = {shade1, shade2, shade3};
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

      int p1 = p[0];
      int p2 = p[0];
      int counter = 0;
      int finish1 = (p1 + 2) % 3;
      int finish2 = (p2 + 1) % 3;
      int x1 = x[p1][0];
      int y1 = x[p1][1];
      int z1 = x[p1][2];
      int red1 = (int)sh[p1][0];
      int green1 = (int)sh[p1][1];
      int blue1 = (int)sh[p1][2];
      int x2 = x[finish1][0];
      int y2 = x[finish1][1];
      int z2 = x[finish1][2];
      int red2 = (int)sh[finish1][0];
      int green2 = (int)sh[finish1][1];
      int blue2 = (int)sh[finish1][2];
      int dx1 = 0;
      int cx1 = x1 << 16;
      int dz1 = 0;
      int cz1 = z1 << 16;
      int dred1 = 0;
      int cred1 = red1 << 16;
      int dgreen1 = 0;
      int cgreen1 = green1 << 16;
      int dblue1 = 0;
      int cblue1 = blue1 << 16;
      if((y2 - y1) != 0){
	dx1 = ((x2 - x1) << 16) / (y2 - y1);
	dz1 = ((z2 - z1) << 16) / (y2 - y1);
	dred1 = ((red2 - red1) << 16) / (y2 - y1);
	dgreen1 = ((green2 - green1) << 16) / (y2 - y1);
	dblue1 = ((blue2 - blue1) << 16) / (y2 - y1);
      }
      int x3 = x[p2][0];
      int y3 = x[p2][1];
      int z3 = x[p2][2];
      int red3 = (int)sh[p2][0];
      int green3 = (int)sh[p2][1];
      int blue3 = (int)sh[p2][2];
      int x4 = x[finish2][0];
      int y4 = x[finish2][1];
      int z4 = x[finish2][2];
      int red4 = (int)sh[finish2][0];
      int green4 = (int)sh[finish2][1];
      int blue4 = (int)sh[finish2][2];
      int dx2 = 0;
      int cx2 = x3 << 16;
      int dz2 = 0;
      int cz2 = z3 << 16;
      int dred2 = 0;
      int cred2 = red3 << 16;
      int dgreen2 = 0;
      int cgreen2 = green3 << 16;
      int dblue2 = 0;
      int cblue2 = blue3 << 16;
      if((y4 - y3) != 0){
	dx2 = ((x4 - x3) << 16) / (y4 - y3);
	dz2 = ((z4 - z3) << 16) / (y4 - y3);
	dred2 = ((red4 - red3) << 16) / (y4 - y3);
	dgreen2 = ((green4 - green3) << 16) / (y4 - y3);
	dblue2 = ((blue4 - blue3) << 16) / (y4 - y3);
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
	  int crr = cred1;
	  int drr = 0;
	  int cgg = cgreen1;
	  int dgg = 0;
	  int cbb = cblue1;
	  int dbb = 0;
	  if(diffx > 0){
	    dzz = (cz2 - cz1) / diffx;
	    drr = (cred2 - cred1) / diffx;
	    dgg = (cgreen2 - cgreen1) / diffx;
	    dbb = (cblue2 - cblue1) / diffx;
	  }
	  // First plot pixel coord on line
	  int offset1 = (cy * width);
	  while(cx != cxe){
	    int offset = cx + offset1;
	    int current_z = czz >> 16;
	    // Second check if renderable using zbufer algorithm
	    if(cx >= 0 && cx < width && cy >= 0 && cy < height && zbuffer[offset] > current_z){
	      // Shade point
	      int current_red = (crr >> 16) << 16;
	      int current_green = (cgg >> 16) << 8;
	      int current_blue = (cbb >> 16);
	      int current_shading = current_red | current_green | current_blue;
	      // Update screen with this pixel
	      screen[offset] = current_shading;
	      zbuffer[offset] = current_z;
	    }
	    // Increment x, z and colour
	    cx += dx;
	    czz += dzz;
	    crr += drr;
	    cgg += dgg;
	    cbb += dbb;
	  }
	  // Increment master coords
	  cy++;
	  cx1 += dx1;
	  cx2 += dx2;
	  cz1 += dz1;
	  cz2 += dz2;
	  cred1 += dred1;
	  cred2 += dred2;
	  cgreen1 += dgreen1;
	  cgreen2 += dgreen2;
	  cblue1 += dblue1;
	  cblue2 += dblue2;
	}
	if(cy == y2){
	  // Update switch points
	  p1 = finish1;
	  finish1 = (p1 + 2) % 3;
	  x1 = x[p1][0];
	  y1 = x[p1][1];
	  z1 = x[p1][2];
	  red1 = (int)sh[p1][0];
	  green1 = (int)sh[p1][1];
	  blue1 = (int)sh[p1][2];
	  x2 = x[finish1][0];
	  y2 = x[finish1][1];
	  z2 = x[finish1][2];
	  red2 = (int)sh[finish1][0];
	  green2 = (int)sh[finish1][1];
	  blue2 = (int)sh[finish1][2];
	  dx1 = 0;
	  cx1 = x1 << 16;
	  dz1 = 0;
	  cz1 = z1 << 16;
	  dred1 = 0;
	  cred1 = red1 << 16;
	  dgreen1 = 0;
	  cgreen1 = green1 << 16;
	  dblue1 = 0;
	  cblue1 = blue1 << 16;
	  if((y2 - y1) != 0){
	    dx1 = ((x2 - x1) << 16) / (y2 - y1);
	    dz1 = ((z2 - z1) << 16) / (y2 - y1);
	    dred1 = ((red2 - red1) << 16) / (y2 - y1);
	    dgreen1 = ((green2 - green1) << 16) / (y2 - y1);
	    dblue1 = ((blue2 - blue1) << 16) / (y2 - y1);
	  }
	}else{
	  // Update switch points
	  p2 = finish2;
	  finish2 = (p2 + 1) % 3;
	  x3 = x[p2][0];
	  y3 = x[p2][1];
	  z3 = x[p2][2];
	  red3 = (int)sh[p2][0];
	  green3 = (int)sh[p2][1];
	  blue3 = (int)sh[p2][2];
	  x4 = x[finish2][0];
	  y4 = x[finish2][1];
	  z4 = x[finish2][2];
	  red4 = (int)sh[finish2][0];
	  green4 = (int)sh[finish2][1];
	  blue4 = (int)sh[finish2][2];
	  dx2 = 0;
	  cx2 = x3 << 16;
	  dz2 = 0;
	  cz2 = z3 << 16;
	  dred2 = 0;
	  cred2 = red3 << 16;
	  dgreen2 = 0;
	  cgreen2 = green3 << 16;
	  dblue2 = 0;
	  cblue2 = blue3 << 16;
	  if((y4 - y3) != 0){
	    dx2 = ((x4 - x3) << 16) / (y4 - y3);
	    dz2 = ((z4 - z3) << 16) / (y4 - y3);
	    dred2 = ((red4 - red3) << 16) / (y4 - y3);
	    dgreen2 = ((green4 - green3) << 16) / (y4 - y3);
	    dblue2 = ((blue4 - blue3) << 16) / (y4 - y3);
	  }
	}
	counter++;
      }
      /**********************************************************************/
    }else if((X1[0] < 0 && X2[0] < 0 && X3[0] < 0) || (X1[0] >= width && X2[0] >= width && X3[0] >= width) || (X1[1] < 0 && X2[1] < 0 && X3[1] < 0) || (X1[1] >= height && X2[1] >= height && X3[1] >= height)){
      // Entirely off screen, nothing to draw
    }else{ // Hard screen intersection

      triangle[0][0] = X1[0];
      triangle[0][1] = X1[1];
      triangle[0][2] = X1[2];
      triangle[0][3] = shade1[0];
      triangle[0][4] = shade1[1];
      triangle[0][5] = shade1[2];

      triangle[1][0] = X2[0];
      triangle[1][1] = X2[1];
      triangle[1][2] = X2[2];
      triangle[1][3] = shade2[0];
      triangle[1][4] = shade2[1];
      triangle[1][5] = shade2[2];

      triangle[2][0] = X3[0];
      triangle[2][1] = X3[1];
      triangle[2][2] = X3[2];
      triangle[2][3] = shade3[0];
      triangle[2][4] = shade3[1];
      triangle[2][5] = shade3[2];

      int num_points = LeafMatrix.intersect(triangle, width - 1, height - 1, working1);

      // Fan triangulate the clipped polygon and plot each piece
      for(int i=1; i<num_points-1; i++){
	int next_i = (i + 1) % working1.length;
	int[] point1 = {(int)working1[0][0], (int)working1[0][1], (int)working1[0][2]};
	int[] point2 = {(int)working1[i][0], (int)working1[i][1], (int)working1[i][2]};
	int[] point3 = {(int)working1[next_i][0], (int)working1[next_i][1], (int)working1[next_i][2]};

	double[] new_shade1 = {working1[0][3], working1[0][4], working1[0][5]};
	double[] new_shade2 = {working1[i][3], working1[i][4], working1[i][5]};
	double[] new_shade3 = {working1[next_i][3], working1[next_i][4], working1[next_i][5]};

	plot(screen, zbuffer, width, height, point1, point2, point3, new_shade1, new_shade2, new_shade3, working1, working2, triangle);
      }
    }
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
    Method  : clear(int[], int[])
    Returns : void
    Throws  : -

    Useful for blitting process, copies the background image into the screen
  */
  public static final void clear(int[] screen, int[] background_image){
    for(int i=0; i<screen.length; i++){
      screen[i] = background_image[i];
    }
  }
  /*********************************************************************************************/
  public static final void set(int[] zbuffer){
    for(int i=0; i<zbuffer.length; i++){
      // 1000000 is an arbritary number so use any large number you like
      zbuffer[i] = 1000000;
    }
  }
  /*********************************************************************************************/
}
