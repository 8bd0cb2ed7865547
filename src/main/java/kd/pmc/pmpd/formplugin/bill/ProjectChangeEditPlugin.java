/*
 * Edit plugin for the project change bill. It blocks opening without a "pmpd" license, locks the
 * content panel on a bill with status "A" and no number, and fills a new bill from the project
 * passed in the "project" custom parameter. afterCreateNewData builds DrawArgs to convert from
 * pmpd_project to pmpd_changeproject and calls ConvertServiceHelper.draw. On success it registers
 * the mutex-release plugin through addReleaseSourceDataMutexPlugin and pushes the first converted
 * object into the model. It then stores the source's attachments in the page's temp cache through
 * bindDrawAttachments, which calls mergeTempAttachments. Finally it refreshes the view and
 * releases the draw result.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.formplugin.license.BaseDataLicenseCheck;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.helper.AttachmentPanelConvertHelper;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.OpInfo;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.Plugin;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.botp.Push;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.botp.ReleaseConvertDataMutexUtil;

public class ProjectChangeEditPlugin extends AbstractBillPlugIn {

    /**  选单按钮标识  */
    private static final String BUTTON_DRAW = "bar_draw";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String status = (String) getModel().getValue("status");
        String pnumber = (String) getModel().getValue("pnumber");
        // Only status "A" with a blank pnumber disables the panel; every other case enables it, so
        // a later bind after a number is assigned unlocks it.
        if (StringUtils.equals("A", status) && StringUtils.isBlank(pnumber)) {
            /* 暂存且编码为空时禁用内容页签 */
            this.getView().setEnable(false, "conentpanel");
        } else {
            this.getView().setEnable(true, "conentpanel");
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        BillShowParameter bsp = (BillShowParameter) e.getFormShowParameter();
        // When the license is missing, the open is cancelled and the message and replacement show
        // parameter from the license result are used instead.
        LicenseCheckResult lr = BaseDataLicenseCheck.checkLicense("pmpd", bsp.getFormId());
        if (!lr.getHasLicense()) {
            e.setCancelMessage(lr.getMsg());
            e.setCancelFormShowParameter(lr.getCancelFormShowParameter());
            e.setCancel(true);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Map map = formShowParameter.getCustomParams();
        //未传入项目则不处理
        Object project = map.get("project");
        // Without a project id nothing is drawn and the bill stays empty.
        if (null == project) {
            return;
        }
        //更新模型缓存
        getModel().updateCache();

        String ruleId = "1373966951746897920";

        // The cast assumes the caller passed the project id as a Long.
        Long projectId = (Long) map.get("project");
        IFormView source = this.getView();
        DrawArgs drawArgs = new DrawArgs();
        drawArgs.setSourceEntityNumber("pmpd_project");
        drawArgs.setTargetEntityNumber("pmpd_changeproject");
        // Asks the conversion to lock the source project; the lock is handed to the mutex-release
        // plugin added after a successful draw.
        drawArgs.addCustomParam("botp_requiredatamutex", String.valueOf(true));
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        listSelectedRows.add(new ListSelectedRow(projectId));
        drawArgs.getSelectedRows().addAll(listSelectedRows);
        // Targeting this page's id makes the converted data belong to the form being created.
        drawArgs.setTargetPageId(this.getPageCache().getPageId());
        drawArgs.setRuleId(ruleId);
        drawArgs.setBuildConvReport(true);
        drawArgs.getClearEntrys().addAll(new ArrayList(10));
        Map<String,String> res = new HashMap(16);
        res.put("bos_checkformdataversion", "true");
        res.put("bos_support_bigdata_aysn", "true");
        res.put("bos_skip_op_batch", "false");
        res.put("specialdataperm_currentappid", "fmm");
        res.put("bos.catch_after_execute_operation_transaction_exception", "true");
        res.put("skipbillnovalidatorabstractcoderule", "false");
        res.put("mulilangtext.emptyfill.enable", null);
        res.put("bos_fromformviewop", "true");
        res.put("skipbillnovalidator", "false");
        res.put("ignoreassignperson", "false");
        drawArgs.getCustomParams().putAll(res);
        // The operation is described as a "draw" with a localized name, so the conversion runs as
        // the draw operation.
        OpInfo opInfo = new OpInfo();
        opInfo.setOpKey("draw");
        opInfo.setOpName(new LocaleString("zh_CN", ResManager.loadKDString("选单","ProjectChangeEditPlugin_0","mmc-fmm-formplugin")));
        opInfo.setOpType("draw");
        drawArgs.setOpInfo(opInfo);

        //添加整单转换参数
        try {
            // The bill parameter decides whether the whole source bill is converted; any failure
            // reading it becomes a KDBizException with only the original message.
            Map<String, Object> billParameter = SystemParamServiceHelper.loadBillParameterObjectFromCache(source.getEntityId());
            boolean wholeConvert = false;
            if (billParameter != null && billParameter.size() > 0) {
                wholeConvert = (boolean) billParameter.get("wholeconvert");
            }
            // Always sent, as "true" or "false", so the conversion knows whether rows or whole
            // bills were selected.
            drawArgs.addCustomParam("botp_pushByBill", String.valueOf(wholeConvert));
            // 启用整单转换时清除选中行的分录主键
            if (wholeConvert) {
                // For a whole-bill conversion, clearing the entry and sub-entry keys leaves only
                // the bill key on each selected row.
                List<ListSelectedRow> selectedRows = drawArgs.getSelectedRows();
                for (ListSelectedRow listSelectedRow : selectedRows) {
                    listSelectedRow.setEntryPrimaryKeyValue(null);
                    listSelectedRow.setSubEntryPrimaryKeyValue(null);
                }
            }
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }

        ConvertOperationResult drawResult = ConvertServiceHelper.draw(drawArgs);
        // A failed draw, or one that cached no target page, shows the conversion report instead of
        // filling the bill.
        if (!drawResult.isSuccess() || drawResult.getCachePageIds().size() == 0) {
            Push.showReport(source, drawArgs, drawResult);
        } else {
            // The cast assumes this plugin runs on a bill view, which is also the draw target.
            IBillView target = (IBillView) source;
            // The callback loads referenced base data into the converted objects as they are read
            // back.
            IRefrencedataProvider callback = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] objs, IDataEntityType dyType) {
                    BusinessDataReader.loadRefence(objs, dyType);
                }
            };
            List<DynamicObject> loadTargetDataObjects = drawResult.loadTargetDataObjects(callback, (BillEntityType) target.getModel().getDataEntityType());
            try {
                // Registered before the data is pushed, so the source lock is tracked by this form
                // from the start.
                addReleaseSourceDataMutexPlugin(target, drawResult);
            } catch (Exception ex) {
                throw new KDBizException(ex.getMessage());
            }
            ((IBillModel) target.getModel()).push(loadTargetDataObjects.get(0));
            // 带入选单附件数据到单据附件控件
            bindDrawAttachments(target, drawResult.getBillAttachmentPanelInfos());
            // Refreshes the form only after model and attachment cache are both filled.
            target.updateView();
            // Uses the same callback and entity type as the load, after the data has been copied
            // into the model.
            drawResult.release(callback, (BillEntityType) target.getModel().getDataEntityType());
        }
    }

    /**
     * 选单后新增转换互斥插件
     */
    private void addReleaseSourceDataMutexPlugin(IFormView billView, ConvertOperationResult drawResult) {
        // Checks the form's configured plugins by class name and adds the mutex-release plugin
        // only when absent, so it is never registered twice. The changed show parameter is
        // re-cached so later requests on this page keep the plugin. The source bill ids are then
        // recorded as locked by this view.
        boolean exist = false;
        String plugInName = "kd.bos.form.plugin.botp.ReleaseConvertDataMutexPlugin";
        // 判断下游表单是否存在互斥插件，不存在则自动新增
        List<Plugin> plugins = billView.getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            if (StringUtils.equals(plugin.getClassName(), plugInName)) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            billView.getFormShowParameter().addCustPlugin(plugInName);
            billView.cacheFormShowParameter();
        }
        ReleaseConvertDataMutexUtil.addConvertDataMutex(billView, drawResult.getSourceEntityNumber(), drawResult.getDataMutexSrcBillIds());
    }

    // 绑定选单附件
    private void bindDrawAttachments(IBillView billView, Map<Object, Map<String, List<AttachmentItemInfo>>> billAttachmentPanelInfos){
        // A draw without attachments leaves the page cache untouched.
        if(billAttachmentPanelInfos==null||billAttachmentPanelInfos.size()==0){
            return;
        }
        // 取首个单据的附件信息并转换为临时缓存格式
        Map<String, List<Map<String, Object>>> attachmentMap = AttachmentPanelConvertHelper
                .convertBillAttachmentInfosToBillAttachmentInfoMaps(billAttachmentPanelInfos.values().iterator().next());
        // Each panel's attachment list is converted in place into the format kept in the temp
        // cache.
        attachmentMap.replaceAll((key, value) -> {
            return AttachmentPanelConvertHelper.convertAttachmentInfoMapForTempCache(value);
        });
        // 临时附件的页面缓存
        String tempAttCacheKey = "TampAttCache" + billView.getPageId();
        IPageCache pageCache = billView.getPageCache();
        // 合并缓存中已有的临时附件
        mergeTempAttachments(pageCache, tempAttCacheKey, attachmentMap);
        // 按附件面板去重
        for (Map.Entry<String, List<Map<String, Object>>> entry : attachmentMap.entrySet()) {
            // Map keys are attachment panel control keys; a key with no matching control on the
            // form yields null.
            AttachmentPanel panel = (AttachmentPanel) billView.getControl(entry.getKey());
            if (panel != null) {
                // 附件面板存在时，按面板已有附件去重
                List<Map<String, Object>> attachs = panel.getAttachmentData();
                // Attachments already shown in the panel are removed from the cached list.
                AttachmentPanelConvertHelper.distinctTempAttachmentsForDraw(attachs, entry.getValue());
                continue;
            }
            // 附件面板不存在时，仅在自身范围内去重
            AttachmentPanelConvertHelper.distinctTempAttachmentsForDraw(entry.getValue());
        }
        // 处理后保存到缓存
        pageCache.put(tempAttCacheKey, SerializationUtils.toJsonString(attachmentMap));
    }

    // 合并缓存中已有的临时附件
    private void mergeTempAttachments(IPageCache pageCache, String tempAttCacheKey, Map<String, List<Map<String, Object>>> attachmentMap) {
        // Mutates attachmentMap in place: cached lists are put in front of new ones for the same
        // panel, and panels only in the cache are added whole. Example: cache {p1:[a]} with new
        // {p1:[b], p2:[c]} yields {p1:[a,b], p2:[c]}. An empty cache changes nothing.
        String tempCache = pageCache.get(tempAttCacheKey);
        if (StringUtils.isNotBlank(tempCache)) {
            @SuppressWarnings("unchecked")
            Map<String, List<Map<String, Object>>> tempCacheAttachmentMap = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(tempCache, Map.class);
            for (Map.Entry<String, List<Map<String, Object>>> entry : tempCacheAttachmentMap.entrySet()) {
                List<Map<String, Object>> attachs = attachmentMap.get(entry.getKey());
                List<Map<String, Object>> tempAttachs = entry.getValue();
                if (attachs == null) {
                    attachmentMap.put(entry.getKey(), tempAttachs);
                } else {
                    if (tempAttachs != null && !tempAttachs.isEmpty()) {
                        attachs.addAll(0, tempAttachs);
                    }
                }
            }
        }
    }
}
