/*
 * Holds one moving, spinning body: a position, a velocity and an orientation, with an angular
 * velocity that update applies each step. When asked, update moves the body and bounces it inside
 * a box, then turns it either by rebuilding the orientation from summed angles or by multiplying
 * in a small rotation. render carries each template point through the orientation, the offset from
 * the viewer and the viewer's inverse matrix, projects it in perspective, and passes each facet's
 * corners and normals to LeafPhongRenderer.plot. The remaining methods nudge the orientation,
 * angular velocity or velocity directly.
 */
package VellaNo;

public class LeafSprite{
  
  public double[] x = {0, 0, 0};
  public double[] v = {0, 0, 0};
  public LeafMatrix orient = new LeafMatrix();

  /**
   * av is the angular velocity per step; a holds summed angles and is used only when
   * absolute_orientation is set.
   */
  public double[] av = {0, 0, 0};
  public double[] a = {0, 0, 0};
  public boolean absolute_orientation = false;
  public SpriteTemplate t = null;
  
  /**
   * focal_length drives the perspective in render; max_dist and min_dist bound the box in update.
   */
  static final double focal_length = 300.0;
  static final double[] z_axis = {0, 0, 1};
  static final int max_dist = 1000;
  static final int min_dist = 800;
  static final double vel_factor = 10.0;
  static final double ang_factor = 0.05;
  
  /**
   * t stays null here, so render cannot run until a template is assigned.
   */
  public LeafSprite(){
    
  }
  
  public LeafSprite(SpriteTemplate template){
    
    t = template;
    
    // Math.random() is in [0, 1), so x and y start in [-500, 500) and z in [600, 1600).
    double[] random_position = {(Math.random()-0.5)*max_dist, 
                                (Math.random()-0.5)*max_dist, 
                                (Math.random()+0.6)*max_dist};
    x = random_position;
    double[] random_velocity = {(Math.random()-0.5)*vel_factor, 
                                (Math.random()-0.5)*vel_factor, 
                                -(Math.random()-0.5)*vel_factor};
    v = random_velocity;

    randomizeAngular();
  }
  
  public void randomizeAngular(){
    double[] random_angular = {(Math.random()-0.5)*ang_factor, 
                               (Math.random()-0.5)*ang_factor, 
                               (Math.random()-0.5)*ang_factor};
    av = random_angular;
  }
  
  public void update(LeafSprite[] sprites, boolean check_boundary){
    
    update(sprites, check_boundary, 1.0);
  }
  
  /**
   * t_factor scales the step, so 0.5 moves and turns half as far as the one-argument-shorter
   * update.
   */
  public void update(LeafSprite[] sprites, boolean check_boundary, double t_factor){
    
    for(int i=0; i<3; i++){
      
      x[i]+=v[i]*t_factor;
    }
    
    if(check_boundary){
      
      // x and y are held within ±max_dist, while z is held between min_dist and twice max_dist,
      // that is 800 to 2000. Only the velocity sign flips; the position is left where it is.
      for(int i=0; i<2; i++){
          
        if(x[i]>max_dist || x[i]<-max_dist){
              
          v[i]=-v[i];
        }
      }
      
      if(x[2]>2*max_dist || x[2]<min_dist){
        
        v[2]=-v[2];
      }
    }
    
    // collision handling below is disabled
    sprites = null;
    if(sprites!=null){
      
      double size = t.s;
      double size2 = size*size;
      
      for(int i=1; i<sprites.length; i++){
        
        LeafSprite sprite = sprites[i];
        
        if(!sprite.equals(this)){
          
          double dx = x[0] - sprite.x[0];
          double dy = x[1] - sprite.x[1];
          double dz = x[2] - sprite.x[2];
          double distance = dx*dx+dy*dy+dz*dz;
          
          if(distance<size2){
            
            double[] total_m = LeafMatrix.scaleVector(sprite.v, sprite.t.mass);
            total_m = LeafMatrix.add(total_m, LeafMatrix.scaleVector(v, t.mass));
            
            double[] com = LeafMatrix.scaleVector(total_m, 1.0 / (sprite.t.mass + t.mass));
            
            double[] v1 = LeafMatrix.subtract(v, com);
            double[] v2 = LeafMatrix.subtract(sprite.v, com);
            
            v1 = LeafMatrix.scaleVector(v1, -1.0);
            v2 = LeafMatrix.scaleVector(v2, -1.0);
            
            v1 = LeafMatrix.add(v1, com);
            v2 = LeafMatrix.add(v2, com);
            
            v = v1;
            sprite.v = v2;
            
            x = LeafMatrix.add(x, v);
            sprite.x = LeafMatrix.add(sprite.x, sprite.v);
          }
        }
      }
    }
    
    // In absolute mode orient is rebuilt from a on every step, so any rotate, roll, pitch or
    // setOrientation made since then is replaced.
    if(absolute_orientation){
      
      for(int i=0; i<3; i++){
      
        a[i] += av[i]*t_factor;
      }
      
      orient = new LeafMatrix(a);
    }else{
      
      // The step's rotation is multiplied on the right here, while rotate multiplies on the left;
      // since matrix products do not commute, the two orders turn the body differently.
      LeafMatrix delta = new LeafMatrix(LeafMatrix.scaleVector(av, t_factor));
      orient = orient.product(delta);
    }
  }
  
