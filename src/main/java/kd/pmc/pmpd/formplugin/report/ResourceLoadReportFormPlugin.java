/*
 * Builds a resource-load report that adds one column for each day of the chosen "duration" filter,
 * grouped by year and month, and colors each day cell by the value in a hidden integer column
 * beside it. The columns and their coloring rules are created when the report first queries or
 * sets style rules, and both steps work on the column list of the "reportlistap" control. Weekday
 * columns are keyed "k" plus the yyyyMMdd date, while Saturdays and Sundays are keyed "sat" or
 * "sun" plus their position in the range. cellDoubleClick turns these keys back into a date and
 * opens the modal "pmpd_loadquery" form for the clicked resource. The resource selection filter is
 * narrowed to the group that matches the "resourcetype" filter.
 */
package kd.pmc.pmpd.formplugin.report;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bd.mpdm.formplugin.license.BaseDataLicenseCheck;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 资源负载情况
 */
public class ResourceLoadReportFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, CellClickListener {
	/**
	 * Indexed by Calendar's zero-based month field, so index 0 is the first month; buildColumn
	 * uses it in the month group caption.
	 */
	private static final String[] MONTH = {ResManager.loadKDString("一月", "ResourceLoadReportFormPlugin_0", "mmc-fmm-formplugin", new Object[0]), ResManager.loadKDString("二月", "ResourceLoadReportFormPlugin_1", "mmc-fmm-formplugin", new Object[0]),
			ResManager.loadKDString("三月", "ResourceLoadReportFormPlugin_2", "mmc-fmm-formplugin", new Object[0]), ResManager.loadKDString("四月", "ResourceLoadReportFormPlugin_3", "mmc-fmm-formplugin", new Object[0]),
			ResManager.loadKDString("五月", "ResourceLoadReportFormPlugin_4", "mmc-fmm-formplugin", new Object[0]), ResManager.loadKDString("六月", "ResourceLoadReportFormPlugin_5", "mmc-fmm-formplugin", new Object[0]),
			ResManager.loadKDString("七月", "ResourceLoadReportFormPlugin_6", "mmc-fmm-formplugin", new Object[0]), ResManager.loadKDString("八月", "ResourceLoadReportFormPlugin_7", "mmc-fmm-formplugin", new Object[0]),
			ResManager.loadKDString("九月", "ResourceLoadReportFormPlugin_8", "mmc-fmm-formplugin", new Object[0]), ResManager.loadKDString("十月", "ResourceLoadReportFormPlugin_9", "mmc-fmm-formplugin", new Object[0]),
			ResManager.loadKDString("十一月", "ResourceLoadReportFormPlugin_10", "mmc-fmm-formplugin", new Object[0]), ResManager.loadKDString("十二月", "ResourceLoadReportFormPlugin_11", "mmc-fmm-formplugin", new Object[0])};

	/**
	 * Indexed by Calendar's DAY_OF_WEEK minus one, so Sunday (value 1) sits at index 0 and
	 * Saturday (value 7) at index 6.
	 */
	private static final String[] WEEK = {ResManager.loadKDString("周日", "ResourceLoadReportFormPlugin_12", "mmc-fmm-formplugin", new Object[0]), ResManager.loadKDString("周一", "ResourceLoadReportFormPlugin_13", "mmc-fmm-formplugin", new Object[0]),
			ResManager.loadKDString("周二", "ResourceLoadReportFormPlugin_14", "mmc-fmm-formplugin", new Object[0]), ResManager.loadKDString("周三", "ResourceLoadReportFormPlugin_15", "mmc-fmm-formplugin", new Object[0]),
			ResManager.loadKDString("周四", "ResourceLoadReportFormPlugin_16", "mmc-fmm-formplugin", new Object[0]), ResManager.loadKDString("周五", "ResourceLoadReportFormPlugin_17", "mmc-fmm-formplugin", new Object[0]),
			ResManager.loadKDString("周六", "ResourceLoadReportFormPlugin_18", "mmc-fmm-formplugin", new Object[0])};
	private static final Log logger = LogFactory.getLog(ResourceLoadReportFormPlugin.class);

	/**
	 * Adding this plugin as a cell-click listener on the report list is what routes double clicks
	 * on the day columns to cellDoubleClick.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ReportList reportList = this.getControl("reportlistap");
		reportList.addCellClickListener(this);
	}

	/**
	 * Runs before the form opens; without a "pmpd" license for this form id, the open is cancelled
	 * and the license result's message and replacement show parameter are used instead.
	 */
	public void preOpenForm(PreOpenFormEventArgs e) {
		ReportShowParameter showParameter = (ReportShowParameter) e.getFormShowParameter();
		LicenseCheckResult licenseResult = BaseDataLicenseCheck.checkLicense("pmpd", showParameter.getFormId());
		if (!licenseResult.getHasLicense()) {
			e.setCancelMessage(licenseResult.getMsg());
			e.setCancelFormShowParameter(licenseResult.getCancelFormShowParameter());
			e.setCancel(true);
		}

	}

