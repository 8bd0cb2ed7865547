// Stand-in for the host's button control.
package kd.bos.form.control;

public class Button extends Control {
}
