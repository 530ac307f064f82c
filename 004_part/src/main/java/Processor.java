/**
 * Process commands
 *
 */
interface Processor
{
	/** Set image and linked command */
	void process( SmartPanoramaImage image, int cmd );
}
