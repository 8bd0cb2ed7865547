// Stand-in for the host's delete operation: the operation that the runner runs for the key delete.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

public class Delete extends DefaultEntityOperate {
    public Delete(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
