/**
 * Plain holder for four integer edge offsets, with no behaviour.
 */
class SkinMargins {
	int left, top, right, bottom;
}
