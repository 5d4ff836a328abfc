/*
 * A dialog that shows a grid of share targets and a cancel button. setShareModel builds the Umeng
 * controller from a ShareModel. A grid tap maps the cell position to a SHARE_MEDIA platform, posts
 * the share with the stored post listener and then dismisses. Until setShareModel has been given a
 * non-null model, taps only close the dialog.
 */
package com.jalrevex.sun.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.jalrevex.sun.R;
import com.jalrevex.sun.module.ShareModel;
import com.jalrevex.sun.ui.ShareAdapter;
import com.jalrevex.sun.util.UMShareHelper;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

public class ShareBox extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {

    private Activity mActivity;
    private GridView mShareGridView;
    private ShareAdapter mShareAdapter;
    private View mBtnCancel;

    private SocializeListeners.SnsPostListener mListener;


    /**
     * This stays null until setShareModel gets a non-null model, and a later null model keeps the
     * previous controller.
     */
    public UMSocialService mController;

    public ShareBox(Activity activity) {
        super(activity, R.style.Theme_ShareDialog);
        this.mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views are made here rather than in the constructor, so they exist only once the
        // dialog has been created.
        setContentView(R.layout.share_box_layout);
        mShareGridView = (GridView) findViewById(R.id.gv_share);
        mShareAdapter = new ShareAdapter(getContext());
        mShareGridView.setAdapter(mShareAdapter);
        mShareGridView.setOnItemClickListener(this);
        mBtnCancel = findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions 0 to 3 must match the adapter's item order; any other position shares nothing
        // but still dismisses.
        switch (position) {
            case 0://qq
                share(SHARE_MEDIA.QQ);
                break;
            case 1://qzone
                share(SHARE_MEDIA.QZONE);
                break;
            case 2://wechat
                share(SHARE_MEDIA.WEIXIN);
                break;
            case 3://wechatmoments
                share(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
        }
        dismiss();
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * 公用方法，如果要使用分享功能，必须先调用此方法初始化
     */
    public void setShareModel(ShareModel model) {
        if (model != null) {
            mController = UMShareHelper.getUMController(mActivity, model.getShareName(), model.getTitle(), model.getText(), model.getUrl(), null);
        }
    }

    public void share(SHARE_MEDIA shareMedia) {
        if (mController != null) {
            // mListener may be null if setSnsPostListener was never called.
            mController.postShare(mActivity, shareMedia, mListener);
        }
    }

    public SocializeListeners.SnsPostListener getSnsPostListener() {
        return mListener;
    }

    public void setSnsPostListener(SocializeListeners.SnsPostListener listener) {
        this.mListener = listener;
    }
}
