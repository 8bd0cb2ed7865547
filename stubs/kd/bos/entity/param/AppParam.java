// Stand-in for the host's key of an app's parameters: the app and the org (view type and account book are not kept).
package kd.bos.entity.param;

public class AppParam {
    private String appId;
    private Long orgId;

    public AppParam() {
    }

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setViewType(String viewType) {
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setActBookId(Long actBookId) {
    }
}
