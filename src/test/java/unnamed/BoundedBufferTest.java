/*
 * Checks the section order of BoundedBuffer with four puts and four takes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The request queue of HttpCommunicator: urgent (10) first, then mode 5, then the rest. */
public class BoundedBufferTest {

    @Test(timeout = 5000)
    public void takesEachSectionInItsOrder() {
        BoundedBuffer queue = new BoundedBuffer();
        queue.put("plain", 1);
        queue.put("urgent1", 10);
        queue.put("second", 5);
        queue.put("urgent2", 10);

        // take's first argument picks the section: 5 and 1 each find their one item, and 0 takes
        // the two items put with 10 in put order.
        assertEquals("second", queue.take(5, null, 0));
        assertEquals("plain", queue.take(1, null, 0));
        assertEquals("urgent1", queue.take(0, null, 0));
        assertEquals("urgent2", queue.take(0, null, 0));
    }
}
