// Stand-in for the platform's list display options of a user.
package kd.bos.entity.list.option;

public class ListUserOption {
    private boolean showZero;

    public boolean isShowZero() {
        return showZero;
    }

    public void setShowZero(boolean showZero) {
        this.showZero = showZero;
    }
}
