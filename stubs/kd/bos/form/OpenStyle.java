// Stand-in for the host's open style of a shown form.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    /** The stand-in draws no styles. */
    public void setInlineStyleCss(StyleCss style) {
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    /** The container a form shown InContainer is put into. */
    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
