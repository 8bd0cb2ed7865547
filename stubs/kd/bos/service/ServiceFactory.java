// Stand-in for the host's service factory: the stand-in's implementations of the host services the code asks for.
package kd.bos.service;

import kd.bos.permission.api.PermissionService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ServiceFactory {
    public static Object getService(Class<?> type) {
        if (type == PermissionService.class) {
            return (PermissionService) PermissionServiceHelper::getDataRule;
        }
        throw new UnsupportedOperationException("service " + type.getName());
    }
}
