/*
 * Applies finance settings from a dialog to the project or WBS records that the caller passes in
 * through the entitynumber and ids custom parameters. afterCreateNewData hides the fields that do
 * not apply to the target type and adjusts which fields are required. Clicking btnok reads the
 * form values and loads the targets in batches of 100. Each batch is written to the pmc entity and
 * to its bd_ base entity, then org or currency values are pushed to related tables with direct
 * SQL. The parent receives either success or a formatted failure message, and the dialog closes in
 * both cases.
 */
package kd.pmc.pmpd.formplugin.bill;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 项目/WBS财务信息批量设置页面插件
 * 支持批量设置：账务组织、币别、汇率表、是否有发票、成本承载方式、费用承载方式
 * 成功时返回success字符串，异常时返回失败信息提示
 */
public class FinInfoBatchUpdatePlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(FinInfoBatchUpdatePlugin.class);

    private static final String BTN_OK = "btnok";
    private static final String FIELD_ACCOUNTORG = "accountorg";
    private static final String FIELD_ACCOUNTINGORG = "accountingorg";
    private static final String FIELD_CURRENCY = "currency";
    private static final String FIELD_EXRATETABLE = "exratetable";
    private static final String FIELD_ISINVOICE = "isinvoice";
    private static final String FIELD_COSTCARRYMETHOD = "costcarrymethod";
    private static final String FIELD_FEECARRYMETHOD = "feecarrymethod";

    /**
     * Field lists for projects and WBS differ only in accountorg versus accountingorg, matching
     * the org field that setFields writes. The same list is reused when loading the bd_ entity.
     */
    private static final String SELECT_PROPERTIES = "id,accountorg,profitcenter,currency,exratetable,isinvoice,costcarrymethod,feecarrymethod";
    private static final String SELECT_PROPERTIES_WBS = "id,accountingorg,profitcenter,currency,exratetable,isinvoice,costcarrymethod,feecarrymethod";
    private static final String PARAM_ENTITY_NUMBER = "entitynumber";
    private static final String PARAM_IDS = "ids";
    private static final String RESULT_SUCCESS = "success";

    /**
     * Ids per load-and-save round; for example, 250 ids are processed as batches of 100, 100 and
     * 50.
     */
    private static final int BATCH_SIZE = 100;
    private static final String VALUE_NOT = "NOT";
    private static final String ENTITY_BD_PROJECT = "bd_project";
    private static final String ENTITY_BD_WBS = "bd_wbs";
    /**
     * Routes for the direct SQL updates in doBatchUpdate; each statement runs against the route
     * that is passed with it.
     */
    private static final DBRoute scmDBRout = DBRoute.of("scm");
    private static final DBRoute pmcDBRout = DBRoute.of("pmc");
    private static final DBRoute sysDBRout = DBRoute.of("sys");

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam(PARAM_ENTITY_NUMBER);
        if ("pmpd_project".equals(entityNumber)) {
            getView().setVisible(false, "labelap3","labelap5","isinvoice","costcarrymethod");
            BasedataEdit currency =  (BasedataEdit)this.getView().getControl(FIELD_CURRENCY);
            currency.setMustInput(true);
            BasedataEdit exratetable =  (BasedataEdit)this.getView().getControl(FIELD_EXRATETABLE);
            exratetable.setMustInput(true);
        } else if ("pmts_wbs".equals(entityNumber)) {
            getView().setVisible(false, "labelap2","labelap4",FIELD_CURRENCY,FIELD_EXRATETABLE);
            BasedataEdit currency =  (BasedataEdit)this.getView().getControl(FIELD_CURRENCY);
            currency.setMustInput(false);
            BasedataEdit exratetable =  (BasedataEdit)this.getView().getControl(FIELD_EXRATETABLE);
            exratetable.setMustInput(false);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The key is lower-cased before comparing, so a key that differs from btnok only in case
        // still matches.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        if (BTN_OK.equals(key)) {
            doBatchUpdate();
        }
    }

    /**
     * 执行批量更新逻辑
     */
    private void doBatchUpdate() {
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam(PARAM_ENTITY_NUMBER);
        @SuppressWarnings("unchecked")
        List<Object> ids = (List<Object>) getView().getFormShowParameter().getCustomParam(PARAM_IDS);

        // With nothing to update, a tip is shown and the dialog stays open, unlike the success and
        // failure paths, which close it.
        if (ids == null || ids.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("未找到需要更新的数据。", "FinInfoBatchUpdatePlugin_0", "mmc-fmm-formplugin"));
            return;
        }

        // 获取界面上填写的值
        DynamicObject accountorg = (DynamicObject) getModel().getValue(FIELD_ACCOUNTORG);
        DynamicObject currency = (DynamicObject) getModel().getValue(FIELD_CURRENCY);
        DynamicObject exratetable = (DynamicObject) getModel().getValue(FIELD_EXRATETABLE);
        boolean isinvoice = (boolean) getModel().getValue(FIELD_ISINVOICE);
        Object costcarrymethod = getModel().getValue(FIELD_COSTCARRYMETHOD);
        Object feecarrymethod = getModel().getValue(FIELD_FEECARRYMETHOD);

        // syncEntityNumber is bd_project or bd_wbs, or null for any other entity, which skips the
        // second load. It is copied into a final variable so the lambda can read it.
        boolean isWbs = "pmts_wbs".equals(entityNumber);
        String syncEntityNumber = null;
        if("pmpd_project".equals(entityNumber)){
            syncEntityNumber = ENTITY_BD_PROJECT;
        }else if("pmts_wbs".equals(entityNumber)){
            syncEntityNumber = ENTITY_BD_WBS;
        }
        String finalSyncEntityNumber = syncEntityNumber;
        try {
            String selectProps = isWbs ? SELECT_PROPERTIES_WBS : SELECT_PROPERTIES;
            // Lists.partition yields consecutive sublists of at most BATCH_SIZE ids.
            List<List<Object>> batchList = Lists.partition(ids, BATCH_SIZE);

            // 分批处理更新，避免一次性更新数据量过大
            batchList.forEach(batchIds -> {
                // Collects the ids whose related rows get the SQL push. Both the pmc load and the
                // bd_ load add to it, and because it is a set an id found in both counts once. It
                // is new for each batch.
                Set<Long> updateids = new HashSet<>(4);
                Map<Long, Long> currencyIds = new HashMap<>(4);
                QFilter idFilter = new QFilter("id", "in", batchIds);
                DynamicObject[] targets = BusinessDataServiceHelper
                        .load(entityNumber, selectProps, new QFilter[] { idFilter });

                if (targets != null && targets.length > 0) {
                    for (DynamicObject target : targets) {
                        setFields(target, accountorg, currency, exratetable, isinvoice, costcarrymethod,
                                feecarrymethod, isWbs,updateids);
                        if (!isWbs && target.getDynamicObject("currency") != null) {
                            currencyIds.put(target.getLong("id"), target.getDynamicObject("currency").getLong("id"));
                        }
                    }
                    SaveServiceHelper.save(targets);
                }
                if (null != finalSyncEntityNumber) {
                    // Uses the same id filter, so only bd_ rows whose ids match the pmc ids in
                    // this batch are found.
                    DynamicObject[] synctargets = BusinessDataServiceHelper
                            .load(finalSyncEntityNumber, selectProps, new QFilter[]{idFilter});
                    if (synctargets != null && synctargets.length > 0) {
                        for (DynamicObject synctarget : synctargets) {
                            setFields(synctarget, accountorg, currency, exratetable, isinvoice, costcarrymethod, feecarrymethod, isWbs, updateids);
                        }
                        SaveServiceHelper.save(synctargets);
                    }
                }
                // For WBS, the chosen account-org id is written to task, material-requirement and
                // requirement-detail rows, keyed by WBS id. For projects, the currency and
                // exchange-rate-table ids are written to WBS rows in t_pmts_wbs and t_bd_wbs,
                // keyed by project id. Each id gives one parameter row; for example, two ids run
                // each statement twice.
                if(!updateids.isEmpty()){
                    if(isWbs){
                        List<Object[]> updateParams =  new ArrayList<>(4);
                        for(Long updateid:updateids){
                            updateParams.add(new Object[]{accountorg.getLong("id"),updateid});
                        }
                        DB.executeBatch(scmDBRout,"update t_pmts_task set faccountorgid = ? where fwbsid = ?;",
                                updateParams );
                        DB.executeBatch(pmcDBRout,"update t_pmts_materialreqlist set faccountorgid = ? where fwbsid = ?;",
                                updateParams );
                        DB.executeBatch(pmcDBRout,"update t_pmts_matreqlist_detail set faccountorgid = ? where fentrywbsid = ?;",
                                updateParams );
                    }else{
                        List<Object[]> updateParams =  new ArrayList<>(4);
                        for(Long updateid:updateids){
                            updateParams.add(new Object[]{currencyIds.getOrDefault(updateid, currency.getLong("id")),exratetable.getLong("id"),updateid});
                        }
                        DB.executeBatch(scmDBRout,"update t_pmts_wbs set fcurrencyid = ?, fexratetable = ? where fprojectid = ?;",
                                updateParams );
                        DB.executeBatch(sysDBRout,"update t_bd_wbs set fcurrencyid = ?,fexratetable = ? where fprojectid = ?;",
                                updateParams );
                    }
                }
            });

            // Logs the number of ids requested, not the number of records found.
            log.info("FinInfoBatchUpdatePlugin.doBatchUpdate entityNumber={}, count={}", entityNumber, ids.size());
            // 返回success表示成功，并关闭当前界面
            getView().returnDataToParent(RESULT_SUCCESS);
            getView().invokeOperation("close");

        } catch (Exception ex) {
            log.error("FinInfoBatchUpdatePlugin.doBatchUpdate failed", ex);
            // 异常时返回失败信息，并关闭当前界面
            getView().returnDataToParent(
                    String.format(ResManager.loadKDString("批量更新失败：%1$s", "FinInfoBatchUpdatePlugin_3", "mmc-fmm-formplugin")
                            , ex.getMessage()));
            getView().invokeOperation("close");
        }
    }


    /**
     * 设置单个数据行的字段值
     */
    private void setFields(DynamicObject target, DynamicObject accountorg,
                           DynamicObject currency, DynamicObject exratetable,
                           boolean isinvoice, Object costcarrymethod, Object feecarrymethod,
                           boolean isWbs, Set<Long> updateparams) {
        // The org is filled only when the target has none, so an existing org is kept.
        if (isWbs) {
            // WBS 使用 accountingorg 字段
            DynamicObject oldActOrg = target.getDynamicObject("accountingorg");
            if(oldActOrg == null){
                target.set("accountingorg", accountorg);
            }
            // The id is added only when no org existed, so only WBS rows that just received the
            // dialog's org reach the SQL update. Example: WBS 1 with no org is added to the set;
            // WBS 2 with an org is skipped.
            if(oldActOrg == null){
                updateparams.add(target.getLong("id"));
            }
        } else {
            // 项目使用 accountorg 字段
            DynamicObject oldActOrg = target.getDynamicObject("accountorg");
            if(oldActOrg == null){
                target.set("accountorg", accountorg);
            }
            // Every project id is recorded whether or not its org changed, so currency and
            // exchange-rate table are pushed to all of its WBS rows.
            updateparams.add(target.getLong("id"));
        }

        // 设置币别和汇率表
        if(!isWbs){
            // Currency is filled only when empty, but the exchange-rate table is always replaced
            // with the dialog's value.
            DynamicObject oldCurrency = target.getDynamicObject("currency");
            if(oldCurrency == null){
                target.set("currency", currency);
            }
            target.set("exratetable", exratetable);
        }

        // 项目界面隐藏了是否有发票和成本承载方式，只设置WBS
        if (isWbs) {
        // 设置是否有发票
        target.set("isinvoice", isinvoice);
        // 设置成本承载方式
        target.set("costcarrymethod", costcarrymethod);
        }
        // 设置费用承载方式
        target.set("feecarrymethod", feecarrymethod);

    }
}
