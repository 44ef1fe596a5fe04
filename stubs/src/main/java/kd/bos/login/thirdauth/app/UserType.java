// Stand-in for the host platform's kinds of user flag in a third-party app login (not the real platform).
package kd.bos.login.thirdauth.app;

public enum UserType {
    MOBILE_PHONE
}
