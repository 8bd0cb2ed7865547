// Stand-in for the host's message box button sets.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, YesNoCancel, OKCancel, None
}
