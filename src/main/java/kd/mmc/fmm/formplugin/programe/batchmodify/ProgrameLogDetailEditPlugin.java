/*
 * Shows the detail of one batch-change log record: afterCreateNewData reads the pkId custom
 * parameter, loads that fmm_programebatchlog row's content_tag and writes the text built by
 * resolveModifyContent into the content field.
 */
package kd.mmc.fmm.formplugin.programe.batchmodify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProgrameLogDetailEditPlugin extends AbstractFormPlugin {
    private static final String PKID = "pkId";
    private static final String FMM_PROGRAMEBATCHLOG = "fmm_programebatchlog";
    private static final String CONTENT = "content";
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParam = this.getView().getFormShowParameter();
        // ProgrameLogListPlugin passes pkId as a String, so both Long and String are accepted; any
        // other type leaves -1 in the query filter.
        Object pkIdObj = showParam.getCustomParam(PKID);

        Long pkId = -1L;

        if(pkIdObj instanceof Long){
            pkId = (Long)pkIdObj;
        }else if(pkIdObj instanceof String){
            pkId = Long.valueOf(pkIdObj.toString());
        }

        QFilter qfFilter = new QFilter("id", "=", pkId);
        DynamicObject queryOne = QueryServiceHelper.queryOne(FMM_PROGRAMEBATCHLOG, "content_tag", new QFilter[]{qfFilter});
        // When no row matches, the content field is left unchanged.
        if(queryOne == null)
            return;
        Object contentTagObj = queryOne.get("content_tag");
        String contentTagStr = "";
        // A non-string value leaves the tag empty, which resolves to "".
        if(contentTagObj instanceof String){
            contentTagStr = String.valueOf(contentTagObj);
        }
        String resolveContentStr = resolveModifyContent(contentTagStr);
        IDataModel dm = this.getModel();
        dm.setValue(CONTENT,resolveContentStr);
    }

    /**
     * Turns stored JSON into readable text. Each string item of a top-level array becomes a
     * paragraph followed by a blank line. Each object item becomes one tab-indented line of
     * key：value； pairs, or key； when the value is null, with keys kept in stored order by
     * OrderedField. For example ["Head",{"a":1,"b":null}] gives "Head\n\n\ta：1；b；\n".
     */
    public String resolveModifyContent(String contentStr){
        if(StringUtils.isEmpty(contentStr))
            return "";
        StringBuilder resultBuilder = new StringBuilder();
        Object parse = "";
        try{
            parse = JSONArray.parse(contentStr, Feature.OrderedField);
        }catch (Exception e){
            // 保存的不是json格式字符串
            parse = contentStr;
            resultBuilder.append(contentStr);
        }
        // A value that parses but is not an array, such as a single object, adds nothing and
        // yields ""; items that are neither strings nor maps are skipped.
        if(parse instanceof List){
            List<Object> contentList = (List<Object>) parse;

            for(int i = 0; i < contentList.size(); i++){
                Object entryObj = contentList.get(i);
                if(entryObj instanceof  String){
                    resultBuilder.append(entryObj.toString()).append("\n\n");
                }else if(entryObj instanceof  Map){
                    Map<String, Object> entryMap = (Map<String, Object>) entryObj;
                    resultBuilder.append("\t");
                    Set<Map.Entry<String, Object>> entries = entryMap.entrySet();
                    Iterator<Map.Entry<String, Object>> iterator = entries.iterator();
                    while (iterator.hasNext()){
                        Map.Entry<String, Object> entry = iterator.next();
                        String entryMapKey = entry.getKey();
                        if(StringUtils.isEmpty(entryMapKey))
                            continue;
                        Object obj = entryMap.get(entryMapKey);
                        if(obj == null){
                            resultBuilder.append(entryMapKey).append("；");
                        }else{
                            resultBuilder.append(entryMapKey).append("：").append(obj).append("；");
                        }
                    }
                    resultBuilder.append("\n");
                }
            }
        }
        return resultBuilder.toString();
    }
}
