package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The growable byte or object array under the request queue, the page parts and the stored theme list. */
public class DataBufferTest {

    @Test
    public void objectBufferOfTheGivenTypeHoldsAndFindsOnlyItsItems() {
        DataBuffer buffer = new DataBuffer((byte) 8);
        Object first = "first";
        Object second = "second";
        buffer.add(first);
        buffer.add(second);
        assertEquals(1, buffer.indexOf(second));

        // reset empties the buffer: indices start at 0 again, and earlier items are no longer
        // found.
        buffer.reset();
        buffer.add(first);
        assertEquals(0, buffer.indexOf(first));
        assertEquals(-1, buffer.indexOf(second));
    }
}
