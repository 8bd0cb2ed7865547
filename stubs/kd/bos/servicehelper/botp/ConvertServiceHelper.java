// Stand-in for the host's conversion service: a draw or push fills target objects from the chosen source bills by a rule on the store.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Meta;
import standin.Store;

public class ConvertServiceHelper {
    /**
     * The rule is a botp_convertrule row whose fieldmap rows (target, source) name the fields to copy; each chosen
     * source bill gives one target object, with the source's attachments (bos_attachment rows: entity, billid, panel,
     * uid, name) by panel.
     */
    public static ConvertOperationResult draw(DrawArgs args) {
        DynamicObject rule = Store.current().load("botp_convertrule", args.getRuleId());
        if (rule == null) {
            return new ConvertOperationResult(args.getSourceEntityNumber(), "no conversion rule " + args.getRuleId());
        }
        ConvertOperationResult result = new ConvertOperationResult(args.getSourceEntityNumber(), null);
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject source = Store.current().load(args.getSourceEntityNumber(), row.getPrimaryKeyValue());
            DynamicObject target = convert(rule, source, args.getTargetEntityNumber());
            result.targets().add(target);
            result.getDataMutexSrcBillIds().add(source.getPkValue());
            Map<String, List<AttachmentItemInfo>> panels = new java.util.LinkedHashMap<>();
            for (DynamicObject att : Store.current().select("bos_attachment", List.of(
                    new QFilter("entity", "=", args.getSourceEntityNumber()), new QFilter("billid", "=", source.getPkValue())))) {
                panels.computeIfAbsent(att.getString("panel"), k -> new ArrayList<>()).add(new AttachmentItemInfo(att.getString("uid"), att.getString("name")));
            }
            if (!panels.isEmpty()) {
                result.getBillAttachmentPanelInfos().put(source.getPkValue(), panels);
            }
        }
        result.getCachePageIds().add(args.getTargetPageId());
        return result;
    }

    /** Each chosen source bill gives a new target bill by the rule, as a draw fills one; autosave stores them. */
    public static ConvertOperationResult push(PushArgs args) {
        DynamicObject rule = Store.current().load("botp_convertrule", args.getRuleId());
        if (rule == null) {
            return new ConvertOperationResult(args.getSourceEntityNumber(), "no conversion rule " + args.getRuleId());
        }
        ConvertOperationResult result = new ConvertOperationResult(args.getSourceEntityNumber(), null);
        for (ListSelectedRow row : args.getSelectedRows()) {
            result.targets().add(convert(rule, Store.current().load(args.getSourceEntityNumber(), row.getPrimaryKeyValue()), args.getTargetEntityNumber()));
        }
        afterConvert(rule, args.getTargetEntityNumber(), result.targets());
        if (args.isAutoSave()) {
            result.targets().forEach(Store.current()::save);
        }
        return result;
    }

    /** The rule's plug-ins (its plugins, class names) hear of the target bills. */
    private static void afterConvert(DynamicObject rule, String targetEntity, List<DynamicObject> targets) {
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        targets.forEach(target -> set.add(targetEntity, new ExtendedDataEntity(target)));
        Object plugins = rule.get("plugins");
        for (Object name : plugins instanceof List ? (List<?>) plugins : new ArrayList<>()) {
            try {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
                plugin.setTgtMainType(Meta.type(targetEntity));
                plugin.afterConvert(new AfterConvertEventArgs(set));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create conversion plug-in " + name, e);
            }
        }
    }

    /** A new target object with the rule's fields copied from the source; entry.field pairs copy row by row. */
    private static DynamicObject convert(DynamicObject rule, DynamicObject source, String targetEntity) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        for (DynamicObject map : rule.getDynamicObjectCollection("fieldmap")) {
            String[] to = map.getString("target").split("\\.");
            String[] from = map.getString("source").split("\\.");
            if (to.length == 1) {
                target.set(to[0], source.get(from[0]));
                continue;
            }
            DynamicObjectCollection sourceRows = source.getDynamicObjectCollection(from[0]);
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection(to[0]);
            for (int i = 0; i < sourceRows.size(); i++) {
                (i < targetRows.size() ? targetRows.get(i) : targetRows.addNew()).set(to[1], sourceRows.get(i).get(from[1]));
            }
        }
        return target;
    }
}
