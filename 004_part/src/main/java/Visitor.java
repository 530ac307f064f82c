/**
 * Callback interface whose single method receives a MapPlayer.
 */
interface Visitor {
	void visit(MapPlayer mapPlayer);
}
