/*
 * Holds a maze junction with grid cell (col, row), pixel point (x, y), a level in flags and the
 * paths that use it. Each path is a Vector with junctions at 0 to 2 and an int[5] at 4: four side
 * counters plus a fill level. markSidesRun checks every path below MegaMazeGame.maxFillLevel,
 * decides from this junction's slot and the walker's position which side counts, and once all four
 * sides pass the level raises it and asks the game to fill the box.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class Junction {
	public Vector paths;
	public int x;
	public int y;
	public int col;
	public int row;
	public int flags;

	public Junction(final int n3, final int n4, final int n, final int n2, final int level) {
		this.paths = new Vector();
		this.x = n;
		this.y = n2;
		this.col = n3;
		this.row = n4;
		this.flags = level;
	}

	@Override
	public final String toString() {
		return "junction " + this.col + "," + this.row + " : " + this.x + "," + this.y;
	}

	public final void markSidesRun(final MazeWalker walker) {
		if (walker.currentJunction == null) {
			return;
		}
		final Enumeration<Vector> elements = this.paths.elements();
		while (elements.hasMoreElements()) {
			final Vector vector;
			final int[] array;
			if ((array = (int[]) (vector = elements.nextElement()).elementAt(4))[4] >= MegaMazeGame.maxFillLevel) {
				continue;
			}
			final int index;
			// Skipped when both junctions share a slot, including when neither is in the path.
			if ((index = vector.indexOf(this)) == vector.indexOf(walker.currentJunction)) {
				continue;
			}
			final Junction junction = (Junction) vector.elementAt(0);
			final Junction junction2 = (Junction) vector.elementAt(1);
			final Junction junction3 = (Junction) vector.elementAt(2);
			vector.elementAt(3);
			final int[] position = {walker.currentJunction.x, walker.currentJunction.y};
			int n = -1;
			switch (index) {
			case 0: {
				if (position[0] >= junction2.x) {
					n = 0;
					break;
				}
				if (position[1] >= junction3.y) {
					n = 1;
				}
				break;
			}
			case 1: {
				if (position[0] <= junction.x) {
					n = 0;
					break;
				}
				if (position[1] >= junction3.y) {
					n = 2;
				}
				break;
			}
			case 2: {
				if (position[0] >= junction2.x) {
					n = 3;
					break;
				}
				if (position[1] <= junction.y) {
					n = 1;
				}
				break;
			}
			case 3: {
				if (position[0] <= junction.x) {
					n = 3;
					break;
				}
				if (position[1] <= junction2.y) {
					n = 2;
				}
				break;
			}
			}
			if (n == -1) {
				continue;
			}
			// A side counts at most one past the level; with level 0 and sides {1,1,1,0}, side 3
			// becomes 1, all four exceed 0, and the level rises to 1.
			if (array[n] <= array[4]) {
				++array[n];
			}
			int i = 1;
			for (int j = 0; j < 4; ++j) {
				if (array[j] <= array[4]) {
					i = 0;
				}
			}
			if (i == 0) {
				continue;
			}
			++array[4];
			MegaMazeGame.instance.fillBox(vector);
		}
	}
}
