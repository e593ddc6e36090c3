// Stand-in for the HR library's edit-form plugin base.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class HRDataBaseEdit extends AbstractFormPlugin {
    public Object getModelVal(String field) {
        return ((FormView) getView()).getValue(field);
    }
}
