package abs.ra.activity.adapter;

public interface DropListener {
	/**
	 * Called when the drop has been done. When this happens you should update
	 * the data in your underlying list/array/data structure.
	 */
	public void onDrop();
}
