// Stand-in for the host's parameter reader: an app's parameter form from bos_parampublish rows (appid, formid) in the store.
package kd.bos.param.impl;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.orm.query.QFilter;
import kd.bos.param.service.IParameterReaderService;
import standin.Store;

public class ParameterReaderServiceImpl implements IParameterReaderService {
    @Override
    public ParamPublishObject getParameterObject(String cloudId, String appId) {
        for (DynamicObject row : Store.current().select("bos_parampublish", Arrays.asList(new QFilter("appid", "=", appId)))) {
            return new ParamPublishObject(row.getString("formid"));
        }
        return null;
    }
}
