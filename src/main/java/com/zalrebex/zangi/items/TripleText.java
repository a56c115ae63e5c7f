package com.zalrebex.zangi.items;

/** Three texts of a row (blocked contacts: name, number type, number). */
public class TripleText {
    private final String first;
    private final String second;
    private final String third;

    public TripleText(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    public String getThird() {
        return third;
    }
}
