/*
 * List plugin that runs before the formula list opens: when the custom parameter isprogramebatch
 * is "true", it removes every list filter whose property name contains status, so batch callers
 * see formulas in every state.
 */
package kd.mmc.fmm.formplugin.programe;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ProgrameListPlugin extends AbstractListPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter formShowParameter = e.getFormShowParameter();
		if (formShowParameter == null) {
			return;
		}
		ListShowParameter lsp = (ListShowParameter) formShowParameter;
		List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
		Map<String, Object> customParams = lsp.getCustomParams();
		// The parameter is compared as text, so both Boolean true and the string "true" match.
		if (customParams != null && customParams.containsKey("isprogramebatch")
				&& customParams.get("isprogramebatch") != null && "true".equals(customParams.get("isprogramebatch").toString())) {
			//删除状态过滤项
			qFilters.removeIf(next -> next.getProperty().contains("status"));
		}
	}
	
}
