package kd.di.aiqia.common.entity.chat;

import java.util.List;

import kd.di.aiqia.common.entity.customer.Customer;

/**
 * Content of a "customer-radio" message: the customers to choose from and the chosen one (value).
 */
public class CustomerMsg {
    private Customer value;
    private List<Customer> list;

    public Customer getValue() {
        return value;
    }

    public void setValue(Customer value) {
        this.value = value;
    }

    public List<Customer> getList() {
        return list;
    }

    public void setList(List<Customer> list) {
        this.list = list;
    }
}
