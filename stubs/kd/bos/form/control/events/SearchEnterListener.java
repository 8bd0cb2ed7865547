// Stand-in for the host's listener of a search box: the suggestions for the typed text, and the search on enter.
package kd.bos.form.control.events;

import java.util.List;

public interface SearchEnterListener {
    default List<String> getSearchList(SearchEnterEvent event) {
        return null;
    }

    void search(SearchEnterEvent event);
}
