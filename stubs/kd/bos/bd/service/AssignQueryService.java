// Stand-in for the host's assignment query of new-model base data: the bd_assigndata rows (entity, dataid, useorg) in the store.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class AssignQueryService {
    private final String entity;

    public AssignQueryService(String entity) {
        this.entity = entity;
    }

    /** The orgs each record is assigned to. */
    public Map<Long, List<Long>> assignQueryByData(List<Long> dataIds, Long createOrgId, String ctrlStrategy) {
        Map<Long, List<Long>> orgs = new HashMap<>();
        List<QFilter> filters = Arrays.asList(new QFilter("entity", "=", entity), new QFilter("dataid", "in", dataIds));
        for (DynamicObject row : Store.current().select("bd_assigndata", filters)) {
            orgs.computeIfAbsent(row.getLong("dataid"), k -> new ArrayList<>()).add(row.getLong("useorg"));
        }
        return orgs;
    }
}
