// Stand-in for the host's attachment conversion of a draw: attachments as maps (uid, name) for the page's temporary cache.
package kd.bos.entity.botp.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.botp.runtime.AttachmentItemInfo;

public class AttachmentPanelConvertHelper {
    public static Map<String, List<Map<String, Object>>> convertBillAttachmentInfosToBillAttachmentInfoMaps(
            Map<String, List<AttachmentItemInfo>> panels) {
        Map<String, List<Map<String, Object>>> maps = new LinkedHashMap<>();
        panels.forEach((panel, items) -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (AttachmentItemInfo item : items) {
                Map<String, Object> map = new HashMap<>();
                map.put("uid", item.getUid());
                map.put("name", item.getName());
                list.add(map);
            }
            maps.put(panel, list);
        });
        return maps;
    }

    /** The stand-in's cache keeps the maps as they are. */
    public static List<Map<String, Object>> convertAttachmentInfoMapForTempCache(List<Map<String, Object>> attachments) {
        return attachments;
    }

    /** Drops from the drawn attachments those the panel already shows (same uid). */
    public static void distinctTempAttachmentsForDraw(List<Map<String, Object>> shown, List<Map<String, Object>> drawn) {
        Set<Object> uids = new HashSet<>();
        shown.forEach(a -> uids.add(a.get("uid")));
        drawn.removeIf(a -> uids.contains(a.get("uid")));
    }

    /** Drops repeated attachments (same uid), keeping the first. */
    public static void distinctTempAttachmentsForDraw(List<Map<String, Object>> drawn) {
        Set<Object> uids = new HashSet<>();
        drawn.removeIf(a -> !uids.add(a.get("uid")));
    }
}
