/*
 * Fills a four-cornered outline in an int pixel buffer with one flat colour, keeping a pixel only
 * where its depth is below the value already in the depth buffer. plot sorts the corners by y and
 * walks two edge chains down from the top corner, drawing one row span between them at a time.
 * clear resets the colour buffer and set resets the depth buffer, and both are needed before a
 * frame's plot calls.
 */
package VellaNo;

public class LeafQuadRenderer{
  
  /**
   * Vertices are {x, y, z} and edges join them in order X1-X2-X3-X4-X1, so the corners must be
   * listed around the outline. The shape is skipped unless every corner is strictly inside the
   * screen, so an x or y of 0 rejects it.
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
      
      // Bubble-sorted by y below, so p[0] ends up as the topmost corner; corners with equal y keep
      // their input order.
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
      
      // Chain 1 runs to the previous corner and chain 2 to the next; a top corner at index 2 gives
      // finish1 = 1 and finish2 = 3.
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
        // Slope per row in 16.16: x going from 10 to 30 over 10 rows gives (20<<16)/10 = 131072,
        // which is two pixels a row. A flat edge keeps zero slopes.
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
      
      // Each pass draws rows until one chain reaches its end corner, then moves that chain on to
      // its next edge.
      for(; counter<3; counter++){
        
        while(cy<y2 && cy<y4){
          
          int cx = cx1>>16;
          int cxe = cx2>>16;
          
          int dx = 1;
          int diffx = cxe-cx;
          
          // Spans run from chain 1 toward chain 2 in either direction and stop before cxe.
          if(cx>cxe){
            dx = -1;
            diffx = cx-cxe;
          }
          
          int czz = cz1;
          int dzz = 0;
          
          if(diffx>0){
            dzz = ((cz2-cz1))/diffx;
          }
          
          int offset1 = (cy*width);
          
          while(cx!=cxe){
            
            int offset = cx + offset1;
            int current_z = czz>>16;
       
            // Smaller z is nearer, and an equal depth does not overwrite.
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
        
        // When both chains end on the same row, chain 1 moves on here and chain 2 moves on in the
        // next pass, whose row loop runs zero times.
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
    
    // background_image needs at least screen.length entries.
    for(int i=0; i<screen.length; i++){
      
      screen[i] = background_image[i];
    }
  }
  
  public static final void set(int[] zbuffer){
    
    for(int i=0; i<zbuffer.length; i++){
      
      // After this reset, any pixel with a depth under 1000000 can be drawn.
      zbuffer[i]=1000000;
    }
  }
}
