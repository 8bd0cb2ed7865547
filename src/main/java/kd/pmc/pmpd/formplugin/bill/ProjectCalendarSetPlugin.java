/*
 * Restricts the calendar picker on field "pjcale" to calendars found for the form's creating
 * organization, climbing up the organization hierarchy one level at a time until some are found.
 * registerListener attaches this plugin to that field, beforeF7Select passes only that field's
 * event to calendarFilter, and calendarFilter reads "createorg" from the model and sets an id "in"
 * filter on the picker's list parameter. The lookup runs each time the picker is opened, so it
 * always uses the current creating organization.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 *  日历选择控制
 */
public class ProjectCalendarSetPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The cast assumes "pjcale" is a base-data field; this registration is what makes
        // beforeF7Select fire for it.
        BasedataEdit fieldEdit = (BasedataEdit)this.getView().getControl("pjcale");
        fieldEdit.addBeforeF7SelectListener(this);
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // The listener method receives events for any field it is registered on, so the key is
        // checked before filtering.
        if("pjcale".equals(fieldKey)){
            calendarFilter(beforeF7SelectEvent);
        }
    }

    /**
     * 查询项目日历，根据创建组织及其上级组织过滤可选日历
     */
    private void calendarFilter(BeforeF7SelectEvent beforeF7SelectEvent){
        DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
        // Throwing here stops the picker from opening and shows the message, because the calendar
        // search needs an organization.
        if(createorg==null){
            throw  new KDBizException(ResManager.loadKDString("创建组织为空。", "ProjectCalendarSetPlugin_0", "mmc-fmm-formplugin"));
        }
        Long id = (Long) createorg.get("id");
        //当前组织直接日历
        Set<Long> calendarIdSet = CalendarHelper.getCalendarIdSet(id, "A", "C");

        //查询上级
        List<Long> orgIds = new ArrayList<>();

        //当组织直接没有找到日历，则查询其上级
        while (calendarIdSet.size() == 0 && id!=null) {
            orgIds.add(id);
            Map<Long, Long> directSuperiorOrg = OrgUnitServiceHelper.getDirectSuperiorOrg("15", orgIds);
            // With no superior left, the search stops and the filter is built from whatever the
            // set holds, which may be nothing.
            if (directSuperiorOrg == null || directSuperiorOrg.size() == 0) {
                break;
            }
            for (Map.Entry<Long, Long> directEntry : directSuperiorOrg.entrySet()) {
                // Each superior found becomes the id for the next pass, so the climb continues
                // from there; a null superior ends the loop.
                id = directEntry.getValue();
                if (id != null) {
                    calendarIdSet.addAll(CalendarHelper.getCalendarIdSet(id, "A", "C"));
                }
            }
            // Only the org being climbed from is queried, so the list is emptied before the next
            // pass.
            orgIds.clear();
        }
        QFilter qFilter = new QFilter("id", "in", calendarIdSet);
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }
}
