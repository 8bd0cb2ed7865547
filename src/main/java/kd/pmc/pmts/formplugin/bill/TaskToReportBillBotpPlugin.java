/*
 * Fills actual start and end times on report rows built from a task during bill conversion. For
 * each converted target bill, it walks the acthoursentry rows. Where a row has a non-zero
 * quantity, no start time and a unit, toMillis turns the quantity into a duration. The end time
 * becomes the current server time, and the start is set that duration earlier.
 */
package kd.pmc.pmts.formplugin.bill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 任务单->报工单 插件
 * 报工时计算实际开始时间和实际结束时间
 *
 */
public class TaskToReportBillBotpPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        for(ExtendedDataEntity entity : entitys){
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection acthoursentry = bill.getDynamicObjectCollection("acthoursentry");
            for(DynamicObject entryRow : acthoursentry){
                BigDecimal actqty = entryRow.getBigDecimal("actqty");
                DynamicObject actunit = entryRow.getDynamicObject("actunit");
                Date actestartdate = entryRow.getDate("actestartdate");
                // Rows that already have a start date keep their times. A zero quantity or a
                // missing unit also leaves the row unchanged.
                if(actqty.compareTo(BigDecimal.ZERO) != 0 && actestartdate == null){
                    if(actunit != null){
                       long millis = toMillis(actqty, actunit.getLong("id"));
                        // Unsupported units, and quantities that round to zero milliseconds,
                        // return 0 and are skipped without setting either date.
                        if(millis==0){
                            continue;
                        }
                        Date now = TimeServiceHelper.now();
 
                        entryRow.set("acteenddate", now);
                        entryRow.set("actestartdate", new Date(now.getTime() - millis));
 
                    }
                }
            }
        }
        
    }

    /**
     * 通过任务单报工量和时间单位换算成milliseconds
     * @param actqty 报工量
     * @param actunit 时间单位id
     * @return 毫秒数，不支持的单位返回0
     */
    private long toMillis(BigDecimal actqty, long actunit) {
        // Unit ids 8, 9 and 10 use 1000, 60000 and 3600000 ms per unit, and the product is rounded
        // half up to whole milliseconds. For example, 1.5 with unit 10 gives 5400000 ms, which
        // puts the start 90 minutes before now.
        BigDecimal millisPerUnit = null;
        if(actunit == 8){//秒
            millisPerUnit = BigDecimal.valueOf(1000);
        }else if(actunit == 9){//分钟
            millisPerUnit = BigDecimal.valueOf(1000 * 60);
        }else if(actunit == 10){//小时
            millisPerUnit = BigDecimal.valueOf(1000 * 60 * 60);
        }else{ //不支持的单位类型
            return 0;
        }
        return actqty.multiply(millisPerUnit).setScale(0, RoundingMode.HALF_UP).longValue();
    }

}
