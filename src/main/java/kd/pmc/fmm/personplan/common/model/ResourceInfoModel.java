/*
 * Carries the id, number and name of one resource as strings, with plain getters and setters so a
 * JSON library can fill and read it; no value is checked or derived here.
 */
package kd.pmc.fmm.personplan.common.model;

/**
 * 资源信息：甘特图左侧资源列表中的一个资源（拖拽源），fastjson 对象
 */
public class ResourceInfoModel {

    /** 资源（mpdm_resource）id */
    private String objId;

    private String number;

    private String name;

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
