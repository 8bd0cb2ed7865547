// Stand-in for the host's session manager: the page caches of the current session.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import standin.Host;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IPageCache getPageCache(String pageId) {
        return new PageCache(pageId);
    }

    /** The open form with the page id. */
    public IFormView getView(String pageId) {
        return Host.page(pageId);
    }
}