  public void rotate(int x, int y, int z, double increment){
    
    // rotate(0, 1, 0, 0.1) becomes rotate(0, 0.1, 0).
    rotate(x*increment, y*increment, z*increment);
  }
  
  public void rotate(double x, double y, double z){
   
    double[] rotation = {x, y, z};
    
    LeafMatrix delta = new LeafMatrix(rotation);
    
    orient = delta.product(orient);
  }
  
  public void setOrientation(double x, double y, double z){
    
    orient = new LeafMatrix(x, y, z);
  }
  
  public void render(int[] screen, int[] zbuffer, int width, int height, LeafMatrix viewer_inverse, double[] viewer_x, double[] light_vec, double[] light_pos){
    
    int w2 = width/2;
    int h2 = height/2;
    
    double[][] transformed = new double[t.num_points][3];
    double[][] new_normal = new double[t.num_points][3];
    
    // Normals get the rotations but not this offset, because they are directions rather than
    // positions.
    double[] displacement = LeafMatrix.subtract(x, viewer_x);
    int[][] result = new int[t.num_points][3];
    
    for(int i=0; i<t.num_points; i++){
      
      transformed[i] = orient.product(t.p[i]);
      new_normal[i] = orient.product(t.normal[i]);
      transformed[i] = LeafMatrix.add(transformed[i], displacement);
      transformed[i] = viewer_inverse.product(transformed[i]);
      new_normal[i] = viewer_inverse.product(new_normal[i]);
      
      // A point at z 0 keeps its size and one at z 300 is halved, so (150, 0, 300) on a 640×480
      // screen lands at (395, 240).
      double perspective_scale = focal_length / (transformed[i][2] + focal_length);
      
      result[i][0] = (int)(transformed[i][0]*perspective_scale) + w2;
      result[i][1] = (int)(transformed[i][1]*perspective_scale) + h2;
      // Depth is kept unscaled and truncated to int for the depth buffer.
      result[i][2] = (int)(transformed[i][2]);
    }
    
    for(int i=0; i<t.num_facets; i++){
      
      // Each facet lists three indices into the projected points.
      int[] face = t.f[i];
      
      LeafPhongRenderer.plot(screen, zbuffer, width, height, result[face[0]], result[face[1]], result[face[2]], new_normal[face[0]], new_normal[face[1]], new_normal[face[2]], light_vec, t.shading, t.square_root);
    }
  }

  public void setAbsolute(boolean absolute){
    
    absolute_orientation = absolute;
  }
  
  public void thrustForward(double delta){
    
    // Rotating the z axis by orient gives the body's forward direction, and delta sets how much
    // speed is added along it.
    double[] delta_v = LeafMatrix.scaleVector(orient.product(z_axis), delta);
    
    v = LeafMatrix.add(v, delta_v);
  }
  
  public void roll(double delta){
    
    rotate(0,0,delta);
  }
  
  public void pitch(double delta){
    
    rotate(delta, 0, 0);
  }
  
  public void rollVelocity(double delta){
    
    // Unlike roll, this changes av, so the turn continues on every later update.
    incrementAngular(0, 0, delta);
  }
  
  public void pitchVelocity(double delta){
    
    incrementAngular(delta, 0, 0);
  }
  
  public void incrementAngular(double x, double y, double z){
    
      double[] angular_increment = {x, y, z};
    
    av = LeafMatrix.add(av, angular_increment);
  }
}
