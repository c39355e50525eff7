/*
 * Holds the four fields read from an ID card, with getters and no setters. It is Serializable so
 * RectPhoto can put it in a result Intent under "cardinfo".
 */
package com.soldalio.jdsmdj.jd.tuiri_ocr;

import java.io.Serializable;

/*
 * 身份证识别结果，由 RectPhoto 放在 "cardinfo" 里返回
 */
public class CardInfo implements Serializable {

	private String name;     //姓名
	private String cardNum;  //公民身份号码
	private String folk;     //民族
	private String address;  //住址

	/**
	 * RectPhoto passes the engine's answer[0] to answer[3] in this order.
	 */
	public CardInfo(String name, String cardNum, String folk, String address) {
		this.name = name;
		this.cardNum = cardNum;
		this.folk = folk;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public String getCardNum() {
		return cardNum;
	}

	public String getFolk() {
		return folk;
	}

	public String getAddress() {
		return address;
	}
}
