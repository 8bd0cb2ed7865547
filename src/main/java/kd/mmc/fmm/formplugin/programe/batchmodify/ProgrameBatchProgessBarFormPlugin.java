/*
 * Runs a batch change over the ids passed in the bomidArr custom parameter and shows its progress
 * on this form. start, called after data binding, seeds the page cache and hands the ids, both
 * views and the request context to a ProgrameBatchChange task on a single-thread pool. The
 * progress bar then polls onProgress, which turns the cache keys opProgressStop, opProgressPro,
 * opexception, dealnum and steptitlename into bar text and a tip label. onProgress closes the form
 * one poll after completion is seen, and beforeClosed and confirmCallBack share the afterconfirm
 * key to ask before a running task is abandoned.
 */
package kd.mmc.fmm.formplugin.programe.batchmodify;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 *  批量变更进度条UI插件
 *
 */
public class ProgrameBatchProgessBarFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Static and sized 1, so the batch tasks started from every open instance of this form share
     * one worker and run one after another.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool(
            "ProgrameBatchProgessBarFormPlugin", 1);

    private static final Log logger = LogFactory.getLog(ProgrameBatchProgessBarFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.addProgressListener(this);
    }

    /**
     * Runs on every progress-bar poll and checks, in order, not started, exception, cancelled and
     * normal progress; only the last path sets the bar percentage.
     */
    public void onProgress(ProgressEvent e) {
        String startProgress = getPageCache().get("opProgressStop");
        // start writes "0" before the bar runs, so a blank value means start has not run, for
        // example because bomidArr was empty.
        if (StringUtils.isBlank(startProgress)) {
            e.setProgress(0);
            e.setText(ResManager.loadKDString("未开始", "BatchBomProgessBarFormPlugin_0", "mmc-pdm-formplugin", new Object[0]));
            return;
        }
        int progress = 0;
        String text = ResManager.loadKDString("进行中。", "BatchBomProgessBarFormPlugin_1", "mmc-pdm-formplugin", new Object[0]);
        String bfException = getPageCache().get("opexception");
        // start seeds opexception with "", so any non-empty value is an error message; setting
        // bfexceptionTag to "1" lets beforeClosed close the form without the confirm prompt.
        if (!StringUtils.isEmpty(bfException)) {
            setProgressTip(ResManager.loadKDString("变更过程出现异常，请联系系统管理员查看日志。", "BatchBomProgessBarFormPlugin_2", "mmc-pdm-formplugin", new Object[0]));
            e.setText(ResManager.loadKDString("出现异常：%s", "BatchBomProgessBarFormPlugin_3", "mmc-pdm-formplugin", new Object[]{bfException}));
            getPageCache().put("bfexceptionTag","1");
            logger.info("获取Bom出现异常：" + bfException);
            return;
        }
        String cacheProgress = getPageCache().get("opProgressPro");
        // Read as a whole percentage; this class only seeds it with "0", and a non-numeric value
        // would make parseInt throw.
        if (StringUtils.isNotBlank(cacheProgress))
            progress = Integer.parseInt(cacheProgress);
        boolean iscmpl = false;
        // The bar is held at 99 even when 100 or more is cached, while iscmpl switches the text to
        // the finished label.
        if (progress >= 100) {
            progress = 99;
            text = ResManager.loadKDString("完成", "BatchBomProgessBarFormPlugin_4", "mmc-pdm-formplugin", new Object[0]);
            // 这里表示完成
            iscmpl = true;
        }

        // confirmCallBack writes "1" when the user agrees to leave, so a cancelled run stops
        // moving the bar.
        if ("1".equals(startProgress)) {
            text = ResManager.loadKDString("已取消执行。", "BatchBomProgessBarFormPlugin_5", "mmc-pdm-formplugin", new Object[0]);
            e.setText(text);
            setProgressTip(ResManager.loadKDString("当前任务已终止。", "BatchBomProgessBarFormPlugin_6", "mmc-pdm-formplugin", new Object[0]));
            return;
        }

        String numStr = getPageCache().get("dealnum");
        String stepTitleName = getPageCache().get("steptitlename");
        int num = numStr == null ? 0 : Integer.parseInt(numStr);
        // Integer division gives the number of items handled: with 10 ids and 45 percent this is
        // 10*45/100 = 4; on completion progress is 99, and 99+1 gives 10*100/100 = 10.
        int indexNum = num * (iscmpl ? progress + 1 : progress) / 100;
        if(StringUtils.isEmpty(stepTitleName)){
            stepTitleName =  String.format(ResManager.loadKDString("处理进度：%1$s/%2$s。", "BatchBomProgessBarFormPlugin_7", "mmc-pdm-formplugin", new Object[0]), indexNum, num);
        }
        setProgressTip(stepTitleName);
        e.setProgress(progress);
        e.setText(text);

        // Completion is acted on one poll late: the poll that first sees 100 sets iscomplete
        // below, and the next poll closes the form, so the finished text is shown at least once;
        // hasclosed blocks a second close call.
        if("1".equals(getPageCache().get("iscomplete"))&&!"1".equals(getPageCache().get("hasclosed"))){
            complete();
        }
        if(iscmpl){
            getPageCache().put("iscomplete","1");
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        start();

    }

    //开始处理
    private void start() {
        IFormView parentView = this.getView().getParentView();
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();

        JSONArray bomidsarr = (JSONArray)params.get("bomidArr");

        if (bomidsarr == null || bomidsarr.size() == 0)
            return;

        Long[] programIds = new Long[bomidsarr.size()];
        for (int i = 0; i < bomidsarr.size(); i++) {
            programIds[i] = bomidsarr.getLong(i);
        }

        // Every key is reset before the bar starts polling, so onProgress reads values from this
        // run only.
        getView().getPageCache().put("dealnum", programIds.length + "");
        getView().getPageCache().put("opexception", "");
        getView().getPageCache().put("steptitlename","");
        getView().getPageCache().put("opProgressPro", "0");
        getView().getPageCache().put("opProgressStop", "0");
        getView().getPageCache().put("bfexceptionTag", "0");

        ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
        progressBar.setPercent(0, ResManager.loadKDString("开始变更。", "BatchBomProgessBarFormPlugin_8", "mmc-pdm-formplugin", new Object[0]));
        setProgressTip(String.format(ResManager.loadKDString("处理进度：%1$s/%2$s。", "BatchBomProgessBarFormPlugin_7", "mmc-pdm-formplugin", new Object[0]), "0", programIds.length + ""));
        progressBar.start();
        progressBar.run(true);

        List<ProgrameLogEntry> logEntryList = new ArrayList<>();

        ProgrameBatchChange batchBomChange = new ProgrameBatchChange(RequestContext.get(), this.getView(), parentView,
                programIds,params, logEntryList);

        threadPool.execute(batchBomChange);
    }

    private void setProgressTip(String tip) {
        Label lblTip = (Label) this.getControl("lblprogress");
        lblTip.setText(tip);
    }

    /**
     * Any answer other than No to the exit prompt counts as agreement: it marks the exit as
     * confirmed and sets opProgressStop to "1", which onProgress shows as cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("checkContinue".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (!MessageBoxResult.No.equals(result)) {
                getPageCache().put("afterconfirm", "1");
                getPageCache().put("opProgressStop", "1");
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        boolean finished = "1".equals(getPageCache().get("iscomplete"));
        // Closing is blocked with a Yes/No prompt only while the run is unfinished, not yet
        // confirmed and free of exceptions; once an exception has set bfexceptionTag to "1", the
        // form closes without asking.
        if (!finished && !"1".equals(getPageCache().get("afterconfirm"))&&"0".equals(getPageCache().get("bfexceptionTag"))) {
            ConfirmCallBackListener listener = new ConfirmCallBackListener("checkContinue", this);
            this.getView().showConfirm(ResManager.loadKDString("退出将终止当前任务，是否继续退出？", "BatchBomProgessBarFormPlugin_9", "mmc-pdm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo,
                    listener);
            e.setCancel(true);
            return;
        }
        // After a confirmed exit the exception message is not passed to the parent.
        if ("1".equals(getPageCache().get("afterconfirm"))) {
            return;
        }
        // On a finished or failed close, opexception, empty when no error occurred, is copied into
        // the parent view's page cache.
        getView().getParentView().getPageCache().put("opexception", getPageCache().get("opexception"));
    }

    /**
     * Both flags are set before closing, so beforeClosed treats the close as finished and
     * onProgress does not close the form again.
     */
    private void complete() {
        this.getPageCache().put("iscomplete", "1");
        this.getPageCache().put("hasclosed", "1");
        this.getView().close();
        logger.warn("complete  has closed");
    }

}
