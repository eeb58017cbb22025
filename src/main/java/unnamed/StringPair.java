package unnamed;

final class StringPair {
	public String name;
	public String value;

	/**
	 * The store argument is not used; both fields start null.
	 */
	StringPair(HttpClient s) {
		name = null;
	}

}
