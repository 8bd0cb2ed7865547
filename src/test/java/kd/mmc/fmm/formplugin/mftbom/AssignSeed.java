package kd.mmc.fmm.formplugin.mftbom;

import standin.Host;

/**
 * BOM001 of org 1 (HQ) with product M-P, component M-C and co-product M-J. Plant A (org 2) may use all three materials
 * (M-C by its assignment in t_bd_materialUseReg) and has their production info; Plant B (org 3) may use M-P and M-J
 * (shared) and has no production info. Auto-assign plan 5 assigns BOM001 to orgs 2 and 3.
 */
public final class AssignSeed {
    public static final String DATA = "{"
            + "bos_org: [{id: 1, name: 'HQ'}, {id: 2, name: 'Plant A'}, {id: 3, name: 'Plant B'}],"
            + "bd_material: [{id: 11, number: 'M-P', createorg: 1, ctrlstrategy: '5', status: 'C', enable: '1'},"
            + "  {id: 12, number: 'M-C', createorg: 1, ctrlstrategy: '2', status: 'C', enable: '1'},"
            + "  {id: 13, number: 'M-J', createorg: 1, ctrlstrategy: '5', status: 'C', enable: '1'}],"
            + "bd_materialmftinfo: ["
            + "  {id: 31, masterid: 11, createorg: 1, ismainproduct: true, ctrlstrategy: '7', status: 'C', enable: '1'},"
            + "  {id: 32, masterid: 12, createorg: 1, ctrlstrategy: '7', status: 'C', enable: '1'},"
            + "  {id: 33, masterid: 13, createorg: 1, isjointproduct: true, ctrlstrategy: '7', status: 'C', enable: '1'},"
            + "  {id: 21, masterid: 11, createorg: 2, ismainproduct: true, ctrlstrategy: '7', status: 'C', enable: '1'},"
            + "  {id: 22, masterid: 12, createorg: 2, ctrlstrategy: '7', status: 'C', enable: '1', materialattr: '10040'},"
            + "  {id: 23, masterid: 13, createorg: 2, isjointproduct: true, ctrlstrategy: '7', status: 'C', enable: '1'}],"
            + "pdm_mftbom: [{id: 1, number: 'BOM001', createorg: 1, useorg: 1, org: 1, ctrlstrategy: '2', materialid: 11, material: 31,"
            + "  entry: [{entrymaterial: 32, entrymaterialid: 12, entryisjumplevel: '1'}],"
            + "  copentry: [{copentrymaterial: 33, copentrymaterialid: 13}]}],"
            + "bd_autoassignplan: [{id: 5, number: 'AP01', entitynumber: 'pdm_mftbom', ctrlstrategy: '2'}],"
            + "bd_autoassignplandetail: [{id: 6, plan: 5, entryentity: [{id: 61, filtercondition: 7, assignorg: 1, containsub: false, useorg: [2, 3]}]}],"
            + "bd_autoassigncondition: [{id: 7, condition: \"number = 'BOM001'\"}],"
            + "bd_basedataview: [{id: 8, basedata: 'pdm_mftbom', ctrlview: {id: 16, number: '16'}}]}";

    private AssignSeed() {
    }

    /** A host with the seed, and the material assignment table as the scenario creates it. */
    public static Host host() {
        return new Host().seed(DATA).sql("create table if not exists t_bd_materialUseReg (fdataid bigint, fuseorgid bigint, fisassign char(1))",
                "delete from t_bd_materialUseReg", "insert into t_bd_materialUseReg values (12, 2, '1')");
    }
}
