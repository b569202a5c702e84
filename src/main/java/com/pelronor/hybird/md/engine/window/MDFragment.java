/*
 * Base window for the back stack, wrapping its view in a SwipeBackLayout so a swipe can close it.
 * onActivityCreated sets a default background, builds the swipe layout and a no-op animation, and
 * fetches the activity's MDFragmentManager, which every navigation method here (pop, startWindow,
 * findFragment, popForSwipeBack) delegates to, so none of them work before that callback. The
 * mLocking flag, raised while a swipe closes the window, makes onCreateAnimation return the no-op
 * animation. Shown and hidden state comes from onHiddenChanged and from onResume when this
 * fragment is top of the stack; subclasses extend onFragmentShow and onHidden.
 */
package com.pelronor.hybird.md.engine.window;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelronor.WebViewCacheUtil;
import com.pelronor.OrientationCallback;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDAnimation;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.widget.SwipeBackLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * 回退栈中的window基类，支持侧滑关闭
 */
public class MDFragment extends BaseFragment implements ISwipeBackFragment {

    /**
     * 标准模式
     */
    public static final int STANDARD = 0;

    /**
     * 栈顶复用
     */
    public static final int SINGLETOP = 1;

    /**
     * 栈内复用
     */
    public static final int SINGLETASK = 2;

    /**
     * These match the values of Activity.RESULT_OK and Activity.RESULT_CANCELED.
     */
    public static final int RESULT_OK = -1;

    public static final int RESULT_CANCELED    = 0;


    /**
     * Public and also written by setmLocking and setLockable; while true, transitions use the
     * no-op animation.
     */
    public boolean mLocking = false;

    @IntDef({STANDARD, SINGLETOP, SINGLETASK})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LaunchMode {
    }

    /**
     * Returned by getRequestCode and starts at 0.
     */
    private int mRequestCode = 0;


    private int mResultCode = RESULT_CANCELED;

    /**
     * Set together with mResultCode by setFramgentResult.
     */
    private Bundle mResultBundle;

    /**
     * Stored by putNewbundle and read back through getNewBundle.
     */
    private Bundle mNewBundle;

    private Animation mNoAnim;

    private SwipeBackLayout mSwipeBackLayout;

    protected boolean fragmentIsShow = false;

    /**
     * Assigned only when the host activity implements OrientationCallback.
     */
    private OrientationCallback submit = null;
    protected MDFragmentManager mdFragmentManager;
    private boolean pauseFlag = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if (view != null) {
            // A clickable view consumes touches, so taps do not fall through to the window
            // beneath.
            view.setClickable(true);
        }
        initFragmentBackground(view);

