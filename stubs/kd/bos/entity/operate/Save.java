// Stand-in for the host's save operation: the operation that the runner runs for the key save.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
