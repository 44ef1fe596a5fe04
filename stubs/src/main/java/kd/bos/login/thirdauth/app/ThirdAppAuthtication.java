// Stand-in for the host platform's base class of third-party app login plug-ins (not the real platform).
package kd.bos.login.thirdauth.app;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;

public abstract class ThirdAppAuthtication {

    /** Whether this plug-in handles the login request. */
    public abstract boolean isNeedHandle(HttpServletRequest request, Account account);

    /** Signs the request in; the result names the user to log in. */
    public abstract AppAuthResult appAuthtication(HttpServletRequest request, Account account);
}
