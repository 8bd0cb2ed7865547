// Stand-in for the host's data model listener: the rows-added event.
package kd.bos.entity.datamodel.events;

public interface IDataModelListener {
    void afterAddRow(AfterAddRowEventArgs e);
}
