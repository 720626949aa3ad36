/*
 * Pairs a recognized phone number with how many times it was recognized; sum starts at 0.
 */
package com.talranor.ocr.model;

/**
 * 手机号识别候选：号码及识别到的次数
 */
public class PhoneOCRTemp {

    private String phone; // 识别到的手机号
    private int sum; // 识别到的次数

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getSum() {
        return sum;
    }

    public void setSum(int sum) {
        this.sum = sum;
    }
}
