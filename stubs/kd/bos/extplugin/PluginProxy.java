// Stand-in for the host's extension-point proxy: the stand-in registers no extensions, so the default plug-in answers.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultPlugin;

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Object filter) {
        return new PluginProxy<>(defaultPlugin);
    }

    /** Each answering plug-in's result: here the default's. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(defaultPlugin));
        return results;
    }
}
