package com.rallaria.linkbell.sdk.activity;

import android.util.Log;

import com.rallaria.linkbell.sdk.model.RemoteVideoListItemInfo;

class VthreeRemoteSdCardActivity$10 implements VthreeRemoteSdCardActivity.stopVideoListener{
	final VthreeRemoteSdCardActivity mActivity;
	final int mPos;
	
	VthreeRemoteSdCardActivity$10(VthreeRemoteSdCardActivity activity, int pos){
		mActivity =activity;
		mPos = pos;
	}

	@Override
	public void stoped() {
		Log.e("tanyi", "等待停止回放");
		if(mPos< mActivity.mVideoList.size())
		{
			mActivity.switchVideo(((RemoteVideoListItemInfo) mActivity.mVideoList.get(mPos)).mVideoName, false);
		}
	
	
	}

}
