/*
 * Holds the RTMP push URL that ECRtmpPushInfoSetCommand sends and ECRtmpPushInfoGetCommand fills
 * from a reply.
 */
package com.rallaria.easycamsdk;

/**
 *P2P获取设置RTMP推流地址使用
 */
public class ECRtmpInfoParam {
	
	private String mPushUrl;
	public String getPushUrl() {
		return mPushUrl;
	}

	public void setPushUrl(String pushUrl) {
		this.mPushUrl = pushUrl;
	}

}
