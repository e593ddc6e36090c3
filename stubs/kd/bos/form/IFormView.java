// Stand-in for the platform's form view interface: what a form plugin can ask of the form it runs in.
package kd.bos.form;

import java.util.Map;

public interface IFormView {
    String getPageId();

    <T> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    PageCache getPageCache();

    void showTipNotification(String text);

    void showErrorNotification(String text);

    void showSuccessNotification(String text);

    void showMessage(String text);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, Object type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void close();

    void download(String url);

    void sendFormAction(IFormView view);

    void showForm(FormShowParameter parameter);

    <T> T getService(Class<T> type);
}
