// Stand-in for the host's multi-select base-data (F7) field control.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
