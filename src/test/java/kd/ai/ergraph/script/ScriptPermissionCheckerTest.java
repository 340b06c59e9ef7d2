/*
 * Checks that ScriptRepository.query applies user 10001's permissions from the host data. It
 * refuses an entity the user may not use and a field list that names a forbidden field, and it
 * adds the data rule to the script's own filter. When a permission lookup fails, it refuses rather
 * than allows. Host data is reloaded before and after each test because the tests change it in
 * place.
 */
package kd.ai.ergraph.script;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.HostData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ScriptPermissionCheckerTest {

    @BeforeEach
    @AfterEach
    void reset() {
        HostData.load(null);
    }

    @Test
    void repositoryQueryChecksEntityFieldsAndRows() {
        assertEquals("No permission to query entity: demo_material",
                assertThrows(SecurityException.class, () -> ScriptRepository.query("demo_material", "id")).getMessage());
        assertEquals("No permission to read fields: [phone] on entity: demo_customer",
                assertThrows(SecurityException.class, () -> ScriptRepository.query("demo_customer", "id,name,phone")).getMessage());
        // Spaces around field names are dropped before the check, so " phone" is refused just like
        // "phone".
        assertEquals("No permission to read fields: [phone] on entity: demo_customer",
                assertThrows(SecurityException.class, () -> ScriptRepository.query("demo_customer", "id, phone")).getMessage());
        // Three customers are readable when only id and name are asked for; next, orders 1001 and
        // 1002 are the only rows that pass both amount > 20000 and the data rule.
        assertEquals(3, ScriptRepository.query("demo_customer", "id,name").size());
        // the data rule joins the script's own filter
        assertEquals(List.of(1001L, 1002L), ScriptRepository.query("demo_salesorder", "id", new QFilter("amount", ">", 20000))
                .stream().map(r -> r.getLong("id")).sorted().collect(Collectors.toList()));
    }

    @Test
    void repositoryQueryRefusesWhenThePermissionLookupFails() {
        JSONObject permissions = HostData.get().getJSONObject("permissions").getJSONObject("10001");
        // a data rule the permission service cannot read
        permissions.getJSONObject("dataRules").put("demo_salesorder", 1);
        // An unreadable data rule makes even the entity check refuse, with the entity message.
        assertEquals("No permission to query entity: demo_salesorder",
                assertThrows(SecurityException.class, () -> ScriptRepository.query("demo_salesorder", "id")).getMessage());
        // no app ids: the app lookup of the field rules fails
        HostData.get().remove("apps");
        // Without app ids the message names no fields, because the field rules could not be read.
        assertEquals("No permission to read fields on entity: demo_customer",
                assertThrows(SecurityException.class, () -> ScriptRepository.query("demo_customer", "id,name")).getMessage());
        // a form node of the usable entities that is no object
        permissions.getJSONArray("usableEntities").getJSONObject(0).getJSONArray("children").getJSONObject(0).getJSONArray("children").add("x");
        // A malformed form node refuses an entity that the earlier test reads without trouble.
        assertEquals("No permission to query entity: demo_customer",
                assertThrows(SecurityException.class, () -> ScriptRepository.query("demo_customer", "id")).getMessage());
    }
}
