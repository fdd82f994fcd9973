package VellaNo;

/*
Class     : LeafFacet
Extends   : -
Implements: -

3D facet object, bounds three vertices that make up a 3D triangle.
*/
public class LeafFacet{
  /*********************************************************************************************/
  /* Class members */
  public int p1 = 0;
  public int p2 = 0;
  public int p3 = 0;
  /*********************************************************************************************/
}
