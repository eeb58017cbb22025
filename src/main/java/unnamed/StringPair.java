package unnamed;

final class StringPair {
	public String name;
	public String value;

	/**
	 * The client argument is not used; both fields start null.
	 */
	StringPair(HttpClient client) {
		name = null;
	}

}
