/**
 * What the main-menu carousel (ArrowPicker) asks of the screen it runs on (GameMenuCanvas): the screen's
 * bounds, the item for a column and row, the check when an item is chosen, the notice that a slide ended,
 * and the layers to show.
 */
public interface MenuListener {
	/** The screen rectangle {x, y, w, h}. */
	int[] getBounds();

	/** Builds the item shown for the given column and row of the list. */
	Sprite createItem(int listId, int x, int y);

	/** The item was chosen with FIRE; true when the screen accepts it. */
	boolean chooseItem(int listId, Sprite item);

	/** The slide ended on a new item. */
	void onItemChanged(int listId);

	/**
	 * Puts a sprite of the menu on the screen.
	 */
	void addLayer(Sprite layer);

	/** Forces a redraw of the whole screen. */
	void refreshLayers();
}
