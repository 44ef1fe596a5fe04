package kd.di.aiqia.business.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dc.api.model.Account;
import kd.bos.example.QuoteAssistantExample;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.UserType;

class QuotationAstAuthenticationTest {

    private final QuotationAstAuthentication plugin = new QuotationAstAuthentication();

    private boolean handles(String path, String appType) {
        return plugin.isNeedHandle(QuoteAssistantExample.request(path, appType, null), new Account());
    }

    @Test
    void mobilePageOfTheQuoteAppSignsInAsTheDefaultAccount() {
        assertTrue(handles("/mobile.html", "quote_ast"));
        AppAuthResult result = plugin.appAuthtication(QuoteAssistantExample.request("/mobile.html", "quote_ast", null), new Account());
        assertTrue(result.isSucceed());
        assertEquals("13800000000", result.getUserFlag());
        assertEquals(UserType.MOBILE_PHONE, result.getUserType());
        assertEquals("quote_ast", result.getAppType());
    }

    @Test
    void onlyTheMobilePageWithTheQuoteAppTypeIsHandled() {
        assertTrue(handles("/ierp/MOBILE.html", "quote_ast"));
        assertFalse(handles("/other.html", "quote_ast"));
        assertFalse(handles("/mobile.html", "quote_wechat"));
        assertFalse(handles("/mobile.html", null));
    }
}
