// Stand-in for the host's tab container: the tab-select and item click listeners that plug-ins register.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectListener;
import standin.FormView;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** Brings one of the tab's pages forward: the user sees it. */
    public void activeTab(String pageKey) {
        currentTab = pageKey;
        ((FormView) view).say("tab " + getKey() + " shows " + pageKey);
    }

    /** The page the tab shows; null until one is brought forward. */
    public String getCurrentTab() {
        return currentTab;
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return listeners;
    }

    /** The item click listeners of the toolbar items the tab holds. */
    private final List<ItemClickListener> itemListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemListeners;
    }
}
