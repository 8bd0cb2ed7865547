// Stand-in for the host's submit operation: the operation that the runner runs for the key submit.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

public class Submit extends DefaultEntityOperate {
    public Submit(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
