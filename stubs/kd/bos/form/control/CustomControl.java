// Stand-in for the host's custom control: the data a plug-in sends it is shown to the user.
package kd.bos.form.control;

import com.alibaba.fastjson.JSON;

import standin.FormView;

public class CustomControl extends Control {
    public void setData(Object data) {
        ((FormView) view).say(getKey() + " shows " + JSON.toJSONString(data));
    }
}
