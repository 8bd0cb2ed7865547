// Stand-in for the host's kinds of message box.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit
}
