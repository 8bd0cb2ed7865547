// Stand-in for the host's result of a draw or push: the target objects built, the source bills it locked and their attachments.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private final String sourceEntityNumber;
    private final String message;
    private final List<String> cachePageIds = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<Object> dataMutexSrcBillIds = new ArrayList<>();
    private final Map<Object, Map<String, List<AttachmentItemInfo>>> billAttachmentPanelInfos = new LinkedHashMap<>();

    public ConvertOperationResult(String sourceEntityNumber, String message) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.message = message;
    }

    public boolean isSuccess() {
        return message == null;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getCachePageIds() {
        return cachePageIds;
    }

    /** The stand-in's target objects, as the draw built them. */
    public List<DynamicObject> targets() {
        return targets;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider callback, MainEntityType type) {
        callback.fillReferenceData(targets.toArray(), type);
        return targets;
    }

    /** The stand-in caches no converted data, so there is nothing to release. */
    public void release(IRefrencedataProvider callback, BillEntityType type) {
    }

    /** The reports of the source bills that failed. */
    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public List<Object> getDataMutexSrcBillIds() {
        return dataMutexSrcBillIds;
    }

    public Map<Object, Map<String, List<AttachmentItemInfo>>> getBillAttachmentPanelInfos() {
        return billAttachmentPanelInfos;
    }
}
