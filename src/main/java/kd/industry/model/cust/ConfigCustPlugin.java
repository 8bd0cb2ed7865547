/*
 * Drives a bill form whose fields are shown, locked, made mandatory and pre-filled according to a
 * JSON "settingparam". It also adds a multi-select copy of the creating organisation named
 * "mulcreateorg". getEntityType registers "mulcreateorg" as a collection property on a cloned
 * entity type. afterCreateNewData puts a matching field control into createorg's parent container,
 * and onGetControl builds the server-side edit control for that key. afterBindData hides every
 * control, then walks the configuration entries to re-enable, reveal and default each listed
 * field. A default configured for createorg is written into "mulcreateorg" instead.
 */
package kd.industry.model.cust;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.industry.model.bean.BaseDataConfig;
import kd.industry.model.bean.EntitySetingParam;
import kd.mmc.fmm.business.industry.model.EntityControlUtils;

/**
 * 自定义字段和基础资料
 */
public class ConfigCustPlugin extends AbstractBillPlugIn {
    private static final String CREATEORG = "createorg";
    private static final String MULCREATEORG = "mulcreateorg";


    /**
     * Performs no extra work beyond the base class.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String formId = showParameter.getFormId();
        // Without a form id the layout cannot be looked up, so no dynamic field is added.
        if (StringUtils.isBlank(formId)) {
            return;
        }

        List<ControlAp<?>> allControlAp = EntityControlUtils.getControlApByEntityId(formId);
        addMulCreateOrgField(allControlAp);
    }


    private void addMulCreateOrgField(List<ControlAp<?>> allControlAp) {
        // Nothing is added when createorg is missing from the layout or its parent is not a
        // container.
        ControlAp<?> contrl = EntityControlUtils.findContrl(allControlAp, CREATEORG);
        if (contrl == null) {
            return;
        }
        ContainerAp containerAp = getParentContainerAp(allControlAp, contrl);
        if (containerAp == null) {
            return;
        }

        Container container = (Container) this.getControl(containerAp.getKey());

        // This is the same control found above, cast to FieldAp. Its label and update-event flag
        // are copied so the new field behaves like createorg.
        FieldAp createOrgAp = (FieldAp) EntityControlUtils.findContrl(allControlAp, CREATEORG);
        //创建组织生成FieldAp
        FieldAp fieldAp = new FieldAp();

        fieldAp.setIndex(0);
        fieldAp.setId(MULCREATEORG);
        fieldAp.setKey(MULCREATEORG);
        fieldAp.setName(createOrgAp.getName());
        fieldAp.setFireUpdEvt(createOrgAp.isFireUpdEvt());

        // The multi-select uses createorg's base entity id, so it offers the same organisation
        // records, and it is always mandatory.
        OrgField field = (OrgField) createOrgAp.getField();
        MulBasedataField ba = new MulBasedataField();
        ba.setId(MULCREATEORG);
        ba.setKey(MULCREATEORG);
        ba.setBaseEntityId(field.getBaseEntityId());
        ba.setMustInput(true);
        fieldAp.setField(ba);
        List<Map<String, Object>> items = new ArrayList<>(10);
        // createControl turns the FieldAp into control metadata, and addControls appends it to the
        // live container.
        items.add(fieldAp.createControl());
        container.addControls(items);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // "mulcreateorg" is not part of the form's stored layout, so its edit control is built
        // here on request. The key and mandatory flag match the field added in afterCreateNewData.
        if (MULCREATEORG.equals(e.getKey())) {
            MulBasedataEdit basedataEdit = new MulBasedataEdit();
            basedataEdit.setKey(MULCREATEORG);
            basedataEdit.setView(this.getView());
            basedataEdit.setMustInput(true);
            e.setControl(basedataEdit);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        // The original entity type is cloned and only the clone gets the extra property. A clone
        // failure is rethrown as a KDException.
        MainEntityType newMainType, oldMainType = e.getOriginalEntityType();
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex, new ErrorCode("LoadCustomControlMetasSample", ex.getMessage()));
        }
        //注册实体属性
        registBasedataEntityType(newMainType);
        e.setNewEntityType(newMainType);
    }


    /**
     * 注册基础资料实体属性
     */
    private void registBasedataEntityType(MainEntityType newMainType) {
        // Without a createorg base data property, no "mulcreateorg" property is registered.
        BasedataProp property = (BasedataProp) newMainType.findProperty(CREATEORG);
        if (property == null) {
            return;
        }
        //组织的数据集实体id：mulcreateorg
        DynamicObjectType type = new DynamicObjectType(MULCREATEORG);
        // The row type is registered with dbIgnore false. The collection property itself is marked
        // dbIgnore true, so the selected rows are excluded from persistence.
        type.setDbIgnore(false);
        registerProperties(type, property);

        //注册属性，单张单据可能创建多个基础资料属性，
        MulBasedataProp prop = new MulBasedataProp(MULCREATEORG, type);
        prop.setDbIgnore(true);
        prop.setBaseEntityId(property.getBaseEntityId());
        prop.setName(MULCREATEORG);
        prop.setDbIgnore(true);
        prop.setDisplayName(property.getDisplayName());
        prop.setGroupControl(false);
        prop.setMustInput(true);
        // Registered as a collection property, so the model value for "mulcreateorg" is a
        // DynamicObjectCollection. setDefaultValue relies on this when it casts the value.
        newMainType.registerCollectionProperty(prop);
    }

