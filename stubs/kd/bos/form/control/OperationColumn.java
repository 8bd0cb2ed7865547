// Stand-in for the host's operation column of an entry grid: a column of buttons, one per operation.
package kd.bos.form.control;

public class OperationColumn extends Control {
}
