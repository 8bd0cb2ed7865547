// Stand-in for the host's base-data service: base data is usable by the orgs named in its useorg field; an entity's
// control view and strategies are its bd_basedataview row (basedata, ctrlview, ctrlstrategy, useorgfunc, ctrlplugin
// class name); a record changed for
// another use org is saved as that org's copy.
package kd.bos.servicehelper.basedata;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeCreateOrg) {
        return new QFilter("useorg", "in", orgIds);
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return getBaseDataFilter(entityName, Collections.singletonList(orgId), true);
    }

    public static DynamicObject getCtrlview(String entity) {
        DynamicObject view = baseDataView(entity);
        return view == null ? null : view.getDynamicObject("ctrlview");
    }

    /** The org function of the orgs that use the entity's records; null when the entity names none. */
    public static String getUseOrgFunc(String entity) {
        DynamicObject view = baseDataView(entity);
        return view == null ? null : view.getString("useorgfunc");
    }

    /** The entity's control plug-in, a new instance of the class its view names; null when none. */
    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entity) {
        DynamicObject view = baseDataView(entity);
        String className = view == null ? null : view.getString("ctrlplugin");
        try {
            return className == null ? null : (IBaseDataCtrlPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The entity's control strategies, comma separated. */
    public static String getBdCtrlStrgy(String entity, String createOrgId) {
        DynamicObject view = baseDataView(entity);
        return view == null ? null : view.getString("ctrlstrategy");
    }

    /** Saves a record changed for its use org: other than the creating org, as that org's own copy (masterid = the record). */
    public static boolean handleModify(DynamicObject obj) {
        if (obj.getLong("useorg") != 0L && obj.getLong("useorg") != obj.getLong("createorg")) {
            obj.set("masterid", obj.getPkValue());
            obj.set("id", 0L);
            obj.set("createorg", obj.get("useorg"));
        }
        Store.current().save(obj);
        return true;
    }

    private static DynamicObject baseDataView(String entity) {
        List<DynamicObject> rows = Store.current().select("bd_basedataview", Arrays.asList(new QFilter("basedata", "=", entity)));
        return rows.isEmpty() ? null : rows.get(0);
    }
}
