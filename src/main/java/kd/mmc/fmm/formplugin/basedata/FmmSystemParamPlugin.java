/*
 * Handles the application-parameter form for one organisation, whose id comes from the form's
 * "orgid" custom parameter, and it guards the route-version switch. Ticking isopenrouteversion
 * while the stored value is false runs a set of checks on existing process routes. A failed check
 * shows a tip and unticks the box through setOpFalse. When routes without a version number exist,
 * a Yes/No confirm is shown, and confirmCallBack either saves the parameter and starts the
 * initialisation job, or reverts the box. Changing repvalidemode drops a shared cache entry for
 * the organisation.
 */
package kd.mmc.fmm.formplugin.basedata;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.route.ProcessRouteVersionUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.common.util.RouteOldVsersionInitUtils;
import kd.mmc.fmm.formplugin.processroute.RouteVersionInitFormPlugin;

/**
 * 应用参数插件
 */
public class FmmSystemParamPlugin extends RouteVersionInitFormPlugin {

	private final static String PARAM_ISOPENROUTEVERSION = "isopenrouteversion";
	private final static String BIZAPPNUM = "fmm";

	/**
	 * 设置值为false
	 */
	public void setOpFalse() {
		// Writing inside beginInit/endInit treats the reset as initialisation rather than a user
		// edit, so propertyChanged does not run these checks again for the reset value. updateView
		// then pushes the value to the client.
		this.getModel().beginInit();
		this.getModel().setValue(PARAM_ISOPENROUTEVERSION, false);
		this.getModel().endInit();
		this.getView().updateView(PARAM_ISOPENROUTEVERSION);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		//是否开启“工艺路线版本管理”
		if(PARAM_ISOPENROUTEVERSION.equals(propName)) {
			// Only the first change-set entry is read, and it is unboxed directly, so a null new
			// value would fail here.
			Object newValue = e.getChangeSet()[0].getNewValue();
			if((Boolean)newValue) {
				//如果参数原值为false则需要新参数值判断是否需要开启，否返回
				boolean oldData = this.getBizAppParamData(this.getOrgId(),PARAM_ISOPENROUTEVERSION);
				if(!oldData) {
					Long orgId = this.getOrgId();
					//判断是否存在：工艺路线历史数据，未初始化，开启版本管理
					if(RouteOldVsersionInitUtils.isExistsHisRtByParam(orgId)) {
						//判断当前组织是否正在进行初始化操作
						if(RouteOldVsersionInitUtils.isInitRunning(orgId)) {
							this.getView().showTipNotification(String.format(ResManager.loadKDString("您勾选了“工艺路线版本管理”，但当前组织“%1$s”正在初始化执行中，请等待完成后再设置。", "FmmSystemParamPlugin_02", "mmc-fmm-formplugin", new Object[0]),RouteOldVsersionInitUtils.getOrgName(orgId)));
							this.setOpFalse();
							return;
						}else if(!RouteOldVsersionInitUtils.isEndInit(orgId)) {
							this.getView().showTipNotification(String.format(ResManager.loadKDString("您勾选了“工艺路线版本管理”，但当前组织“%1$s”还未进行版本初始化，请先在工艺路线维护列表进行初始化操作。", "FmmSystemParamPlugin_01", "mmc-fmm-formplugin", new Object[0]),RouteOldVsersionInitUtils.getOrgName(orgId)));
							this.setOpFalse();
							return;
						}
					}
					
					//判断是否存在：工艺路线状态不为空，且版本号为空
					if(RouteOldVsersionInitUtils.isExistsHisNullVersionRt(orgId)) {
						//校验版本名称是否有效
						String checkMsg = RouteOldVsersionInitUtils.checkVersionNameIsValide(orgId);
						if(!StringUtils.isEmpty(checkMsg)) {
							this.getView().showTipNotification(checkMsg);
							this.setOpFalse();
							return;
						}
						
						//获取默认版本规则
						DynamicObject defRule = ProcessRouteVersionUtils.getDefaultVersionRule("B");
						// The callback id is propName, which here equals PARAM_ISOPENROUTEVERSION,
						// so confirmCallBack can match the answer to this prompt.
						ConfirmCallBackListener listener = new ConfirmCallBackListener(propName,this);//注册回调监听
						// defRule is dereferenced without a null check, so a default version rule
						// must exist for code "B".
						String tipMsg = String.format(ResManager.loadKDString("您勾选了“工艺路线版本管理”，将对当前组织“%1$s”对应的工艺路线按照默认版本规则“%2$s”进行初始化操作，并且本参数设置将自动保存，确定执行吗？", "FmmSystemParamPlugin_03", "mmc-fmm-formplugin", new Object[0]),RouteOldVsersionInitUtils.getOrgName(orgId),defRule.getString("number"));
						this.getView().showConfirm(tipMsg, MessageBoxOptions.YesNo,listener);
						return;
					}
				}
			}
			
		}else if("repvalidemode".equals(propName)) {//清除缓存值：保证生产订单新建的时候获取到的是该组织下面最新缓存值
			// Removing the key, instead of writing a new value, makes the next reader load the
			// organisation's current setting again.
			DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-sysparamcache");
			String keyString = "fmm_repvalidemode_" + getOrgId();
			cache.remove(keyString);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if(PARAM_ISOPENROUTEVERSION.equals(callBackId)) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			if(MessageBoxResult.Yes.equals(result)) {
				//将参数保存到数据库
				Long orgId = this.getOrgId();
				// The parameter is persisted here directly, which is why the prompt tells the user
				// the setting is saved automatically.
				RouteOldVsersionInitUtils.setBizAppParamData(orgId, PARAM_ISOPENROUTEVERSION, true);
				Set<Long> orgIdSet = new HashSet<Long>(16);
				orgIdSet.add(orgId);
				this.createJobAndLock(orgIdSet, "0","openRtVersionSystemParam");
				return;
			}else {
				// Any answer other than Yes, including closing the dialog, unticks the box.
				this.setOpFalse();
			}
		}
	}

	public Long getOrgId() {
		Object orgId = this.getView().getFormShowParameter().getCustomParams().get("orgid");
		// The custom parameter must be present and numeric, otherwise this throws.
		return Long.parseLong(orgId.toString());
	}

	private AppParam buildAppParam(Long orgId) {
		AppParam appParam = new AppParam();
	    // The fmm business application record supplies the app id and the org-function view type
	    // that identify this parameter set. queryOne is expected to find exactly this record.
	    DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc", new QFilter[]{new QFilter("number", "=", "fmm")});

	    appParam.setAppId(bizApp.getString("id"));
	    appParam.setViewType(bizApp.getString("orgfunc"));
	    appParam.setOrgId(orgId);
	    appParam.setActBookId(0L);
	    return appParam;
	}

	private boolean getBizAppParamData(Long orgId,String paramNumber)
	{
	    AppParam appParam = buildAppParam(orgId);
	    Map<String,Object> syPparams=SystemParamServiceHelper.loadAppParameterFromCache(appParam);
	    // A parameter that is absent from the loaded map counts as false.
	    return (boolean)syPparams.getOrDefault(paramNumber,false);
	}
	
}
