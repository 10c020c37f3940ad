package com.ibm.security.krb5.internal.ccache;

/**
 * The header of a version 0x0504 credentials cache: what is left of its
 * length after the tags read, the last tag, and the time offset of tag 1
 * (the KDC's clock minus ours, in seconds and microseconds), if any.
 */
public class CCacheHeader {
    public int length;
    public int tag;
    public Integer seconds;
    public Integer microseconds;

    public CCacheHeader(int length, int tag, Integer seconds,
                        Integer microseconds) {
        this.length = length;
        this.tag = tag;
        this.seconds = seconds;
        this.microseconds = microseconds;
    }
}
