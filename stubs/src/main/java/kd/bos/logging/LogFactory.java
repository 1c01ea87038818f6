/*
 * Stand-in for the host platform: gives a log that writes to standard error.
 */
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> owner) {
        return (message, error) -> System.err.println(owner.getSimpleName() + ": " + message + ": " + error);
    }
}
