/*
 * Plain holder for one line of a batch-change log, carrying the change status, model, version,
 * material, process route, result and change content; it only stores what its setters are given.
 */
package kd.mmc.fmm.formplugin.programe.batchmodify;

/**
 * Only the default constructor exists, so every field stays null until it is set.
 */
public class ProgrameLogEntry {

    //变更状态
    private String changestatus;
    //型号编码
    private String programenumber;
    //型号名称
    private String programename;
    //型号ID
    private Long programeid;
    //版本ID
    private Long versionid;
    //版本号
    private String versionname;
    //物料ID
    private Long materialid;
    //物料编号
    private String materialnumber;
    //物料名称
    private String matername;
    //工艺路线FID
    private Long prorouteid;

    //工艺路线名称
    private String proroutename;
    //执行结果
    private String exeresult;
    //变更内容
    private String modifycontext;

    public String getChangestatus() {
        return changestatus;
    }

    public void setChangestatus(String changestatus) {
        this.changestatus = changestatus;
    }

    /**
     * getProgrameumber and setProgrameumber read and write the same programenumber field as
     * getProgramenumber and setProgramenumber, so the two pairs are interchangeable.
     */
    public String getProgrameumber() {
        return programenumber;
    }

    public void setProgrameumber(String programenumber) {
        this.programenumber = programenumber;
    }


    public Long getProgrameid() {
        return programeid;
    }

    public void setProgrameid(Long programeid) {
        this.programeid = programeid;
    }

    public String getExeresult() {
        return exeresult;
    }

    public void setExeresult(String exeresult) {
        this.exeresult = exeresult;
    }

    /**
     * Returns the stored value, which setModifycontext keeps to at most 1990 characters.
     */
    public String getModifycontext() {
        return modifycontext;
    }

    /**
     * Text longer than 1990 characters is cut to its first 1990, so a 2500-character text keeps
     * characters 0 to 1989; shorter text is stored unchanged. Callers must not pass null, because
     * length() is called on the argument.
     */
    public void setModifycontext(String modifycontext) {
        if (modifycontext.length() > 1990)
            modifycontext = modifycontext.substring(0, 1990);
        this.modifycontext = modifycontext;
    }

    public String getProgramenumber() {
        return programenumber;
    }

    public void setProgramenumber(String programenumber) {
        this.programenumber = programenumber;
    }

    public String getProgramename() {
        return programename;
    }

    public void setProgramename(String programename) {
        this.programename = programename;
    }

    public Long getVersionid() {
        return versionid;
    }

    public void setVersionid(Long versionid) {
        this.versionid = versionid;
    }

    public String getVersionname() {
        return versionname;
    }

    public void setVersionname(String versionname) {
        this.versionname = versionname;
    }

    public Long getMaterialid() {
        return materialid;
    }

    public void setMaterialid(Long materialid) {
        this.materialid = materialid;
    }

    public String getMaterialnumber() {
        return materialnumber;
    }

    public void setMaterialnumber(String materialnumber) {
        this.materialnumber = materialnumber;
    }

    public String getMatername() {
        return matername;
    }

    public void setMatername(String matername) {
        this.matername = matername;
    }

    public Long getProrouteid() {
        return prorouteid;
    }

    public void setProrouteid(Long prorouteid) {
        this.prorouteid = prorouteid;
    }

    public String getProroutename() {
        return proroutename;
    }

    public void setProroutename(String proroutename) {
        this.proroutename = proroutename;
    }
}
