// Stand-in for the host's log factory: log lines go to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return message -> System.err.println(type.getSimpleName() + ": " + message);
    }
}
