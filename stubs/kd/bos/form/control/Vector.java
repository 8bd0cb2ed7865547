// Stand-in for the host's vector (icon) button.
package kd.bos.form.control;

public class Vector extends Control {
}
