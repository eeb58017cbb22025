package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The image and page records shared by the tabs, each kept while a holder still has it. */
public class ResourceCacheTest {

    @Test
    public void sharedRecordStaysUntilItsLastHolderReleasesIt() {
        ResourceCache cache = new ResourceCache(null);
        byte[] image = new byte[] {1, 2, 3};
        cache.put("tab1", "http://a.example/logo.png", (short) 0, image);
        cache.put("tab2", "http://a.example/logo.png", (short) 0, image);
        // tab2 puts the record twice, yet one release by tab2 drops it: a holder counts once
        // however often it puts.
        cache.put("tab2", "http://a.example/logo.png", (short) 0, image);

        cache.release("tab1", "http://a.example/logo.png");
        assertTrue(cache.contains("http://a.example/logo.png"));
        cache.release("tab2", "http://a.example/logo.png");
        assertFalse(cache.contains("http://a.example/logo.png"));
    }
}