    /**
     * Builds the row layout of the "mulcreateorg" collection. Each row has a primary key "pkid"
     * and a base data reference "fbasedataid" with its id property "fbasedataid_id".
     * setDefaultValue fills these rows by setting "fbasedataid".
     */
    private void registerProperties(DynamicObjectType type, BasedataProp property) {
        //主键
        String pkName = "pkid";
        DynamicSimpleProperty pkProp = new LongProp();
        pkProp.setName(pkName);
        pkProp.setPrimaryKey(true);
        pkProp.setAlias("F" + pkName);
        type.registerSimpleProperty(pkProp);

        BasedataProp baseProp = new BasedataProp();
        // The referenced entity type is resolved from createorg's base entity id. Its name becomes
        // the reference's base entity id, and the type itself becomes the complex type.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(property.getBaseEntityId());
        //主实体
        baseProp.setBaseEntityId(dt.getName());
        baseProp.setAlias("FBasedataId");
        baseProp.setName("fbasedataid");
        baseProp.setDisplayProp("name");
        baseProp.setDisplayName(property.getDisplayName());
        baseProp.setEditSearchProp("name");
        baseProp.setDbIgnore(true);
        baseProp.setComplexType(dt);
        //基础资料引用属性
        String key_ref = "fbasedataid_id";
        DynamicSimpleProperty refIdProp = baseProp.createRefIDProp();
        refIdProp.setName(key_ref);
        refIdProp.setAlias("FBasedataId");
        refIdProp.setDbIgnore(false);
        baseProp.setRefIdProp(refIdProp);
        baseProp.setRefIdPropName(key_ref);

        // Both the reference object and its id property are registered, so a row can carry the
        // loaded object and the raw id side by side.
        type.registerComplexProperty(baseProp);
        type.registerSimpleProperty(refIdProp);
    }

    /**
     * Scans every control for one whose id equals the child's parent id, ignoring case. A match
     * that is not a ContainerAp is ignored, and the result is null when no container matches.
     */
    private ContainerAp getParentContainerAp(List<ControlAp<?>> allControlAp, ControlAp<?> contrl) {
        ContainerAp containerAp = null;
        String parentId = contrl.getParentId();
        for (ControlAp<?> controlAp : allControlAp) {
            String controlId = controlAp.getId();
            if (StringUtils.equalsIgnoreCase(parentId, controlId)) {
                if (controlAp instanceof ContainerAp) {
                    containerAp = (ContainerAp) controlAp;
                }
            }
        }
        return containerAp;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //重置样式
        initSetStyle();
        //展示可见字段
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("settingparam");
        // The form cannot be opened without "settingparam"; a missing value fails the bind with a
        // business exception.
        if (customParam == null) {
            throw new KDBizException(new ErrorCode("baseconfig_param null error", "baseconfig_param is null"));
        }

        DynamicObject dataEntity = this.getModel().getDataEntity();
        MainEntityType dataEntityType = (MainEntityType) dataEntity.getDataEntityType();
        String entityTypeName = dataEntityType.getName();
        List<ControlAp<?>> allControlAp = EntityControlUtils.getControlApByEntityId(entityTypeName);
        //将所有字段设置成不可见
        EntityControlUtils.setAllContrlVisbleFalse(this.getView(), entityTypeName, allControlAp);
        EntitySetingParam setingParam = SerializationUtils.fromJsonString(customParam.toString(), EntitySetingParam.class);
        List<BaseDataConfig> baseDataConfigs = setingParam.getBaseDataConfigs();
        Set<String> allShowContrl = new HashSet<>(baseDataConfigs.size() * 3);

        for (BaseDataConfig baseDataConfig : baseDataConfigs) {
            String fieldtag = baseDataConfig.getFieldtag();
            //是否锁定
            if (fieldtag.indexOf(".") > 0) {
                String[] split = StringUtils.split(fieldtag, ".");
                fieldtag = split[split.length - 1];
                this.getView().setEnable(!baseDataConfig.getIslock(), 0, fieldtag);
            } else {
                this.getView().setEnable(!baseDataConfig.getIslock(),  fieldtag);

            }

            //是否可见
            ControlAp<?> contrl = EntityControlUtils.findContrl(allControlAp,  fieldtag);
            // Tags with no control in the layout are skipped, so they are neither shown nor given
            // defaults.
            if (contrl == null) {
                continue;
            }
            // The control and its parent containers are collected for showing. createorg is then
            // removed so the original single-select field stays hidden.
            EntityControlUtils.findParentContrl(allControlAp, contrl, allShowContrl);
            allShowContrl.remove(CREATEORG);
            // The cast assumes every configured tag names a field control.
            FieldAp fieldAp = (FieldAp) contrl;
            Field<?> field = fieldAp.getField();
            // A field already mandatory in metadata stays mandatory. The configured flag is
            // applied only to optional fields.
            if (!field.isMustInput()) {
                FieldEdit fieldEdit = (FieldEdit) this.getControl(fieldtag);
                fieldEdit.setMustInput(baseDataConfig.getMustinputble());
            }
            //字段数据初始化
            setDefaultValue(dataEntityType, baseDataConfig, fieldtag);

        }
        //是否可见
        if (allShowContrl.size() > 0) {
            // Collected controls are revealed in one call, and only when at least one entry
            // matched a control.
            this.getView().setVisible(true, allShowContrl.toArray(new String[0]));
        }

    }

