package VellaNo;

/*
Class     : LeafPoint
Extends   : -
Implements: -

General data object, encapsulates 3D point.
*/
public class LeafPoint{
  /*********************************************************************************************/
  /* Class members */
  public double x = 0;
  public double y = 0;
  public double z = 0;
  /*********************************************************************************************/
}
