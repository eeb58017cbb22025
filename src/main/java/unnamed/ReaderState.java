/*
 * Holds an int position and a byte kind, both left at zero by the constructor.
 */
package unnamed;

final class ReaderState {
    public int position;
    public byte kind;

    ReaderState(JceStream jceStream) {}
}
