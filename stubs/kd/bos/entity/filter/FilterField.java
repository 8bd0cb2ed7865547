// Stand-in for the host's filter field of a filter column: the compare types it offers.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterField {
    private final List<CompareType> compareTypes = new ArrayList<>();

    public List<CompareType> getCompareTypes() {
        return compareTypes;
    }
}
