/*
 * Plain holder with getters and setters for a response: a code and message pair, a signature
 * string, and a status record of flags with their URLs.
 */
package com.cx.again.bean;

public class GsonBean {
	/** 返回码 */
	private public_response responseBean;
	/** 签名 */
	private String sign;
	/** 统计open/gps状态*/
	private tj_gps_response tj_Bean;
	
	/**
	 * 签名
	 */
	public void setSign(String sign) {
		this.sign = sign;
	}
	public String getSign() {
		return sign;
	}
    
	/**
	 * 返回码
	 */
	public public_response getresponse() {
		return responseBean;
	}
	public void setresponse(public_response responseBean) {
		this.responseBean = responseBean;
	}
    
	public tj_gps_response gettjResponse(){
		return tj_Bean;
	}
	
	public void setTjresponse(tj_gps_response tj_bean){
		tj_Bean = tj_bean;
	}
	
	
    //打开状态及跳转地址
	public class tj_gps_response{
		public String sub_code;
		public String sub_msg;
		public int is_binding;
		public int is_tjopen;
		public int is_openadv;
		public String bindingurl;
		public String openadvurl;
	}
	
	/**
	 * Both nested types are non-static inner classes, so each instance needs an enclosing
	 * GsonBean, as in outer.new public_response().
	 */
	public class public_response {
		public int code;
		public String msg;
	}

}
