// Stand-in for the host's event before rows are added to an entry.
package kd.bos.entity.datamodel.events;

public class BeforeAddRowEventArgs {
}
