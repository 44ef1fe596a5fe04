/*
 * Declares storage for daily customer-material average prices. It covers saving one record,
 * deleting a date range, listing a recent window, and reading the minimum, maximum, latest, or
 * last-before-a-date value for one pair.
 */
package kd.di.aiqia.business.job.repository;

import java.util.Date;
import java.util.List;

import kd.di.aiqia.business.job.bo.AvgPriceOfCustomerMaterialsBO;
import kd.di.aiqia.business.job.dataobject.AvgPriceCustomerMaterialsDO;

public interface AvgPriceOfCustomerMaterialsRepository {
    void save(AvgPriceOfCustomerMaterialsBO src);

    /**
     * The implementation deletes rows whose business date is at or after beginBizDate and strictly
     * before endBizDate.
     */
    void deleteCertainDate(Date beginBizDate, Date endBizDate);

    List<AvgPriceCustomerMaterialsDO> queryAvgPriceOfCustomerMaterials(int daysBefore,
                                                                       Long customerId, Long materialId);

    AvgPriceCustomerMaterialsDO getMaxAvgPrice(Long customerId, Long materialId);

    AvgPriceCustomerMaterialsDO getMinAvgPrice(Long customerId, Long materialId);

    AvgPriceCustomerMaterialsDO getLatestAvgPrice(Long customerId, Long materialId);

    AvgPriceCustomerMaterialsDO queryAvgPriceBeforeSomeDay(Date before, Long customerId, Long materialId);

}
