package unnamed;

/**
 * Supplies values one after another, e.g. the replacement texts of a map file.
 */
public interface ValueSupplier
{
	/**
	 * Returns Object, so each caller must know the type its supplier gives.
	 */
	public abstract Object get();
}
