/*
 * Tests two page rules: the preview PageObject gives of a secure page, with scripts, event
 * handlers and embedded media removed and root-relative links made absolute, and the links
 * PageProcessor.process records for indexing.
 */
package wise;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules of the page preview and of page indexing. */
class PagesTest {

    @Test
    void safeContentDropsScriptAndResolvesRelativeUrlsOfSecurePages() {
        PageObject page = new PageObject("https://www.secure.example/docs/page.html", "<html><body>"
            + "<a href=\"javascript:go()\" onclick=\"steal()\">a</a><p onmouseover=\"steal()\" class=\"c\">b</p>"
            + "<object data=\"x.swf\">steal</object><embed src=\"y.swf\">"
            + "<a href=\"https://www.other.example/z.html\">c</a><a href=\"/root.html\">d</a></body></html>");
        String safe = page.getSafeContent();
        // The handler values and the object element's inner text all contain "steal", so this one
        // check covers removed attributes and removed content.
        assertFalse(safe.contains("steal") || safe.contains("javascript"), safe);
        assertTrue(safe.contains(" class=\"c\">b</p>"), safe);
        assertFalse(safe.contains("<embed"), safe);
        assertTrue(safe.contains("href=\"https://www.other.example/z.html\""), safe);
        // The root-relative /root.html takes the page's https scheme and host, and the /docs/
        // folder is dropped.
        assertTrue(safe.contains("href=\"https://www.secure.example/root.html\""), safe);
    }

    @Test
    void linksToSecureUrlsAreIndexedUnderTheirOwnUrl() {
        PageObject page = new PageObject("http://www.plain.example/a.html",
            "<html><body><a href=\"https://www.secure.example/b.html\">secure anchor</a></body></html>");
        PageProcessor.process(page);
        // pending_references is a static map that process fills, keyed here by the linked url
        // itself and not by the page's url.
        assertNotNull(PageProcessor.pending_references.get("https://www.secure.example/b.html"));
    }
}
