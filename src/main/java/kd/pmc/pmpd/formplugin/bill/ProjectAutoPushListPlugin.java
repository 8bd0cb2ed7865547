/*
 * Runs after an audit on the project list and reads the operation result message as JSON. If it
 * holds a non-blank autopush_result, a tip names that automatic WBS push failure. A blank message
 * or a blank result shows nothing.
 */
package kd.pmc.pmpd.formplugin.bill;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 审核后提示自动下推WBS失败的结果
 **/
public class ProjectAutoPushListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(ProjectAutoPushListPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("audit".equals(operateKey)){
            String message = afterDoOperationEventArgs.getOperationResult().getMessage();
            if (StringUtils.isNotBlank(message)){
                try {
                    // A message that is not a JSON object, or an autopush_result that is not a
                    // string, throws here. The error is only logged with the raw message, so the
                    // audit outcome itself is left as it is.
                    JSONObject params = JSONObject.parseObject(message);
                    String autoPushResult = (String)params.get("autopush_result");
                    if (StringUtils.isNotBlank(autoPushResult)){
                        getView().showTipNotification(String
                                .format(ResManager.loadKDString("自动下推WBS失败“%s”。", "BusinessProjectFormPlugin_3",
                                        "mmc-fmm-formplugin", new Object[0]),autoPushResult));
                    }
                }catch (Exception e){
                    logger.error(message,e);
                }
            }
        }
    }

}
