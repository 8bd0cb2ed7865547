// Stand-in for the host's form settings: the entity the form edits and the plug-ins registered on it.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.Plugin;

public class FormConfig {
    private final String entityTypeId;
    private final List<Plugin> plugins = new ArrayList<>();

    public FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public FormConfig(String entityTypeId, List<String> pluginNames) {
        this(entityTypeId);
        pluginNames.forEach(name -> plugins.add(new Plugin(name)));
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }
}
