/*
 * Hooks resource filter decoration by passing the incoming QFilter list to the base class's
 * decorator. This class adds no filters of its own.
 */
package kd.pmc.pmts.formplugin.gantt;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractResourceFilterDecorator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;

public class TaskPreResourceFilterDecorator  extends AbstractResourceFilterDecorator {

	@Override
	public void decorator(List<QFilter> qFilters) {
		super.decorator(qFilters);
		
		UserServiceHelper.getCurrentUserId();
		this.getContext();
		
	}

}
