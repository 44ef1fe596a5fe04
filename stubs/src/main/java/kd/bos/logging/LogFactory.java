// Stand-in for the host platform's log factory (not the real platform): logs to stderr, info only with -Dlog.level=info.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new ConsoleLog(type.getSimpleName());
    }

    private static final class ConsoleLog implements Log {

        private final String name;

        private ConsoleLog(String name) {
            this.name = name;
        }

        @Override
        public boolean isInfoEnabled() {
            return "info".equalsIgnoreCase(System.getProperty("log.level"));
        }

        @Override
        public void info(String message) {
            info(message, new Object[0]);
        }

        @Override
        public void info(String format, Object... args) {
            if (isInfoEnabled()) {
                write("INFO", format, args);
            }
        }

        @Override
        public void warn(String message) {
            write("WARN", message, new Object[0]);
        }

        @Override
        public void error(String message) {
            write("ERROR", message, new Object[0]);
        }

        @Override
        public void error(String message, Throwable throwable) {
            write("ERROR", message, new Object[]{throwable});
        }

        @Override
        public void error(String format, Object... args) {
            write("ERROR", format, args);
        }

        /** Fills each `{}` with the next argument; a Throwable as the last argument also prints its stack trace. */
        private void write(String level, String format, Object[] args) {
            if (args == null) {
                args = new Object[0];
            }
            StringBuilder text = new StringBuilder(level).append(' ').append(name).append(" - ");
            int argIndex = 0;
            int from = 0;
            int at;
            String pattern = String.valueOf(format);
            while ((at = pattern.indexOf("{}", from)) >= 0 && argIndex < args.length) {
                text.append(pattern, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            text.append(pattern.substring(from));
            synchronized (System.err) {
                System.err.println(text);
                if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
                    ((Throwable) args[args.length - 1]).printStackTrace();
                }
            }
        }
    }
}
