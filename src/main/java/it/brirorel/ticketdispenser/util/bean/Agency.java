/*
 * Plain mutable bean for an agency: id, name, PIN, token and an offline counter, each with a
 * getter and setter and no checks on the values set.
 */
package it.brirorel.ticketdispenser.util.bean;

import java.io.Serializable;

/**
 * Bean dell'agenzia (comune) associata al tablet; viaggia negli Intent come extra "agency".
 */
public class Agency implements Serializable {

    private String id;
    private String name;
    private String pin;
    private String token;
    /**
     * An Integer rather than an int, so it is null until set, and unboxing it before then throws a
     * NullPointerException.
     */
    private Integer counterOffLine;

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

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Integer getCounterOffLine() {
        return counterOffLine;
    }

    public void setCounterOffLine(Integer counterOffLine) {
        this.counterOffLine = counterOffLine;
    }
}
