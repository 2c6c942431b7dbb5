package tech.ixnolio.bcore.sdb;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import tech.ixnolio.bcore.mo.RecordSet;
import tech.ixnolio.qson.JSON;
import tech.ixnolio.qson.JSONObject;

class SdbTest {

    @Test
    void bothQueryForms() throws Exception {
        ISdb sdb = new Sdb(Paths.get(getClass().getResource("/sdb").toURI()).toString(), "u", "p");
        // order as FnSdb.setOrder("age-1,name") builds it; page 2 of size 2
        JSONObject order = new JSONObject().fluentPut("age-1", -1).fluentPut("name", 1);
        JSONObject select = new JSONObject().fluentPut("name", null);
        RecordSet rs = sdb.query("shop", "users", JSON.parseObject("{\"city\":\"Oslo\"}"), select, order, null, 2, 2);
        assertEquals("{\"total\":3,\"page\":2,\"size\":2,\"data\":[{\"name\":\"dan\"}]}", rs.toTable().toJSONString());
        assertEquals(5, sdb.query("shop", "users", null, null, null, null, 0, 0).size());

        rs = sdb.query("select name, age from shop.users where city = 'Rome' and age = 52", 0, 0);
        assertEquals("[{\"name\":\"o'hara\",\"age\":52}]", rs.toJSONString());
        rs = sdb.query("SELECT * FROM shop.users WHERE name = 'o''hara'", 1, 10);
        assertEquals("Rome", rs.getString("city"));
        assertEquals(5, sdb.query("select * from shop.users", 1, 2).toTable().getInteger("total"));
        assertThrows(IllegalArgumentException.class, () -> sdb.query("select * from shop.users where age > 3", 0, 0));
    }
}
