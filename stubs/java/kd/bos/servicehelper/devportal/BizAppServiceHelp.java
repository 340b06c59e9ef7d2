// Stands in for the platform's app service: app ids by app number ("apps" of the host data).
package kd.bos.servicehelper.devportal;

import kd.bos.servicehelper.HostData;

public final class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String appNumber) {
        return HostData.get().getJSONObject("apps").getString(appNumber);
    }
}