	/**
	 * Both dates become local dates in the system zone, so time of day is ignored. The count
	 * excludes the end date: dates one week apart give 7, and buildColumn then makes columns from
	 * the start date through the day before the end date. A same-day range gives 1, as the query
	 * plug-in's data holds one day for it.
	 */
	private static int getDuration(Date startTime, Date endTime) {
		long numOfDays = ChronoUnit.DAYS.between(startTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(), endTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
		return numOfDays == 0 ? 1 : (int) numOfDays;
	}

	/**
	 * Appends one column group per calendar month of the duration, each holding pairs of a visible
	 * day column and a hidden integer column.
	 */
	private void buildColumn() {
		ReportList reportList = this.getControl("reportlistap");
		List<AbstractReportColumn> columns = reportList.getColumns();
		// buildColumn runs from both beforeQuery and setCellStyleRules, and this check stops it
		// from appending the date groups again once the list holds more than four columns.
		if (columns.size() > 4) {
			return;
		}

		// Freezes the columns already present so they stay in view while the appended day columns
		// scroll.
		Iterator iterator = columns.iterator();

		while (iterator.hasNext()) {
			AbstractReportColumn column = (AbstractReportColumn) iterator.next();
			((ReportColumn) column).setFreeze(true);
		}

		ReportQueryParam queryParam = this.getQueryParam();
		List<FilterItemInfo> duration = queryParam.getFilter().getFilterItems("duration");
		// With no duration filter there are no day columns to add.
		if (CollectionUtils.isEmpty(duration)) {
			return;
		}

		// The duration filter must hold two items, with the start first and the end second.
		Date startTime = duration.get(0).getDate();
		Date endTime = duration.get(1).getDate();
		int rangeDays = getDuration(startTime, endTime);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startTime);
		ReportColumnGroup reportColumnGroup = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		int sunIdx = 1;
		int satIdx = 1;

		// Calendar field 1 is YEAR, 2 is MONTH, 7 is DAY_OF_WEEK and 5 is DAY_OF_MONTH; each pass
		// moves the calendar on by one day.
		for (int i = 0; i < rangeDays; ++i) {
			int year = calendar.get(1);
			String month = MONTH[calendar.get(2)];
			String yearText = ResManager.loadKDString("年", "ResourceLoadReportFormPlugin_20", "mmc-fmm-formplugin", new Object[0]);
			String groupName = String.format("%1$s%2$s%3$s", year, yearText, month);
			// groupName is also the group's field key, so a change in the year-and-month text
			// starts a new group. A range that crosses a month end therefore yields two groups,
			// and each new group begins on the first day of its month.
			if (reportColumnGroup == null || !StringUtils.equals(groupName, reportColumnGroup.getFieldKey())) {
				reportColumnGroup = this.createGroupColumn(groupName);
				columns.add(reportColumnGroup);
			}

			// Keys use yyyyMMdd, so substring(6) keeps the two-digit day of the month for the
			// caption.
			String columnKey = sdf.format(calendar.getTime());
			String dayName = columnKey.substring(6);
			ReportColumn column = new ReportColumn();
			int week = calendar.get(7);
			// Weekend days get ordinal keys: the first Sunday in the range becomes sun1 and the
			// next sun2, and Saturdays likewise become sat1, sat2. cellDoubleClick converts these
			// back into dates with getNthWeekendDay.
			if (week == 1) {
				column.setFieldKey("sun" + sunIdx++);
			} else if (week == 7) {
				column.setFieldKey("sat" + satIdx++);
			} else {
				column.setFieldKey("k" + columnKey);
			}

			String day = WEEK[week - 1];
			String dayText = ResManager.loadKDString("日", "ResourceLoadReportFormPlugin_19", "mmc-fmm-formplugin", new Object[0]);
			// The caption shows the day number and day text, then a line break, then the weekday
			// name.
			String caption = String.format(" %1$s%2$s \r\n %3$s", dayName, dayText, day);
			column.setCaption(new LocaleString(caption));
			CellStyle style = new CellStyle();
			style.setTextAlign("center");
			column.setStyle(style);
			column.setFieldType("text");
			column.setWidth(new LocaleString("55px"));
			column.setHideSingleColumnRow(false);
			column.setNeedFormat(true);
			reportColumnGroup.getChildren().add(column);
			// The hidden companion is keyed "t" plus the date text even for weekend columns, and
			// setCellStyleRules tests its value. It must come straight after its visible column
			// because that method reads the children in pairs.
			ReportColumn typecolumn = new ReportColumn();
			typecolumn.setFieldKey("t" + columnKey);
			typecolumn.setFieldType("integer");
			typecolumn.setHide(true);
			reportColumnGroup.getChildren().add(typecolumn);
			calendar.add(5, 1);
		}

	}

