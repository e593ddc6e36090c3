// Stand-in for the HR library's list data provider for query entities; reads like the standard one here.
package kd.hr.hbp.business.service.query.ksql;

import kd.bos.mvc.list.ListDataProvider;

public class KsqlListDataProvider extends ListDataProvider {
}
