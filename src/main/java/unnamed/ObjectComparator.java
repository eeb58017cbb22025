package unnamed;

public interface ObjectComparator {
	
	public int compare(Object o1, Object o2);

	/**
	 * BoundedBuffer.remove matches with it; the implementations apply the same test as compare.
	 */
	public int compareReversed(Object o1, Object o2);
}
