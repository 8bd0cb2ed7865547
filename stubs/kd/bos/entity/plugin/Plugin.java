// Stand-in for the host's plug-in registration on a form: its class name.
package kd.bos.entity.plugin;

public class Plugin {
    private final String className;

    public Plugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
