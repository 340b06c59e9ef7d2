// Stands in for the platform's ORM: counts and queries over the host's records.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, "id", filters).size();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return new DataSet(QueryServiceHelper.query(entityName, selectFields, filters, orderBys, top));
    }
}
