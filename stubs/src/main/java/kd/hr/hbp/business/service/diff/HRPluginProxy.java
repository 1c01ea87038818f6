/*
 * Stand-in for the host platform: calls the extensions of an interface that customers add.
 */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final Class<T> type;

    HRPluginProxy(Class<T> type) {
        this.type = type;
    }

    /** Calls the function on each implementation found with ServiceLoader. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> function) {
        List<R> results = new ArrayList<>();
        for (T extension : ServiceLoader.load(type)) {
            results.add(function.apply(extension));
        }
        return results;
    }
}
