/*
 * Exercises CustomerService against the H2 data: paged queries of audited customers by name with a
 * total count, creation that saves a customer and leaves it audited, and parsing a model's fenced
 * JSON reply into a Customer. setUp boots the database, sets a fresh RequestContext and clears
 * prompt replies before every test.
 */
package kd.di.aiqia.business.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Host;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.gai.GaiPromptService;
import kd.di.aiqia.common.entity.PageData;
import kd.di.aiqia.common.entity.customer.Customer;

class CustomerServiceTest {

    private final CustomerService service = new CustomerService();

    @BeforeEach
    void setUp() {
        H2Host.boot();
        RequestContext.set(new RequestContext());
        GaiPromptService.clear();
    }

    private static List<String> ids(PageData<Customer> page) {
        return page.getData().stream().map(Customer::getId).collect(Collectors.toList());
    }

    @Test
    void queryCustomerPagesTheOrgsAuditedCustomersWithTheTotal() {
        // 有限公司: 2001-2003 audited, 2006 only saved; newest modified first.
        PageData<Customer> first = service.queryCustomer("有限公司", 1, 2);
        assertEquals(List.of("2003", "2002"), ids(first));
        // The total counts every match, 3, not just the 2 on this page; page 2 of size 2 holds the
        // remaining one.
        assertEquals(3, first.getTotalCount());
        assertEquals("0755-83330003", first.getData().get(0).getPhoneNumber());
        assertEquals(List.of("2001"), ids(service.queryCustomer("有限公司", 2, 2)));
        // An empty name matches all five audited customers.
        assertEquals(5, service.queryCustomer("", 1, 15).getTotalCount());

        // A negative page number is rejected with a KDBizException rather than giving an empty
        // page.
        KDBizException error = assertThrows(KDBizException.class, () -> service.queryCustomer("有限公司", -1, 2));
        assertEquals("参数错误", error.getMessage());
    }

    @Test
    void createCustomerSavesSubmitsAndAuditsThroughTheOpenApi() {
        Customer created = service.createCustomer("宁波远东机械有限公司", "13700000007", "宁波市海曙区1号");
        assertEquals("CUS-0007", created.getNumber());
        assertEquals("13700000007", created.getPhoneNumber());
        DynamicObject row = BusinessDataServiceHelper.loadSingle(Long.valueOf(created.getId()), "bd_customer");
        // Status C marks the new customer as audited. It is created under org 100000 and can be
        // found by a query straight away.
        assertEquals("C", row.getString("status"));
        assertEquals(100000L, row.getDynamicObject("createorg").getLong("id"));
        assertEquals(List.of(created.getId()), ids(service.queryCustomer("宁波", 1, 10)));

        // A second customer with the same name, and a customer with an empty name, are both
        // refused with a message.
        assertEquals("已存在相同的客户名称。",
                assertThrows(KDBizException.class, () -> service.createCustomer("宁波远东机械有限公司", "", "")).getMessage());
        assertEquals("客户名称不能为空。", assertThrows(KDBizException.class, () -> service.createCustomer("", "", "")).getMessage());
    }

    @Test
    void parseInputReadsTheModelsFencedJson() {
        long promptId = 2109394894740009984L;
        GaiPromptService.reply(promptId, "张三",
                "```json\n{\"name\":\"张三五金\",\"bizpartner_phone\":\"13912345678\",\"bizpartner_address\":\"南京市鼓楼区\"}\n```");
        // An empty fence holds no JSON, so parseInput returns null for this input.
        GaiPromptService.reply(promptId, "nothing", "``````");
        Customer parsed = service.parseInput("新客户张三五金，电话13912345678，地址南京市鼓楼区");
        assertEquals("张三五金", parsed.getName());
        assertEquals("13912345678", parsed.getPhoneNumber());
        assertEquals("南京市鼓楼区", parsed.getAddress());
        assertNull(parsed.getId());
        assertNull(service.parseInput("nothing"));
    }
}
