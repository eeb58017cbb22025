/*
 * Holds title and URL arrays, both null, and ready false initially.
 */
package unnamed;

final class ListState {
	String[] titles = null;
	String[] urls = null;
	boolean ready = false;

}