    /**
     * The field type decides how the configured default is written. A single base data field takes
     * one id, and a multi-select or createorg takes a ";"-separated id list. Combo and boolean
     * fields take defaultvalue_tag, and any other field takes getDefaultvalue(); a blank default,
     * or a bill read from the store, leaves these two kinds unchanged.
     */
    private void setDefaultValue(MainEntityType dataEntityType, BaseDataConfig baseDataConfig, String fieldtag) {
        //初始化字段默认值
        IDataEntityProperty property = dataEntityType.findProperty(fieldtag);
        // For single base data fields other than createorg, the tag is parsed as one id, so "1001"
        // becomes 1001L. A blank tag leaves the field unchanged.
        if (property instanceof BasedataProp && !StringUtils.equalsIgnoreCase(fieldtag, CREATEORG)) {
            String value = baseDataConfig.getDefaultvalue_tag();
            if (StringUtils.isNotBlank(value)) {
                long baseDataId = Long.parseLong(value);
                this.getModel().setValue(fieldtag, baseDataId);
            }
        } else if (property instanceof MulBasedataProp || StringUtils.equalsIgnoreCase(fieldtag, CREATEORG)) {
            String value = baseDataConfig.getDefaultvalue_tag();
            if (StringUtils.isNotBlank(value)) {
                String baseDataEntityId = null;

                // For createorg the property is a BasedataProp, so the second check supplies the
                // base entity id used for the reference objects.
                if(property instanceof MulBasedataProp){
                    MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
                    baseDataEntityId = mulBasedataProp.getBaseEntityId();
                }
                if(property instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp) property;
                    baseDataEntityId = basedataProp.getBaseEntityId();
                }

                DynamicObjectCollection mulBaseDataColDy;
                // A createorg default is redirected to "mulcreateorg", the collection registered
                // in getEntityType.
                if(StringUtils.equalsIgnoreCase(fieldtag, CREATEORG)){
                    mulBaseDataColDy = (DynamicObjectCollection)this.getModel().getValue(MULCREATEORG);
                    fieldtag = MULCREATEORG;
                }else{
                    mulBaseDataColDy = (DynamicObjectCollection)this.getModel().getValue(fieldtag);
                }

                // A new collection replaces the whole value, so existing selections are discarded.
                DynamicObjectCollection mulDys = new DynamicObjectCollection();
                // The tag "1;2" yields two rows, whose references carry ids 1 and 2. Each row is
                // built from the existing collection's row type, so it matches the registered
                // "pkid"/"fbasedataid" layout.
                String[] split = value.split(";");
                for (String s : split) {
                    DynamicObject obj = new DynamicObject(mulBaseDataColDy.getDynamicObjectType());
                    DynamicObject obj1 = new DynamicObject(MetadataServiceHelper.getDataEntityType(baseDataEntityId));
                    obj1.set("id", Long.parseLong(s));
                    obj.set("fbasedataid", obj1);
                    mulDys.add(obj);
                }
                this.getModel().setValue(fieldtag, mulDys);

            }
        } else if (property instanceof ComboProp || property instanceof BooleanProp) {
            String value = baseDataConfig.getDefaultvalue_tag();
            if (StringUtils.isNotBlank(value) && !this.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
                this.getModel().setValue(fieldtag, value);
            }
        } else if (StringUtils.isNotBlank(baseDataConfig.getDefaultvalue()) && !this.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
            this.getModel().setValue(fieldtag, baseDataConfig.getDefaultvalue());
        }
    }


    //重置界面样式
    private void initSetStyle() {
        this.getView().setVisible(false, "titleapanel");
        Map<String, Object> ctrl = new HashMap<>(4);
        ctrl.put("r", "0px solid #ffffff");
        ctrl.put("b", "0px solid #ffffff");
        ctrl.put("t", "0px solid #ffffff");
        ctrl.put("l", "0px solid #ffffff");

        Map<String, Object> style = new HashMap<>(1);
        style.put("b", ctrl);

        Map<String, Object> metadata = new HashMap<>(1);
        metadata.put("s", style);

        this.getView().updateControlMetadata("conentpanel", metadata);

    }

}
