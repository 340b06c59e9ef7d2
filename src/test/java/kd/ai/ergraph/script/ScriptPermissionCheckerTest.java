package kd.ai.ergraph.script;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.HostData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ScriptPermissionCheckerTest {

    @BeforeAll
    @AfterAll
    static void reset() {
        HostData.load(null);
    }

    @Test
    void repositoryQueryChecksEntityFieldsAndRows() {
        assertEquals("No permission to query entity: demo_material",
                assertThrows(SecurityException.class, () -> ScriptRepository.query("demo_material", "id")).getMessage());
        assertEquals("No permission to read fields: [phone] on entity: demo_customer",
                assertThrows(SecurityException.class, () -> ScriptRepository.query("demo_customer", "id,name,phone")).getMessage());
        assertEquals(3, ScriptRepository.query("demo_customer", "id,name").size());
        // the data rule joins the script's own filter
        assertEquals(List.of(1001L, 1002L), ScriptRepository.query("demo_salesorder", "id", new QFilter("amount", ">", 20000))
                .stream().map(r -> r.getLong("id")).sorted().collect(Collectors.toList()));
    }
}
