// Stand-in for the host's entity operation: an operation on the records of an entity, such as save, submit or delete.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class DefaultEntityOperate extends FormOperate {
    public DefaultEntityOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
