/**
 * Plain holder for the four integer edges of a rectangle.
 */
class IntRect { 
  int bottom;
  int left;
  int right;
  int top;
}
