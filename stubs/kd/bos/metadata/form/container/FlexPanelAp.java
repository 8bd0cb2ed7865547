// Stand-in for the host's flex panel layout container.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp<Object> {
    /** The stand-in draws nothing, so whether the panel folds does not matter. */
    public void setCollapsible(boolean collapsible) {
    }
}
