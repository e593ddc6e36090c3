/*
 * A dialog that takes a password for an encrypted export. On OK it validates the entered value and
 * copies it into the TplInfo passed in as a custom parameter. It then opens the export progress
 * form with the other custom parameters it was given and closes itself. An invalid entry only
 * shows a tip and leaves the dialog open.
 */
package kd.hr.expt.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.hr.expt.common.dto.TplInfo;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.expt.common.util.ExportUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hies.business.CheckPwdHelper;

/**
 * @desc: 设置实体密码
 **/
@ExcludeFromJacocoGeneratedReport
public final class EntityPwdEdit extends HRDataBaseEdit {

    /**
     * Key of the confirm button, used both to register the click listener and to recognise that
     * button in click.
     */
    private static final String BTN_OK = "btnok";
    private static final String ENTITY_PWD = "entitypwd";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(BTN_OK);
    }


    /**
     * Returns true only when every check passes; otherwise it shows one tip and returns false. The
     * blank check runs first, so the helper checks never receive null or empty input. Any entry
     * longer than 6 characters, for example a 7-character one, fails on the length test before any
     * helper runs.
     */
    private boolean verifyPassword(String entityPwd) {
        IFormView view = this.getView();
        if (StringUtils.isBlank(entityPwd)) {
            view.showTipNotification(ResManager.loadKDString("密码不能为空。", HiesExportRes.EntityPwdEdit_1.resId(), "hrmp-hies-export", new Object[0]));
        } else if (entityPwd.length() > 6 || !CheckPwdHelper.checkPwdLegal(entityPwd) || CheckPwdHelper.isContainChinese(entityPwd) || !CheckPwdHelper.check6BitPwdRule(entityPwd)) {
            view.showTipNotification(ResManager.loadKDString("不符合密码规则（密码必须为6位且包含大小写字母、数字、特殊字符）。", HiesExportRes.EntityPwdEdit_2.resId(), "hrmp-hies-export", new Object[0]));
        } else {
            return true;
        }
        return false;
    }

    /**
     * The password is read for every click, but only the confirm button acts on it; other controls
     * fall through to the base handling.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        String key = ((Control) source).getKey();
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String entityPwd = (String) this.getModelVal(ENTITY_PWD);
        if (BTN_OK.equals(key)) {
            // Validation comes before TplInfo is built, so a rejected password starts no export.
            if (!verifyPassword(entityPwd)) {
                return;
            }
            // The template info arrives as a fastjson JSON value and is converted into a new
            // TplInfo before the password is set on it.
            TplInfo tplInfo= JSONObject.toJavaObject((JSON) formShowParameter.getCustomParam("tplInfo"), TplInfo.class);
            tplInfo.setEntityPwd(entityPwd);
            String extParam = (String) formShowParameter.getCustomParam("extParam");
            String formId = (String) formShowParameter.getCustomParam("formId");
            String queryEntityId = (String) formShowParameter.getCustomParam("queryEntityId");
            String customFileName = (String) formShowParameter.getCustomParam("customFileName");
            ExportUtil.showProgressForm(tplInfo, view, extParam, customFileName, formId, queryEntityId);
            // Closes only after the progress form has been requested from this view.
            view.close();
        }
    }


    /**
     * Adds nothing beyond the base data binding.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
}
