/*
 * Holds a locker sub-box's id, number and available slot count; ableCount is an Integer, so it
 * stays null until set.
 */
package com.talranor.ocr.model;

/**
 * 快递柜子箱
 */
public class SubBox {

    private String id; // 子箱id
    private String no; // 子箱编号
    private Integer ableCount; // 可用格子数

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

    public Integer getAbleCount() {
        return ableCount;
    }

    public void setAbleCount(Integer ableCount) {
        this.ableCount = ableCount;
    }
}
