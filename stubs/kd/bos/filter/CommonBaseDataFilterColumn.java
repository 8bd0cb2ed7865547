// Stand-in for the host's common list filter column of a base-data field: its choices are the referred records.
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {
    public CommonBaseDataFilterColumn(String fieldName) {
        super(fieldName);
    }
}
