/*
 * List plugin for production process routes with two actions. The "costRoutelog" item opens the
 * cost BOM sync log list, filtered to route and ECO modules. The "paramset" operation opens the
 * business organization parameter form as a modal, passing the use organization currently applied
 * to the list. That organization comes from the list's control filter, then the page cache's
 * verifyOrg value, then the cached custom filter JSON, falling back to 0.
 */
package kd.mmc.fmm.formplugin.processroute;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * @Description 生产工艺路线列表插件
 */
public class FMMProcessRouteListPlugin extends AbstractListPlugin {
    private static String PARAM_SET_OP = "paramset";//业务参数设置按钮

    @Override
    public void itemClick(ItemClickEvent event) {
        super.itemClick(event);
        if (event == null) {
            return;
        }
        String itemKey = event.getItemKey();
        if (MMCUtils.isEmptyString(itemKey)) {
            return;
        }

        // The item key comparison ignores case, so "COSTROUTELOG" also opens the log list.
        if (StringUtils.equalsIgnoreCase("costRoutelog", itemKey)) {
            Set<String> set = new HashSet<>();
            set.add("pdm_route");
            set.add("pdm_eco");
            // The log list shows only entries whose moduler field is pdm_route or pdm_eco.
            QFilter filter = new QFilter("moduler", "in", set);
            ListShowParameter showParams = ShowFormHelper.createShowListForm("pdm_costbomsynclog", false, 0, false);
            ListFilterParameter params = showParams.getListFilterParameter();
            params.setFilter(filter);
            showParams.setListFilterParameter(params);
            this.getView().showForm(showParams);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Reacts only to the paramset operation key; other operations get just the base handling.
        if (PARAM_SET_OP.equals(operateKey)) {
            Long useOrgPk = getListUseOrgPk();
            showOrgParamForm(useOrgPk);
        }
    }

    private void showOrgParamForm(Long useOrgPk) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fmm_bizorgparamset");
        // The form receives the organization id as orgparam, or 0 when no organization could be
        // found.
        parameter.setCustomParam("orgparam", useOrgPk);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "bizorgparamset"));
        this.getView().showForm(parameter);
    }

    private Long getListUseOrgPk() {
        ControlFilters controlFilters = this.getControlFilters();
        List<Object> filter = controlFilters.getFilter("useorg.id");
        Long useOrgPk = 0L;
        // Order of precedence: a value in the useorg.id control filter wins; otherwise verifyOrg
        // is used when it is all digits; otherwise the custom filter is parsed.
        if (filter == null || filter.isEmpty()) {
            //不使用条件树，从校验组织参数拿取
            String verifyOrg = this.getPageCache().get("verifyOrg");
            if (StringUtils.isNotEmpty(verifyOrg) && Pattern.matches("^[0-9]*$", verifyOrg)) {
                useOrgPk = Long.parseLong(verifyOrg);
            } else {
                String customfilter = this.getPageCache().get("customfilter");
                useOrgPk = getOrgFromCustomFilter(customfilter);
            }
        } else {
            // Only the first filter value is used, and a non-blank value that is not a number
            // makes Long.parseLong throw.
            Object useorg = filter.get(0);
            if (StringUtils.isNotBlank(useorg)) {
                useOrgPk = Long.parseLong(useorg.toString());
            }
        }
        return useOrgPk;
    }

    public Long getOrgFromCustomFilter(String customfilter) {
        Long useOrgPk = 0L;
        JSONArray jsonArray = JSONArray.parseArray(customfilter);
        // Looks for the first entry whose FieldName is useorg.id and whose Value array is not
        // empty. For example, [{"FieldName":"useorg.id","Value":["123"]}] gives 123.
        for (int i = 0; jsonArray != null && i < jsonArray.size(); i++) {
            JSONObject param = jsonArray.getJSONObject(i);
            if (param == null) {
                continue;
            }
            String fieldName = param.getString("FieldName");
            JSONArray values = param.getJSONArray("Value");
            if ("useorg.id".equals(fieldName)) {
                if (values != null && !values.isEmpty()) {
                    Object value = values.get(0);
                    if (value != null && Pattern.matches("^[0-9]+$", value.toString())) {
                        useOrgPk = Long.parseLong(value.toString());
                    }
                    // The loop stops at that first matching entry even when its value is not
                    // numeric, which leaves the result at 0.
                    break;
                }
            }
        }
        return useOrgPk;
    }

}
