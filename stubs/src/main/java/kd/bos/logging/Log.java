// Stand-in for the host platform's logger (not the real platform): `{}` placeholders, a trailing Throwable's stack trace printed.
package kd.bos.logging;

public interface Log {

    boolean isInfoEnabled();

    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable throwable);

    void error(String format, Object... args);
}
