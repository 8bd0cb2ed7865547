/*
 * Drives a bill form whose entryentity grid holds task rows in pairs: an even row followed by the
 * odd row after it. It sets the applicant on new bills and locks fields on each complete pair. It
 * deletes selected rows pair by pair instead of singly. It keeps each row's start time, finish
 * time and plainingtime period consistent, recomputing one value from the other two. The time
 * helpers write inside beginInit/endInit and then refresh the changed row.
 */
package kd.pmc.pmts.formplugin.bill;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmbd.common.util.TimeUtils;

public class ToUpdateBaseInfoPlugin extends AbstractBillPlugIn {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 默认申请人为当前登录人
		final long currUserId = RequestContext.get().getCurrUserId();
		// The current user's number links to a pmbd_enterprise_hm_res_po record. If either lookup
		// finds nothing, applicantsys stays empty.
		final QFilter filter = new QFilter("id", "=", currUserId);
		final DynamicObject bosUser = QueryServiceHelper.queryOne("bos_user", "id,name,number",
				new QFilter[] { filter });
		if (bosUser != null) {
			final QFilter filter2 = new QFilter("number", "=", bosUser.get("number"));
			final DynamicObject hmResPo = BusinessDataServiceHelper
					.loadSingle("pmbd_enterprise_hm_res_po", "id,number,name", new QFilter[] { filter2 });
			if (hmResPo != null) {
				this.getModel().setValue("applicantsys", hmResPo);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		int rowCount = this.getModel().getEntryRowCount("entryentity");
		// A single row is not a full pair, so locking starts from two rows.
		if (rowCount > 1) {
			setEnable();
		}

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "advcontoolbarap" });
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		int rowCount = this.getModel().getEntryRowCount("entryentity");
		if ("tb_del".equals(itemKey)) {// 当选中到工序任务信息时，要同同时删除对应的额外资源配置
			EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			int evenRow = -1;
			int oddRow = -1;
			int index = -1;

			// Selections are walked from the highest index down, so a deletion never shifts an
			// index still waiting to be handled. Each index is widened to its even/odd pair. For
			// example, with [2,3] selected and 4 rows, index 3 gives the pair 2,3. Row 3 and then
			// row 2 are deleted, and the earlier selection 2 is skipped.
			for (int i = selectRows.length - 1; i >= 0; i--) {
				index = selectRows[i];
				evenRow = -1;
				oddRow = -1;
				if (index % 2 == 1) {
					evenRow = index - 1;
					oddRow = index;
				} else {
					evenRow = index;
					oddRow = index + 1;
				}

				if (evenRow <= rowCount - 1 && oddRow <= rowCount - 1) {
					// The higher row is deleted first so that evenRow still points at its row.
					this.getModel().deleteEntryRow("entryentity", oddRow);
					this.getModel().deleteEntryRow("entryentity", evenRow);
					if (i > 0 && selectRows[i - 1] == evenRow) {
						i--;
					}
				} else {
					this.getModel().deleteEntryRow("entryentity", index);
				}

			}

			// The rows are already removed, so the toolbar's own delete is cancelled.
			evt.setCancel(true);
		} else if ("tb_new".equals(itemKey)) {// 控制新增
			String val = (String) getModel().getValue("tasknumber", rowCount - 1);
			// Adding is refused while the last row's tasknumber is blank.
			if (rowCount != 0 && val == null || "".equals(val)) {
				evt.setCancel(true);
			}
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String name = e.getProperty().getName();
		// Only the first change is used, and its row index picks the row to recalculate.
		ChangeData changeSet = e.getChangeSet()[0];
		int rowInex = changeSet.getRowIndex();
		Object newVal = changeSet.getNewValue();
		if ("pronumber".equals(name)) {// 更改所属项目，对应的任务信息清空
			Object oldVal = changeSet.getOldValue();

			if (oldVal != null) {
				int rowCount = this.getModel().getEntryRowCount("entryentity");
				if (rowCount > 1) {
					// Entries are cleared only when a project was already set and the grid has
					// more than one row.
					this.getModel().deleteEntryData("entryentity");
				}

			}
		} else if (StringUtils.equals("starttime", name)) {
			// 计算计划完工时间
			calTimeByPlanTime(rowInex);

			setEnable();

			if (newVal != null) {
				DateTimeEdit endDateEdit = (DateTimeEdit) getControl("finnishtime");
				// Stops the finish picker from going before the new start. The finnishtime branch
				// sets the matching maximum on the start picker.
				endDateEdit.setMinDate((Date) newVal);
			}
		} else if (StringUtils.equals("finnishtime", name)) {
			// 计算计划周期
			calPlanTime(rowInex);

			setEnable();

			if (newVal != null) {
				DateTimeEdit endDateEdit = (DateTimeEdit) getControl("starttime");
				endDateEdit.setMaxDate((Date) newVal);
			}
		} else if (StringUtils.equals("plainingtime", name)) {
			calTimeByPlanTime(rowInex);
			setEnable();
		}

	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// 复制单据后，要把工序任务信息里面的内容给删了
		this.getModel().deleteEntryData("entryentity");
	}

