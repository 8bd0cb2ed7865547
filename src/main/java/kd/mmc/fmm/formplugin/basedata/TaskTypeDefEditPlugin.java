/*
 * Controls the reportbystd field when reportmethod changes. With 1008 it is false and disabled,
 * with 1009 it is true and enabled, and with 1010 it is false, disabled and hidden. Other codes
 * leave the field untouched, and because this runs only on a change, the form's initial load is
 * not adjusted.
 */
package kd.mmc.fmm.formplugin.basedata;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TaskTypeDefEditPlugin extends AbstractFormPlugin {
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName=e.getProperty().getName();
		if("reportmethod".equals(propertyName)) {
			reportmethodChanged();
		}
		
	}
	
	private void reportmethodChanged() {
		String reportmethod=(String)this.getModel().getValue("reportmethod");
		if("1008".equals(reportmethod)) {
			this.getModel().setValue("reportbystd",false);
			this.getView().setEnable(false,new String[]{"reportbystd"});
			this.getView().setVisible(true,new String[]{"reportbystd"});
		}else if("1009".equals(reportmethod)) {
			this.getModel().setValue("reportbystd",true);
			this.getView().setEnable(true,new String[]{"reportbystd"});
			this.getView().setVisible(true,new String[]{"reportbystd"});
		}else if("1010".equals(reportmethod)){
			this.getModel().setValue("reportbystd",false);
			this.getView().setEnable(false,new String[]{"reportbystd"});
			this.getView().setVisible(false,new String[]{"reportbystd"});
		}
	}

}
