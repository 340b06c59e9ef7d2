// Stands in for the platform vector database query parameters: collection, offset, limit, fields, filter.
package kd.ai.vdb;

public class QueryParameters {

    final String collection;
    final int offset;
    final int limit;
    final String[] fields;
    final Filter filter;

    public QueryParameters(String collection, int offset, int limit, String[] fields, Filter filter) {
        this.collection = collection;
        this.offset = offset;
        this.limit = limit;
        this.fields = fields;
        this.filter = filter;
    }
}