	/**
	 * 
	 * 描述:根据计划周期和计划开始时间计算计划完工时间
	 */
	protected void calTimeByPlanTime(int rowInex) {
		Date planStartDate = (Date) this.getModel().getValue("starttime", rowInex);
		BigDecimal planTime = (BigDecimal) this.getModel().getValue("plainingtime", rowInex);

		// Init mode keeps this write from firing propertyChanged again, which would re-enter the
		// time handlers.
		getModel().beginInit();
		this.getModel().setValue("finnishtime", calPlanEndTime(planStartDate, planTime), rowInex);
		getModel().endInit();

		getView().updateView("entryentity", rowInex);
	}

	/**
	 * 
	 * 描述:根据计划开始时间和计划完工时间计算计划周期
	 */
	protected void calPlanTime(int rowInex) {
		Date planStartDate = (Date) this.getModel().getValue("starttime", rowInex);
		Date planEndDate = (Date) this.getModel().getValue("finnishtime", rowInex);
		getModel().beginInit();

		if (planStartDate != null && planEndDate != null) {
			long temp = planEndDate.getTime() - planStartDate.getTime();
			// Integer division by 86,400,000 ms drops partial days. A start at 09:00 on day 1 and
			// an end at 21:00 on day 3 is 2.5 days, so 2 is stored.
			temp = temp / (1000 * 60 * 60 * 24);
			BigDecimal planTime = BigDecimal.valueOf(temp);
			this.getModel().setValue("plainingtime", planTime, rowInex);

		}

		getModel().endInit();

		getView().updateView("entryentity", rowInex);

	}

	/**
	 * 
	 * 描述:根据计划开始时间和计划周期计算计划完工时间
	 */
	protected Date calPlanEndTime(Date planStartDate, BigDecimal planTime) {
		Date planEndTime = null;
		if (planStartDate != null && planTime != null) {
			long planStartDateTime = planStartDate.getTime();
			// Days become milliseconds and longValue truncates the result, so 1.5 days adds
			// 129,600,000 ms. If either input is null the method returns null.
			planEndTime = new Date(planStartDateTime + planTime.multiply(new BigDecimal(1000 * 60 * 60 * 24)).longValue());
		}

		return planEndTime;
	}

	/**
	 * 两个时间相差多少天
	 */
	private int daysBetween(Date startdate, Date finshdate) {

		// Returns 0 if either date is null. Otherwise it copies each Date's year, month and day
		// into a Calendar and lets TimeUtils.daysBetween count the days.
		int between = 0;
		if (null != startdate && null != finshdate) {
			Calendar expstartdateCdr = Calendar.getInstance();
			Calendar expfinshdateCdr = Calendar.getInstance();

			expstartdateCdr.set(Calendar.YEAR, startdate.getYear());
			expstartdateCdr.set(Calendar.MONTH, startdate.getMonth());
			expstartdateCdr.set(Calendar.DATE, startdate.getDate());

			expfinshdateCdr.set(Calendar.YEAR, finshdate.getYear());
			expfinshdateCdr.set(Calendar.MONTH, finshdate.getMonth());
			expfinshdateCdr.set(Calendar.DATE, finshdate.getDate());

			between = TimeUtils.daysBetween(expstartdateCdr, expfinshdateCdr);
		} else {
			return between;
		}

		return between;
	}

	/**
	 * 
	 * 描述:把行上面的控件设置为锁定
	 */
	private void setEnable() {
		int rowCount = this.getModel().getEntryRowCount("entryentity");

		// Steps two rows at a time and treats the even row and the next row as one pair, each with
		// its own field list. A trailing row without a partner stays editable.
		for (int i = 0; i < rowCount; i += 2) {
			if (i + 1 < rowCount) {
				this.getView().setEnable(Boolean.valueOf(false), i, new String[] { "taskname", "scheduletype",
						"plainingtime", "planingarea", "timeunit", "starttime", "finnishtime", "changesource",
						"changereason", "remarks" });
				this.getView().setEnable(Boolean.valueOf(false), i + 1,
						new String[] { "tasknumber", "scheduletype", "timeunit" });
			}
		}
	}

}