	/**
	 * The field key and the caption are both the year-month text, which buildColumn relies on to
	 * detect a change of month.
	 */
	private ReportColumnGroup createGroupColumn(String groupName) {
		ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
		reportColumnGroup.setFieldKey(groupName);
		reportColumnGroup.setCaption(new LocaleString(groupName));
		reportColumnGroup.setHideSingleColumnRow(false);
		return reportColumnGroup;
	}

	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
	}

	/**
	 * buildColumn runs first so the day groups exist when the rules are generated; three
	 * background rules are then added for each visible day column.
	 */
	public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
		super.setCellStyleRules(cellStyleRules);
		this.buildColumn();
		ReportList reportList = this.getControl("reportlistap");
		List<AbstractReportColumn> columns = reportList.getColumns();
		Iterator iterator = columns.iterator();

		while (true) {
			while (true) {
				AbstractReportColumn column;
				do {
					// The inner do-while skips columns that are not groups, and the method returns
					// once the iterator is exhausted.
					if (!iterator.hasNext()) {
						return;
					}

					column = (AbstractReportColumn) iterator.next();
				} while (!(column instanceof ReportColumnGroup));

				List<AbstractReportColumn> childrenColumn = ((ReportColumnGroup) column).getChildren();

				// children come in pairs: the visible day column followed by its hidden load-type column
				for (int i = 0; i < childrenColumn.size(); ++i) {
					ReportColumn col = (ReportColumn) childrenColumn.get(i);
					// ++i steps past the hidden partner, so each pass handles one visible column
					// and its "t" column.
					ReportColumn typeCol = (ReportColumn) childrenColumn.get(++i);
					String field = col.getFieldKey();
					String typeField = typeCol.getFieldKey();
					CellStyleRule ctype = new CellStyleRule();
					ctype.setFieldKey(field);
					ctype.setBackgroundColor("#FFEF8A");
					// The three conditions split all integers without overlap: 100 to 120
					// inclusive gets the first color, below 100 the second and above 120 the
					// third. For example, 120 matches only the first rule and 121 only the third.
					ctype.setCondition(String.format("%1$s>=100 and %1$s<=120", typeField));
					cellStyleRules.add(ctype);
					CellStyleRule dtype = new CellStyleRule();
					dtype.setFieldKey(field);
					dtype.setBackgroundColor("#A1E6B5");
					dtype.setCondition(String.format("%1$s<100", typeField));
					cellStyleRules.add(dtype);
					CellStyleRule etype = new CellStyleRule();
					etype.setFieldKey(field);
					etype.setBackgroundColor("#FFADB6");
					etype.setCondition(String.format("%1$s>120", typeField));
					cellStyleRules.add(etype);
				}
			}
		}
	}

	public void pageRelease(EventObject e) {
		super.pageRelease(e);
	}

	/**
	 * Only the "resource.id" filter field gets extra filtering; every other field keeps the base
	 * behavior.
	 */
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		switch (fieldName) {
			case "resource.id":
				this.resourceIdBeforeF7Sel(args);
				break;
			default:
				break;
		}
	}

	/**
	 * Limits the resource selection list to the group that getGroupId returns for the chosen
	 * "resourcetype"; with no type chosen, the list is left unfiltered.
	 */
	private void resourceIdBeforeF7Sel(BeforeFilterF7SelectEvent args) {
		ReportQueryParam queryParam = this.getQueryParam();
		FilterInfo filterInfo = queryParam.getFilter();
		String resourcetype = filterInfo.getString("resourcetype");
		if (Objects.isNull(resourcetype)) {
			return;
		}

		Long groupId = this.getGroupId(resourcetype);
		args.addCustomQFilter(new QFilter("group", "=", groupId));
	}

	/**
	 * Maps "A", "B" and "C" to fixed group ids; any other value returns 0, which the caller still
	 * applies as the group filter.
	 */
	private Long getGroupId(String resourcetype) {
		Long res = 0L;
		switch (resourcetype) {
			case "A":
				res = 2216810681590708224L;
				break;
			case "B":
				res = 2216145859190504448L;
				break;
			case "C":
				res = 2218335321538482176L;
				break;
			default:
				break;
		}

		return res;
	}

	/**
	 * Whichever of this method and setCellStyleRules runs first appends the day groups, and the
	 * size check in buildColumn stops the second call from adding them again.
	 */
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		this.buildColumn();
	}

	protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
		super.filterContainerInit(contInitEvent, queryParam);
	}

	public boolean verifyQuery(ReportQueryParam queryParam) {
		return super.verifyQuery(queryParam);
	}

	public void beforeF7Select(BeforeF7SelectEvent beforeF7) {
	}

	public void cellClick(CellClickEvent cellClickEvent) {
	}

	public void cellDoubleClick(CellClickEvent cellClickEvent) {
		String key = cellClickEvent.getFieldKey();
		ReportView view = (ReportView) this.getView();
		DynamicObject rowData = view.getReportList().getReportModel().getRowData(cellClickEvent.getRow());
		// Only day columns respond: blank keys and keys not starting with k, sat or sun return
		// without opening anything.
		if (!StringUtils.isNotBlank(key) || !key.startsWith("k") && !key.startsWith("sat") && !key.startsWith("sun")) {
			return;
		}

		ReportQueryParam queryParam = this.getQueryParam();
		FilterInfo filter = queryParam.getFilter();
		String type = filter.getString("type");
		FilterItemInfo durations = filter.getFilterItem("duration");
		Date beginDate = durations.getDate();
		Date startTime = null;
		// Weekday keys carry the date after the "k"; if parsing fails, the error is logged and no
		// dialog opens.
		if (key.startsWith("k")) {
			String dateInfo = key.substring(1);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

			try {
				startTime = sdf.parse(dateInfo);
			} catch (Exception e) {
				logger.info("日期转换出错");
				return;
			}
		} else if (key.startsWith("sat")) {
			// Weekend ordinals are counted from the duration's start date, matching the order in
			// which buildColumn numbered them; "sat" and "sun" are both three characters long, so
			// substring(3) yields the ordinal.
			startTime = getNthWeekendDay(beginDate, Integer.parseInt(key.substring(3)), DayOfWeek.SATURDAY);
		} else if (key.startsWith("sun")) {
			startTime = getNthWeekendDay(beginDate, Integer.parseInt(key.substring(3)), DayOfWeek.SUNDAY);
		}

		DynamicObject resourceNumber = rowData.getDynamicObject("resourcenumber");
		Object group = resourceNumber.getDynamicObject("group").getPkValue();
		String resourceType = " ";
		Object resourceId = null;
		// Reverses getGroupId: the row's resource group picks the type letter and the reference
		// (person, equipment or personresource) that supplies the id. A group that matches none
		// leaves the type as a single space and the id null.
		if (Objects.equals(group, 2216810681590708224L)) {
			resourceType = "A";
			resourceId = resourceNumber.getDynamicObject("person").getPkValue();
		} else if (Objects.equals(group, 2216145859190504448L)) {
			resourceType = "B";
			resourceId = resourceNumber.getDynamicObject("equipment").getPkValue();
		} else if (Objects.equals(group, 2218335321538482176L)) {
			resourceType = "C";
			resourceId = resourceNumber.getDynamicObject("personresource").getPkValue();
		}

		// The modal form receives the resource type, the resource id, the "type" filter value and
		// the clicked date under the custom parameter "param".
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("resourceType", resourceType);
		jsonObject.put("resourceId", resourceId);
		jsonObject.put("type", type);
		jsonObject.put("date", startTime);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setFormId("pmpd_loadquery");
		formShowParameter.setCustomParam("param", jsonObject);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Returns the n-th occurrence of the given weekday, counting the start date itself if it falls on that weekday.
	 */
	private static Date getNthWeekendDay(Date startDate, int n, DayOfWeek targetDay) {
		// Works on the local date in the system zone. From a Wednesday, n = 2 for Saturday gives
		// the next Saturday, three days on, plus one week, which is ten days after the start; from
		// a Saturday, n = 3 gives the date two weeks later.
		LocalDate localStartDate = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		if (n == 1 && localStartDate.getDayOfWeek() == targetDay) {
			// When the start date is already the first match, the original Date is returned with
			// its time of day; every other result is midnight in the system zone.
			return startDate;
		} else {
			LocalDate resultDate;
			if (localStartDate.getDayOfWeek() == targetDay) {
				resultDate = localStartDate.plusWeeks((long) (n - 1));
			} else {
				LocalDate nextTarget = localStartDate.with(TemporalAdjusters.next(targetDay));
				resultDate = nextTarget.plusWeeks((long) (n - 1));
			}

			return Date.from(resultDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
		}
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	/**
	 * Returns today and the same day one month later as yyyy-MM-dd text; Calendar clamps the day,
	 * so adding a month to the 31st, when a 30-day month follows, gives the 30th.
	 */
	public Tuple<String, String> getIntDate() {
		SimpleDateFormat sft = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		String startTime = sft.format(calendar.getTime());
		calendar.add(2, 1);
		String endTime = sft.format(calendar.getTime());
		return new Tuple(startTime, endTime);
	}
}
