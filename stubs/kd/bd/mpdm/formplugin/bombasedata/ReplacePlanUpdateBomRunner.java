// Replacement of another module's batch replace runner: carries out a logged batch run on the BOMs (or recipes) in the store.
package kd.bd.mpdm.formplugin.bombasedata;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReplacePlanUpdateBomRunner implements Runnable {
    /** Substitution fields of an entry row, cleared when its group is deleted. */
    private static final String[] REPLACE_FIELDS = { "entryreplaceplan", "entryisreplaceplanmm", "reppriority", "entryreplacegroup",
            "entryreplacestra", "entryreplacemethod", "entryrepbynum", "entrygrouprepclass", "entrykittingrepclass", "entryreplaceratio",
            "entrybyratio" };

    private final Long logId;

    public ReplacePlanUpdateBomRunner(RequestContext context, Long logId) {
        this.logId = logId;
    }

    /**
     * For each BOM and group of the log: delete (and reset) removes the group's substitute rows and clears its main rows;
     * add (and reset) writes the plan onto the main rows and appends one row per substitute of the plan. Each log row
     * gets its result; the log ends with status B.
     */
    @Override
    public void run() {
        DynamicObject log = BusinessDataServiceHelper.loadSingleFromCache(logId, "mpdm_replaceplan_log");
        String opKey = log.getString("opkey");
        boolean isBom = "A".equals(log.getString("srctype"));
        String entity = isBom ? "pdm_mftbom" : "fmm_programe";
        String entryKey = isBom ? "entry" : "groupentity";
        Map<Long, Map<String, List<DynamicObject>>> byBom = new LinkedHashMap<>();
        for (DynamicObject row : log.getDynamicObjectCollection("entryentity")) {
            byBom.computeIfAbsent(row.getLong("bomid"), k -> new LinkedHashMap<>())
                    .computeIfAbsent(row.getString("replacegroup"), k -> new ArrayList<>()).add(row);
        }
        byBom.forEach((bomId, groups) -> {
            DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(bomId, entity);
            DynamicObjectCollection entries = bom.getDynamicObjectCollection(entryKey);
            groups.forEach((groupNo, logRows) -> {
                Set<Long> entryIds = logRows.stream().map(r -> r.getLong("bomentryid")).collect(Collectors.toSet());
                if (!"btn_addreplace".equals(opKey)) {
                    deleteGroup(entries, groupNo);
                }
                String result = "btn_delreplace".equals(opKey) ? "success"
                        : addGroup(entries, entryIds, groupNo, isBom, BusinessDataServiceHelper.loadSingleFromCache(logRows.get(0).getLong("replaceplan"), "mpdm_replaceplan"));
                logRows.forEach(r -> r.set("result", result));
            });
            for (int i = 0; i < entries.size(); i++) {
                entries.get(i).set("seq", i + 1);
            }
            SaveServiceHelper.save(new DynamicObject[] { bom });
        });
        log.set("status", "B");
        SaveServiceHelper.save(new DynamicObject[] { log });
    }

    private static void deleteGroup(DynamicObjectCollection entries, String groupNo) {
        entries.removeIf(e -> groupNo.equals(e.getString("entryreplacegroup")) && e.getBoolean("entryisreplace"));
        entries.stream().filter(e -> groupNo.equals(e.getString("entryreplacegroup"))).forEach(e -> {
            for (String field : REPLACE_FIELDS) {
                e.set(field, null);
            }
        });
    }

    /** Writes the plan onto the group's main rows and appends its substitutes after them; the result text. */
    private static String addGroup(DynamicObjectCollection entries, Set<Long> entryIds, String groupNo, boolean isBom, DynamicObject plan) {
        // a BOM's entry holds the material's master id, a recipe's material row the material itself
        String materialId = isBom ? "entrymaterialid" : "entrymaterial";
        List<DynamicObject> mainRows = entries.stream().filter(e -> entryIds.contains(e.getLong("id")) && !e.getBoolean("entryisreplace"))
                .collect(Collectors.toList());
        DynamicObject baseRow = null;
        DynamicObject baseMain = null;
        for (DynamicObject main : plan.getDynamicObjectCollection("mainmaterentry")) {
            DynamicObject row = mainRows.stream().filter(e -> e.getLong(materialId) == main.getLong("material.masterid")
                    && StringUtils.isBlank(e.getString("entryreplacegroup"))).findFirst().orElse(null);
            if (row == null) {
                continue;
            }
            row.set("entryreplaceplan", plan);
            row.set("entryisreplaceplanmm", main.getBoolean("isreplace"));
            row.set("entryreplacegroup", groupNo);
            row.set("entryreplacestra", plan.get("replacestra"));
            row.set("entryreplacemethod", plan.get("replacemethod"));
            row.set("entrybyratio", plan.get("byratio"));
            row.set("entryreplaceratio", main.get("replaceratio"));
            row.set("reppriority", main.getLong("priority"));
            if (baseRow == null || main.getBoolean("isreplace")) {
                baseRow = row;
                baseMain = main;
            }
        }
        if (baseRow == null) {
            return "no main material of the plan is in the group";
        }
        int at = entries.indexOf(mainRows.get(mainRows.size() - 1)) + 1;
        for (DynamicObject rep : plan.getDynamicObjectCollection("repmaterentry")) {
            DynamicObject row = new DynamicObject(baseRow.getDataEntityType());
            BigDecimal[] qty = reduce(rep.getBigDecimal("repmole").multiply(baseRow.getBigDecimal("entryqtynumerator")).multiply(baseMain.getBigDecimal("deno")),
                    rep.getBigDecimal("repdeno").multiply(baseRow.getBigDecimal("entryqtydenominator")).multiply(baseMain.getBigDecimal("mole")));
            row.set("id", 0L);
            row.set(isBom ? "entrytype" : "prodtype", isBom ? "A" : "D");
            row.set("entrymaterialid", rep.get("repmaterial.masterid"));
            row.set("entrymaterial", isBom ? rep.get("repmaterial") : rep.get("repmaterial.masterid"));
            row.set("entryversion", rep.get("repbomversion"));
            row.set("entryauxproperty", rep.get("repauxpty"));
            row.set("entryqtytype", rep.getString("repqtytype") == null ? "A" : rep.getString("repqtytype"));
            row.set("entryqtynumerator", qty[0]);
            row.set("entryqtydenominator", qty[1]);
            row.set("entryisreplace", true);
            row.set("entryisreplaceplanmm", rep.getBoolean("isrep"));
            row.set("reppriority", rep.getLong("reppriority"));
            row.set("entryreplaceplan", plan);
            row.set("entryreplacegroup", groupNo);
            row.set("entryreplacestra", plan.get("replacestra"));
            row.set("entryreplacemethod", plan.get("replacemethod"));
            row.set("entryfixscrap", rep.get("repfixscrap"));
            row.set("entryscraprate", rep.get("repscraprate"));
            row.set("entryownertype", "bos_org");
            row.set("entryvaliddate", baseRow.get("entryvaliddate"));
            row.set("entryinvaliddate", baseRow.get("entryinvaliddate"));
            entries.add(at++, row);
        }
        return "success";
    }

    /** A fraction in lowest terms when both parts are whole. */
    private static BigDecimal[] reduce(BigDecimal mole, BigDecimal deno) {
        try {
            BigInteger m = mole.toBigIntegerExact();
            BigInteger d = deno.toBigIntegerExact();
            BigInteger gcd = m.gcd(d);
            return gcd.signum() == 0 ? new BigDecimal[] { mole, deno } : new BigDecimal[] { new BigDecimal(m.divide(gcd)), new BigDecimal(d.divide(gcd)) };
        } catch (ArithmeticException e) {
            return new BigDecimal[] { mole.stripTrailingZeros(), deno.stripTrailingZeros() };
        }
    }
}
