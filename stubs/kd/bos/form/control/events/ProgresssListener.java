// Stand-in for the host's progress bar listener: it hears each poll of the bar.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
