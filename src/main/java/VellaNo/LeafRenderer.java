/*
 * Scan-converts a quad given as four screen-space corners into a colour buffer, writing one
 * shading value wherever the interpolated depth beats the depth buffer. Corners are ordered by
 * height, then a left and a right edge walk downward from the highest corner, each switching to
 * its next edge when it reaches a corner. The clear overloads blank or restore the colour buffer,
 * and set refills the depth buffer with a far value.
 */
package VellaNo;

public class LeafRenderer{
  
  /**
   * Each corner is {x, y, z}, and the fill follows the edges between consecutive corners. A quad
   * with any corner on or beyond the screen border is not drawn at all.
   */
  public static final void plot(int[] screen, int[] zbuffer, int width, int height, 
                                int[] X1, int[] X2, int[] X3, int[] X4, int current_shading){
    
    if(X1[0]>0 && X1[0]<width && X1[1]>0 && X1[1]<height &&
       X2[0]>0 && X2[0]<width && X2[1]>0 && X2[1]<height &&
       X3[0]>0 && X3[0]<width && X3[1]>0 && X3[1]<height && 
       X4[0]>0 && X4[0]<width && X4[1]>0 && X4[1]<height){
    
      int[][] x = new int[4][3];
      
      x[0] = X1;
      x[1] = X2;
      x[2] = X3;
      x[3] = X4;
      
      int[] p = {0, 1, 2, 3};
      
      boolean finished = false;
      
      while(!finished){
        
        finished = true;
        
        for(int i=0; i<3; i++){
          if(x[p[i]][1]>x[p[i+1]][1]){
            int tp = p[i];
            p[i] = p[i+1];
            p[i+1] = tp;
            finished = false;
          }
        }
      }
      
      // The walk begins at the highest corner. p1 steps backwards through the corner order and p2
      // forwards, so from corner 0 the targets are 3 and 1.
      int p1 = p[0];
      int p2 = p[0];
      int counter = 0;
      int diff;
      int finish1 = (p1+3)%4;
      int finish2 = (p2+1)%4;
      
      int x1 = x[p1][0];
      int y1 = x[p1][1];
      int z1 = x[p1][2];
      
      int x2 = x[finish1][0];
      int y2 = x[finish1][1];
      int z2 = x[finish1][2];
      
      int dx1 = 0;
      
      // edge positions and slopes are kept in 16.16 fixed point
      int cx1 = x1<<16;
      int dz1 = 0;
      
      int cz1 = z1<<16;
      
      if((diff = y2-y1)!=0){
        // Fixed point keeps fractions: dx1 = ((x2-x1)<<16)/diff, so a 5 pixel shift over 20 rows
        // gives 16384, which is a quarter pixel a row. A z outside ±32767 overflows the shift.
        dx1 = ((x2-x1)<<16) / diff;
        dz1 = ((z2-z1)<<16) / diff;
      }
      
      int x3 = x[p2][0];
      int y3 = x[p2][1];
      int z3 = x[p2][2];
      
      int x4 = x[finish2][0];
      int y4 = x[finish2][1];
      int z4 = x[finish2][2];
      
      int dx2 = 0;
      
      int cx2 = x3<<16;
      int dz2 = 0;
      
      int cz2 = z3<<16;
      
      if((diff = y4-y3)!=0){
        dx2 = ((x4-x3)<<16) / diff;
        dz2 = ((z4-z3)<<16) / diff;
      }
      
      int cy = y1;
      
      // Three passes are enough for the edge segments below the top corner.
      for(; counter<3; counter++){
        
        // A row equal to either edge's bottom is left for the next segment.
        while(cy<y2 && cy<y4){
          
          int cx = cx1>>16;
          int cxe = cx2>>16;
          
          int dx = 1;
          int diffx = cxe-cx;
          
          if(cx>cxe){
            dx = -1;
            diffx = cx-cxe;
          }
          
          int czz = cz1;
          int dzz = 0;
          
          if(diffx>0){
            // Depth changes by this 16.16 step for each pixel moved toward the far end of the
            // span.
            dzz = ((cz2-cz1))/diffx;
          }
          
          int offset1 = (cy*width);
          
          while(cx!=cxe){
            
            int offset = cx + offset1;
            int current_z = czz>>16;
       
            // A pixel is replaced only when its z is strictly smaller than the stored depth.
            if(cx>=0 && cx<width && cy>=0 && cy<height && zbuffer[offset]>current_z){
              screen[offset] = current_shading;
              zbuffer[offset]= current_z;
            }
            
            cx+=dx;
            czz+=dzz;
          }
          
          cy++;
          
          cx1 += dx1;
          cx2 += dx2;
          
          cz1 += dz1;
          cz2 += dz2;
        }
        
        // Only the edge that reached its bottom corner advances; the other keeps its position and
        // slope.
        if(cy==y2){
          
          p1 = finish1;
          finish1 = (p1+3)%4;
          
          x1 = x[p1][0];
          y1 = x[p1][1];
          z1 = x[p1][2];
          
          x2 = x[finish1][0];
          y2 = x[finish1][1];
          z2 = x[finish1][2];
          
          dx1 = 0;
      
          cx1 = x1<<16;
          
          dz1 = 0;
          
          cz1 = z1<<16;
          
          if((diff = y2-y1)!=0){
            dx1 = ((x2-x1)<<16) / diff;
            dz1 = ((z2-z1)<<16) / diff;
          }
        }else{
          
          p2 = finish2;
          finish2 = (p2+1)%4;
          
          x3 = x[p2][0];
          y3 = x[p2][1];
          z3 = x[p2][2];
          
          x4 = x[finish2][0];
          y4 = x[finish2][1];
          z4 = x[finish2][2];
          
          dx2 = 0;
      
          cx2 = x3<<16;
          
          dz2 = 0;
          
          cz2 = z3<<16;
          
          if((diff = y4-y3)!=0){
            dx2 = ((x4-x3)<<16) / diff;
            dz2 = ((z4-z3)<<16) / diff;
          }
        }
      }
    }
  }
  
  public static final void clear(int[] screen){
    
    for(int i=0; i<screen.length; i++){
      
      screen[i] = 0;
    }
  }
  
  public static final void clear(int[] screen, int[] background_image){
    
    for(int i=0; i<screen.length; i++){
      
      // The copy goes pixel for pixel, so the background must match the screen's layout and
      // length.
      screen[i] = background_image[i];
    }
  }
  
  public static final void set(int[] zbuffer){
    
    for(int i=0; i<zbuffer.length; i++){
      
      // 1000000 acts as the farthest depth, so the first quad drawn at any smaller depth always
      // wins.
      zbuffer[i]=1000000;
    }
  }
}
