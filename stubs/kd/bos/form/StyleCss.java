// Stand-in for the host's inline style of a shown form; the stand-in draws nothing.
package kd.bos.form;

public class StyleCss {
    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
