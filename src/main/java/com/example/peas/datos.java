package com.example.peas;

/**
 * The previous readings of a pump's three meters, as the backend returns them.
 */
public class datos {
    private int id;
    private String B1;
    private String B2;
    private String B3;

    public datos(int id, String B1, String B2, String B3) {
        this.id = id;
        this.B1 = B1;
        this.B2 = B2;
        this.B3 = B3;
    }

    public String getB1() {
        return B1;
    }

    public String getB2() {
        return B2;
    }

    public String getB3() {
        return B3;
    }
}
