/*
 * Holds one device record whose fields are named after the endpoint's snake_case JSON keys. Every
 * field has a setter, but only device_id can be read back through a getter, so the other values
 * are written into the object and never read back through it here.
 */
package com.talretor.securebrowser.vpn.controller.model;

/**
 * One device of the user's account, as listed by the devices endpoint; keyed by its device_id.
 */
public class Device {
    private String id;
    private String type;
    private String device_name;
    /**
     * The only field with a getter, and the key the record is known by.
     */
    private String device_id;
    private String status;
    private String ip_address;
    private String last_seen_date;
    private String registration_date;

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setIp_address(String ip_address) {
        this.ip_address = ip_address;
    }

    public void setLast_seen_date(String last_seen_date) {
        this.last_seen_date = last_seen_date;
    }

    public void setRegistration_date(String registration_date) {
        this.registration_date = registration_date;
    }
}
