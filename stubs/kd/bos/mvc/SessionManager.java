// Stand-in for the platform's session manager: finds an open form by its page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import standin.Forms;

public final class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return Forms.view(pageId);
    }
}
