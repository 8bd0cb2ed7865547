/*
 * Purchase-quota list plugin that gives the pmquotacategory filter a fixed default id. When that
 * column's options are filtered, it limits them to categories whose quotasrcentity is
 * fmm_purquota.
 */
package kd.mmc.fmm.formplugin.basedata;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang.StringUtils;

public class PurQuotaListFiliterPlugin extends AbstractListPlugin {
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		FilterColumn filterColumn = args.getFilterColumn("pmquotacategory.id");
		filterColumn.setDefaultValue("2096512425539935232"); 
		super.filterContainerInit(args);
	}
	
	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		super.filterColumnSetFilter(args);
		if(StringUtils.equals("pmquotacategory.id", args.getFieldName())){
			 args.addCustomQFilter(new QFilter("quotasrcentity", "=", "fmm_purquota"));
		}
	}
}
