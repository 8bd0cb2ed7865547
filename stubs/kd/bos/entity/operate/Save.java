// Stand-in for the host's save operation: the operation that the runner runs for the key save.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

public class Save extends DefaultEntityOperate {
    public Save(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
