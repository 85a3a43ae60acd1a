/*
 * Stand-in for the outside sync library (com.baidu.bsfs): one entry an update changed in the local
 * storage. operator: INSERT (new here), UPDATE or DELETE.
 */
package com.baidu.bsfs;

public class Changed {

    public static final int INSERT = 1;

    public static final int UPDATE = 2;

    public static final int DELETE = 3;

    public String key;

    public int operator;

    public Changed(String key, int operator) {
        this.key = key;
        this.operator = operator;
    }

    @Override
    public String toString() {
        return key + (operator == INSERT ? " +" : operator == DELETE ? " -" : " ~");
    }
}
