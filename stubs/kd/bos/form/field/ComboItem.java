// Stand-in for the host's choice of a combo or a common filter column.
package kd.bos.form.field;

public class ComboItem {
    private final String value;

    public ComboItem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
