/*
 * Checks how Store percent-encodes paths and builds the account's WebDAV root.
 */
package cloud.galtetor.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Test
    public void pathsAreEncodedBySegment() {
        // Empty segments and the trailing slash are dropped and each segment is encoded on its
        // own, a space as %20 and é as its UTF-8 bytes %C3%A9; "/" gives "".
        assertEquals("/a/b%20c/%C3%A9t%C3%A9", Store.encodePath("/a//b c/été/"));
        assertEquals("", Store.encodePath("/"));
        Store store = new Store(RuntimeEnvironment.getApplication());
        store.setAccount("https://cloud.example", "jean dupont", "x");
        assertEquals("https://cloud.example/remote.php/dav/files/jean%20dupont", store.davRoot());
    }
}
