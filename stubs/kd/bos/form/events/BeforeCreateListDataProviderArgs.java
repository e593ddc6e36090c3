// Stand-in for the platform's event before a list creates its data provider.
package kd.bos.form.events;

import kd.bos.entity.list.IListDataProvider;

public class BeforeCreateListDataProviderArgs {
    private IListDataProvider listDataProvider;

    public IListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(IListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
