package kd.bos.db;

/**
 * Stand-in for the platform's database route: names a data source (here only "aidb").
 */
public record DBRoute(String routeKey) {
    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
