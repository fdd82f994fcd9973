/*
 * Checks how IndexController.retrieveRemoteIndex turns each line of an outside engine's reply into
 * a WordReference, and how WordReference and SmallWordRef order in a TreeSet.
 */
package wise.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

import wise.SmallWordRef;
import wise.WordReference;

class RemoteIndexTest {

    @Test
    void remoteIndexLinesBecomeWordReferences() throws Exception {
        // the outside engine at localhost:8080
        Server engine = TestData.serve(8080,
            req -> "12:http://www.a.example/" + req.getParameter("term") + "\nbad:line\n3:http://www.b.example/x\n");
        try {
            // Each reply line "rating:url" gives one reference, in reply order.
            Vector refs = new IndexController().retrieveRemoteIndex("java");
            assertEquals(3, refs.size());
            WordReference first = (WordReference) refs.elementAt(0);
            assertEquals("http://www.a.example/java", first.url);
            assertEquals(12f, first.rating);
            // A line whose rating is not a number still takes a place in the Vector, with a null
            // url.
            assertNull(((WordReference) refs.elementAt(1)).url);
            // toString prints the rating as a whole number before the colon.
            assertEquals("3:http://www.b.example/x", refs.elementAt(2).toString());
        } finally {
            engine.stop();
        }
        // With the engine stopped, the call returns an empty Vector and throws nothing.
        assertEquals(0, new IndexController().retrieveRemoteIndex("java").size());
    }

    @Test
    void referencesOrderByRatingThenUrlOrId() {
        // The highest rating comes first. Equal ratings fall back to url order, and 9.5 prints as
        // 9.
        TreeSet words = new TreeSet();
        words.add(new WordReference("http://www.b.example", 5f));
        words.add(new WordReference("http://www.c.example", 9.5f));
        words.add(new WordReference("http://www.a.example", 5f));
        Iterator it = words.iterator();
        assertEquals("9:http://www.c.example", it.next().toString());
        assertEquals("5:http://www.a.example", it.next().toString());
        assertEquals("5:http://www.b.example", it.next().toString());

        // SmallWordRef orders by rating, then by url_id. A second (3, 2.0) equals the first in
        // both, so the set drops it and keeps three.
        TreeSet small = new TreeSet();
        small.add(new SmallWordRef(8, 2f));
        small.add(new SmallWordRef(3, 2f));
        small.add(new SmallWordRef(5, 7f));
        small.add(new SmallWordRef(3, 2f));
        it = small.iterator();
        assertEquals(5, ((SmallWordRef) it.next()).url_id);
        assertEquals(3, ((SmallWordRef) it.next()).url_id);
        assertEquals(8, ((SmallWordRef) it.next()).url_id);
        assertEquals(3, small.size());
    }
}
