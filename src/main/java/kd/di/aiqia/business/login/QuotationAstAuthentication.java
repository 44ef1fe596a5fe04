/*
 * Plugs a login handler into the platform's third-party app authentication. isNeedHandle decides
 * whether a request belongs to this handler, and appAuthtication builds the login result. A
 * request is claimed only when its URI contains /mobile.html, compared in lower case, and its
 * apptype parameter equals quote_ast.
 */
package kd.di.aiqia.business.login;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import kd.bos.armor.core.util.StringUtil;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;

public class QuotationAstAuthentication extends ThirdAppAuthtication {
    private static final Log logger = LogFactory.getLog(QuotationAstAuthentication.class);

    /**
     * 默认手机号
     */
    public static final String DEFAULT_ACCOUNT = "13800000000";
    public static final String DEFAULT_NANE = "报价助手";
    public static final String APP_TYPE = "apptype";
    public static final String MOBILE_HTML = "/mobile.html";
    public static final String QUOTE_AST = "quote_ast";


    /**
     * Lower-casing the path with Locale.ENGLISH lets a URI such as /Mobile.HTML match too, while
     * the apptype value must equal quote_ast exactly, case included.
     */
    @Override
    public boolean isNeedHandle(HttpServletRequest httpServletRequest, Account account) {
        boolean isNeed = false;
        // 获取app_type
        String appType = httpServletRequest.getParameter(APP_TYPE);
        logger.info("QuotationAstAuthentication isNeedHandle appType:{}", appType);
        String path = httpServletRequest.getRequestURI();
        // 认证地址
        if (StringUtil.isNotEmpty(path) && path.toLowerCase(Locale.ENGLISH).contains(MOBILE_HTML) && QUOTE_AST.equals(appType)) {
            isNeed = true;
        }
        logger.info("QuotationAstAuthentication isNeedHandle check isNeed:{},path:{}", isNeed, path);
        return isNeed;
    }
    /**
     * 流程：
     * 1、获取appType
     */
    @Override
    public AppAuthResult appAuthtication(HttpServletRequest httpServletRequest, Account account) {
        // The result carries the fixed DEFAULT_ACCOUNT number as user flag and the mobile-phone
        // user type. The apptype parameter is copied into the result as given, and is null when
        // the request lacks it.
        AppAuthResult result = new AppAuthResult();
        // 返回登陆成功
        result.setSucceed(true);
        result.setUserFlag(DEFAULT_ACCOUNT);
        result.setUserType(UserType.MOBILE_PHONE);
        String appType = httpServletRequest.getParameter(APP_TYPE);
        result.setAppType(appType);
        logger.info("QuotationAstAuthentication appAuthtication success,appType:{},userFlag:{}", appType, result.getUserFlag());
        return result;
    }
}
