/*
 * Checks the current user's modify permission on an entity in the pmts app, and shows a tip naming
 * the entity when it is missing.
 */
package kd.pmc.pmts.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 打开界面工具类
 */
public class ShowFormUtils {

    /**
     * 修改权限项
     */
    private static final String PERMITEM_MODIFY = "4715e1f1000000ac";

    /**
     * 当前用户在创建组织（未缓存时取传入的组织）有无实体的修改权限；无权限时提示并返回 false
     */
    public static boolean isPermission(String entityId, long userId, long orgId, String createOrg, IFormView view) {
        // A non-blank createOrg must be numeric or Long.parseLong throws; a blank one falls back
        // to orgId.
        long permOrgId = StringUtils.isNotBlank(createOrg) ? Long.parseLong(createOrg) : orgId;
        // Only a result of 1 counts as granted.
        if (PermissionServiceHelper.checkPermission(userId, permOrgId, "pmts", entityId, PERMITEM_MODIFY) == 1) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("无“%s”的“修改”权限，请联系管理员。", "ShowFormUtils_0", "mmc-fmm-common",
                MetadataServiceHelper.getDataEntityType(entityId).getDisplayName().toString()));
        return false;
    }
}
