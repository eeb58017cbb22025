package unnamed;

public interface ObjectComparator {
	
	public int compare(Object o1, Object o2);

	/**
	 * Implementations are expected to return the opposite order of compare.
	 */
	public int compareReversed(Object o1, Object o2);
}
