// Stand-in for the host's base of form operations.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    public abstract String getOperateKey();
}
