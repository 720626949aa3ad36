/*
 * Holds a locker's id and number as strings, both null until set.
 */
package com.talranor.ocr.model;

/**
 * 快递柜
 */
public class Box {

    private String id; // 柜子id
    private String no; // 柜子编号

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }
}
