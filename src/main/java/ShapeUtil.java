/**
 * Helpers for the wire-frame shapes the games draw: their paths are designed for a tile size of 18.
 */
public final class ShapeUtil {

	/** Scales a fixed-point path in place from the 18-px tile it is designed for to the current tile size. */
	public static void prepare(long[][] path) {
		if (ArcadeScreen.tileSize != 18) {
			long scale = FixedPoint.divide(FixedPoint.fromInt(ArcadeScreen.tileSize), FixedPoint.fromInt(18L));
			for (int i = 0; i < path.length; i++) {
				path[i][0] = FixedPoint.multiply(path[i][0], scale);
				path[i][1] = FixedPoint.multiply(path[i][1], scale);
			}
		}
	}
}
