/*
 * Seeds two phone-to-URL rows in t_aiqa_tenant_url and checks that getUrl answers the URL stored
 * for a known phone and an empty string, not null, for a phone with no row.
 */
package kd.di.aiqia.business.wechat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.H2Host;

class TenantServiceTest {

    @BeforeEach
    void setUp() throws SQLException {
        H2Host.boot();
        // H2Host.boot runs first, so the table exists before the insert.
        try (Statement statement = H2Host.connection().createStatement()) {
            statement.execute("INSERT INTO t_aiqa_tenant_url (fid, fphonenumber, furl) VALUES "
                    + "(1, '13800000000', 'https://tenant-a.example/ierp'), (2, '13900000000', 'https://tenant-b.example/ierp')");
        }
    }

    @Test
    void getUrlAnswersThePhonesTenantOrEmpty() {
        TenantService service = new TenantService();
        assertEquals("https://tenant-b.example/ierp", service.getUrl("13900000000"));
        assertEquals("", service.getUrl("13111111111"));
    }
}
