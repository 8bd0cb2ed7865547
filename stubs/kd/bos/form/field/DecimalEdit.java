// Stand-in for the host's decimal field control.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
