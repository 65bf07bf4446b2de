/*
 * Base screen that removes the window title and leaves layout setup to subclasses through
 * initView. A subclass whose layout includes the custom title bar calls initTitleBar after setting
 * its content view. That call finds the bar's views, makes this activity their click listener and
 * hides the right setting button. onClick then routes the back button to onClickTitleBack, which
 * finishes by default, and the setting button to the empty onClickSettingTitleRight hook.
 */
package talrovik.drug.syscontrol;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import talrovik.drug.R;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    private View mTitleView;

    private TextView mMidView;

    private ImageView mLeftView;

    private ImageView mRightViewSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content is added, so it comes before initView,
        // where subclasses set their layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initView(savedInstanceState);
    }

    protected abstract void initView(Bundle savedInstanceState);

    /**
     * The title bar views are looked up on each call, so this only takes effect once the
     * subclass's content view contains cus_title_bar; a null title keeps the text from the layout.
     */
    protected void initTitleBar(String title) {
        _init();
        if (title != null && mMidView != null)
            mMidView.setText(title);
    }

    protected void initTitleBar(int resId) {
        _init();
        // Valid resource ids are positive, so 0 or a negative id leaves the title text unchanged.
        if (resId > 0 && mMidView != null)
            mMidView.setText(resId);
    }

    private void _init() {
        mTitleView = findViewById(R.id.cus_title_bar);
        if (mTitleView != null) {
            mTitleView.setVisibility(View.VISIBLE);

            mLeftView = (ImageView) findViewById(R.id.title_left_btn);
            mLeftView.setOnClickListener(this);

            mMidView = (TextView) findViewById(R.id.tvTitle);

            mRightViewSetting = (ImageView) findViewById(R.id.title_right_setting_btn);
            mRightViewSetting.setOnClickListener(this);
        }
        // Runs even when no title bar was found; in that case the setting button field is still
        // null and the call does nothing.
        setRightSettingBtnVisibility(View.GONE);
    }

    public void setRightSettingBtnVisibility(int visibility) {
        if (mRightViewSetting != null) {
            mRightViewSetting.setVisibility(visibility);
        }
    }

    public final ImageView getRightViewSetting() {
        return mRightViewSetting;
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view fall through with no action, so a subclass that overrides
        // onClick must call super to keep the title bar buttons working.
        switch (v.getId()) {
            case R.id.title_left_btn: {
                onClickTitleBack();
                break;
            }

            case R.id.title_right_setting_btn: {
                onClickSettingTitleRight();
                break;
            }
        }
    }

    protected void setHeadTitle(String strTitle) {
        // Does nothing until initTitleBar has found the title view.
        if (mMidView != null)
            mMidView.setText(strTitle);
    }

    protected void onClickTitleBack() {
        finish();
    }

    /**
     * Empty hook; the button starts hidden, so a subclass must also call
     * setRightSettingBtnVisibility(View.VISIBLE) for a user to reach it.
     */
    protected void onClickSettingTitleRight() {
    }

}
