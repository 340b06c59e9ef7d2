// Stands in for the platform's metadata service: the host forms of the host data.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;

public final class MetadataServiceHelper {
    /**
     * The form's metadata, or null when the host data has no such form.
     */
    public static MainEntityType getDataEntityType(String formId) {
        JSONObject form = HostData.get().getJSONObject("forms").getJSONObject(formId);
        return form == null ? null : new MainEntityType(formId, form);
    }
}
