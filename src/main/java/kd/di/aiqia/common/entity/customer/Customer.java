/*
 * Holds a customer shown in the chat, with every field (the id included) kept as text and set
 * through setters; there is no logic and no check, so any field may be null.
 */
package kd.di.aiqia.common.entity.customer;

/**
 * A customer as shown in the chat; the id is the bd_customer primary key as text.
 */
public class Customer {
    /**
     * Kept as text, so comparing it with a numeric key needs a conversion first.
     */
    private String id;
    private String name;
    private String number;
    private String phoneNumber;
    private String address;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
