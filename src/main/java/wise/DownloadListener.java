package wise;

// An object that implements this listener receives pages
// from a DownloadController when they become available

public interface DownloadListener {
	/**
	 * Can be called several times per page: at the title, the preview, each update and completion.
	 */
	void pageReady(PageObject page);

}
