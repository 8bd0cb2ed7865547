// Stand-in for the host's logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    /** A line with {} placeholders filled by the arguments. */
    default void info(String format, Object... args) {
        String message = format;
        for (Object arg : args) {
            message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        info(message);
    }

    default void error(String message, Throwable error) {
        info(message + ": " + error);
    }

    default void debug(String format, Object... args) {
        info(format, args);
    }

    default void warn(Throwable error) {
        info(String.valueOf(error));
    }

    default void warn(String message) {
        info(message);
    }

    default void warn(String format, Object... args) {
        info(format, args);
    }

    /** A line with {} placeholders filled by the arguments; a last argument that is an error is shown after it. */
    default void error(String format, Object... args) {
        boolean failed = args.length > 0 && args[args.length - 1] instanceof Throwable;
        info(format, failed ? java.util.Arrays.copyOf(args, args.length - 1) : args);
        if (failed) {
            info("  " + args[args.length - 1]);
        }
    }
}
