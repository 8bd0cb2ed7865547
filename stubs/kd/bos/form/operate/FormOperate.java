// Stand-in for the host's form operation, the source of the operation events.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    private final String operateKey;
    private OperateOption option;

    public FormOperate(String operateKey) {
        this(operateKey, OperateOption.create());
    }

    public FormOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    @Override
    public String getOperateKey() {
        return operateKey;
    }

    /** The metadata has no captions: an operation is named by its key. */
    public LocaleString getOperateName() {
        return new LocaleString(operateKey);
    }

    private IFormView view;

    /** The form the operation runs on. */
    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
