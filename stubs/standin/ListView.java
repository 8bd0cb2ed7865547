// The stand-in host's open list: a form view whose model is the list of the bill's records.
package standin;

import java.util.List;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public final class ListView extends FormView implements IListView {
    ListView(Host host, Meta meta, FormShowParameter parameter, List<AbstractFormPlugin> plugins, String pageId) {
        super(host, meta, parameter, plugins, pageId);
    }

    @Override
    public IListModel getListModel() {
        return () -> meta.entityType;
    }
}
