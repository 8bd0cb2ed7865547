// Stand-in for the host's form control on an open view.
package kd.bos.form.control;

public class Control {
}
