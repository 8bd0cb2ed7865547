/*
 * The people of a project's team: the members (enterprisehmresposys, bos_user) of the pmpd_projectteam
 * records of the project.
 */
package kd.pmc.fmm.personplan.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FmmProjectTeamUtils {

    /**
     * 项目团队成员（用户id）；项目没有团队时返回 null。
     */
    public static List<Long> getPersonByProject(long projectId) {
        // The alias flattens team, entry and subentry, so each member sub-row becomes one result
        // row, and every team record whose pmpdproject matches contributes rows.
        DynamicObjectCollection rows = QueryServiceHelper.query("pmpd_projectteam",
                "id,entryentity.subentryentity.enterprisehmresposys as person", new QFilter[]{new QFilter("pmpdproject", "=", projectId)});
        // Null comes back only when no team row matches; an empty list comes back when teams exist
        // but no member row carries a person.
        if (rows.isEmpty()) {
            return null;
        }
        List<Long> persons = new ArrayList<>();
        for (DynamicObject row : rows) {
            long person = row.getLong("person");
            // A 0 id means the member field is empty. The contains check drops duplicates and
            // keeps first-seen order, so rows 5, 0, 5, 7 give [5, 7].
            if (person != 0L && !persons.contains(person)) {
                persons.add(person);
            }
        }
        return persons;
    }
}