        onFragmentCreate();
        if (view != null) {
            view.setClickable(true);
        }
        // Navigation methods in this class depend on this field, which is assigned here.
        mdFragmentManager = mActivity.getMdFragmentManager();
        if (getActivity() instanceof OrientationCallback) {
            submit = (OrientationCallback) getActivity();
        }
    }

    /**
     * Relies on mSwipeBackLayout built by onFragmentCreate during onActivityCreated.
     */
    protected View attachToSwipeBack(View view) {
        mSwipeBackLayout.attach(this, view);
        return mSwipeBackLayout;
    }


    private void onFragmentCreate() {
        // Loaded once so onCreateAnimation can return it while the window is locked.
        mNoAnim = AnimationUtils.loadAnimation(getActivity(), MDResourcesUtil.getResAnimID("loading_no_anim"));
        mSwipeBackLayout = new SwipeBackLayout(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mSwipeBackLayout.setLayoutParams(params);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return isLocking() ? mNoAnim : super.onCreateAnimation(transit, enter, nextAnim);
    }

    protected void initFragmentBackground(View view) {
        // A background already set on the view is kept; only a missing one is replaced by the
        // theme's window background.
        if (view != null && view.getBackground() == null) {
            int background = getWindowBackground();
            view.setBackgroundResource(background);
        }
    }

    protected int getWindowBackground() {
        TypedArray typedArray = mActivity.getTheme().obtainStyledAttributes(
                new int[]{
                        android.R.attr.windowBackground
                });
        // When the theme has no such attribute the id is 0, and setBackgroundResource(0) leaves
        // the view without a background.
        int background = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return background;
    }

    public boolean ismLocking() {
        return mLocking;
    }

    public void setmLocking(boolean mLocking) {
        this.mLocking = mLocking;
    }

    /**
     * 侧滑关闭
     */
    public void popForSwipeBack() {

        // The lock makes the closing transition skip its animation, and caches are cleared before
        // the window leaves the stack.
        mLocking = true;
        //清除mdbrowser缓存
        remvoeMDBrowserCache();
        mdFragmentManager.closeCurrentWindow();
        mLocking = false;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public Bundle getResultBundle() {
        return mResultBundle;
    }

    /**
     * window返回结果的回调
     *
     * @param requestCode
     * @param resultCode
     * @param bundle
     */
    protected void onFragmentResult(int requestCode, int resultCode, Bundle bundle) {
    }

    public void setFramgentResult(int resultCode, Bundle resultBundle) {
        this.mResultCode = resultCode;
        this.mResultBundle = resultBundle;
        // The result code and bundle are written into the launch arguments under "arg_result_code"
        // and "arg_bundle".
        Bundle bundle = getArguments();//先前启动带过来的bundle
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt("arg_result_code", mResultCode);
        bundle.putBundle("arg_bundle", mResultBundle);
    }

    /**
     * 返回键处理，已处理时返回true
     *
     * @return
     */
    public boolean onBackPressedSupport() {

        return false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            onHidden();
        } else {
            onFragmentShow();
        }
    }
    

    @Override
    public SwipeBackLayout getSwipeBackLayout() {
        return mSwipeBackLayout;
    }

    /**
     * 在回退栈中查找前一个有视图的fragment
     *
     * @return
     */
    @Override
    public ISwipeBackFragment getPreFragment() {
        List<Fragment> fragmentList = getFragmentManager().getFragments();
        // With one fragment or none there is nothing to swipe back to.
        if (fragmentList == null || fragmentList.size() <= 1) {
            return null;
        }
        // If this fragment is not in the list, indexOf gives -1, the loop never runs and null is
        // returned.
        int index = fragmentList.indexOf(this);
        ISwipeBackFragment preFragment = null;
        // Walks back from this fragment and takes the nearest one with a view; for [A with view, B
        // without, this], A is returned.
        for (int i = index - 1; i >= 0; i--) {
            Fragment fragment = fragmentList.get(i);
            if (fragment != null && fragment.getView() != null) {
                preFragment = (ISwipeBackFragment) fragment;
                break;
            }
        }
        return preFragment;
    }

    @Override
    public boolean isLocking() {
        return mLocking;
    }

    @Override
    public void setLockable(boolean lockable) {
        mLocking = lockable;
    }

    @Override
    public void setSwipeBackEnable(boolean enable) {
        mSwipeBackLayout.setEnableGesture(enable);
    }

    /**
     * 通过window的name(tag)来查找到回退栈中的fragment
     *
     * @param windowName 在回退栈中的tag
     * @return 找到的fragment，找不到时为null
     */
    public MDFragment findFragment(String windowName) {
        return mdFragmentManager.findWindowFragment(windowName);
    }

    public void putNewbundle(Bundle bundle) {
        mNewBundle = bundle;
    }

    public Bundle getNewBundle() {
        return mNewBundle;
    }

    protected void onNewBundle(Bundle bundle) {

    }

    public void pop() {
        mdFragmentManager.back();

    }

    public void popTo(String tag) {}



    public void openWindow(WindowParam windowParam) {
        MDAnimation.currentWindowAnimation = windowParam.animation;
        // The animation is stored globally before dispatch so the manager's transaction can use
        // it.
        startWindow(windowParam, RESULT_CANCELED);
    }

    public void startWindow(WindowParam windowParam) {
        MDAnimation.currentWindowAnimation = windowParam.animation;
        startWindow(windowParam, RESULT_CANCELED);
    }

    /**
     * 交给MDFragmentManager来处理回退栈
     *
     * @param windowParam
     * @param requestCode
     */
    public void startWindow(WindowParam windowParam, int requestCode) {
        // Always standard launch mode, whatever the caller wanted.
        mdFragmentManager.dispathcTranscation(windowParam, STANDARD, requestCode);
    }


    public void startWindowForResult(WindowParam windowParam) {
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this window goes, the orientation registered for the new top window, if any, is
        // requested through the activity.
        if (MDConstants.ORIENTATION && MDConstants.orientationMap.containsKey(mdFragmentManager.getTopWindowName())) {
            submit.submit(MDConstants.orientationMap.get(mdFragmentManager.getTopWindowName()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //是最顶层的Fragment才执行显示回调
        if (isTopFragment()) {
            onFragmentShow();
        }
    }

    private boolean isTopFragment(){
        MDFragment top = mActivity.getMdFragmentManager().getTopWindowFragment();
        if(top != this){
            return false;
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftInput();
    }

    protected void onFragmentShow() {

        fragmentIsShow = true;
    }

    protected void onHidden() {

        fragmentIsShow = false;
    }
    protected void hideSoftInput(){
        Window w = mActivity.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        int oldInputMode = lp.softInputMode;
        // Only an unset soft input mode is changed to hidden; a mode configured elsewhere is left
        // untouched.
        if(oldInputMode == 0){
            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }
    protected void remvoeMDBrowserCache() {


        // Subclass hook runs first, then every cache stored under this window's tag is dropped.
        handleViewDisapper();
        String windowTag = getTag();
        //删除这个窗口下的所有缓存。
        WebViewCacheUtil.clearCache(windowTag);


    }

    /**
     * 可以加入画面消失的逻辑
     */
    protected void handleViewDisapper() {

    }


}
