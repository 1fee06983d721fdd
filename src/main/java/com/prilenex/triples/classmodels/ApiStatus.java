package com.prilenex.triples.classmodels;

/** The outcome of one server request: its name and "success" or "error ...". */
public class ApiStatus {
    /**
     * Both fields are fixed once constructed; nothing here changes them.
     */
    private final String name;
    private final String status;

    public ApiStatus(String name, String status) {
        this.name = name;
        this.status = status;
    }

    public String getName() { return name; }
    public String getStatus() { return status; }
}
