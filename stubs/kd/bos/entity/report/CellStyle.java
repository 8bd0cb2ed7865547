// Stand-in for the host's style of report cells.
package kd.bos.entity.report;

public class CellStyle {
    private String textAlign;

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
