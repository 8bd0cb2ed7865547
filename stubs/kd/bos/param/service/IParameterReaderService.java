// Stand-in for the host's parameter reader service.
package kd.bos.param.service;

import kd.bos.entity.param.ParamPublishObject;

public interface IParameterReaderService {
    /** The published parameter object of an app, or null when the app publishes none. */
    ParamPublishObject getParameterObject(String cloudId, String appId);
}
