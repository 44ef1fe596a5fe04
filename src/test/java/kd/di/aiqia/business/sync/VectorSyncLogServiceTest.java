/*
 * Checks that saveSyncLog stores one aiqa_synclog row per call and returns the batch id it was
 * given. The remark is 300 characters: 5 for "同步失败:" plus 295 "x". It is expected to be cut to its
 * first 253 characters in remark, while remark_tag keeps it whole. conunt holds 8 + 2 = 10. The
 * status is "0" for a failure and "1" for a success. Bill numbers run SYNCLOG-0001, then 0002, in
 * call order.
 */
package kd.di.aiqia.business.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class VectorSyncLogServiceTest {

    @BeforeEach
    void setUp() {
        H2Host.boot();
    }

    /**
     * Finds the row by its sync batch, the value each saveSyncLog call passed last.
     */
    private static DynamicObject log(long syncBatch) {
        return BusinessDataServiceHelper.loadSingle("aiqa_synclog", "billno,conunt,remark,remark_tag,syncsttus",
                new QFilter[]{new QFilter("syncbatch", "=", syncBatch)});
    }

    @Test
    void saveSyncLogCutsALongRemarkAndNumbersTheBill() {
        VectorSyncLogService service = new VectorSyncLogService();
        String remark = "同步失败:" + "x".repeat(295);

        assertEquals(77L, service.saveSyncLog(false, 8, 2, remark, 77L));
        assertEquals(78L, service.saveSyncLog(true, 5, 0, "ok", 78L));

        DynamicObject failed = log(77L);
        assertEquals("SYNCLOG-0001", failed.getString("billno"));
        assertEquals(10, failed.getInt("conunt"));
        assertEquals(remark.substring(0, 253), failed.getString("remark"));
        assertEquals(remark, failed.getString("remark_tag"));
        assertEquals("0", failed.getString("syncsttus"));
        DynamicObject succeeded = log(78L);
        assertEquals("SYNCLOG-0002", succeeded.getString("billno"));
        assertEquals("ok", succeeded.getString("remark"));
        // A short remark leaves remark_tag empty rather than null.
        assertEquals("", succeeded.getString("remark_tag"));
        assertEquals("1", succeeded.getString("syncsttus"));
    }
}
