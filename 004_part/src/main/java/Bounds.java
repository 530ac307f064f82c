/** Bounds container for line of pixels on image */
class Bounds
{
	/** Left boundary */
	public double left;
	/** Right boundary */
	public double right;
	/** Top boundary */
	public double top;
	/** Bottom boundary */
	public double bottom;
}
