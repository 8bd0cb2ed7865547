// Stand-in for the host's layout element of a form: its id, key, caption and the id of its parent container.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private boolean fireUpdEvt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    /** The stand-in's layout hides no element. */
    public boolean isHidden() {
        return false;
    }

    /** The stand-in lays out nothing, so the position does not matter. */
    public void setIndex(int index) {
    }
}
