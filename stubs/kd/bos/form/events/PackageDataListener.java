// Stand-in for the host's listener of grid cells packed for the client.
package kd.bos.form.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
