// Stands in for the platform's request context: the current user of the host data ("user").
package kd.bos.context;

import kd.bos.servicehelper.HostData;

public final class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private RequestContext() {
    }

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return HostData.get().getJSONObject("user").getLongValue("id");
    }
}
