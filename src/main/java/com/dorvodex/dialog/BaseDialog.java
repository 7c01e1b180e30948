/*
 * Base for the app's dialogs. It inflates a layout into a non-cancelable window sized to 80% of
 * the screen width, wires an optional close button, and can play an entry animation on show and an
 * exit animation before closing. Callers pick the layout, and optionally a theme, in the
 * constructor, may call setAnimations, and then use show and dismiss or dismissSafely. Once an
 * exit animation is set, dismiss only starts it, and the window really closes in the animation's
 * end listener through dismissImmediately.
 */
package com.dorvodex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dorvodex.R;
import com.dorvodex.util.CommonUtils;

/**
 * 对话框基类,定制主题样式,定制动画
 */
public class BaseDialog extends Dialog {

    /**
     * 入场动画
     */
    private Animation inAnimation;

    /**
     * 退场动画
     */
    private Animation outAnimation;

    /**
     * 布局对象
     */
    private View contentView;

    /**
     * 构造器
     *
     * @param context       上下文
     * @param dialogLayout  对话框布局
     */
    public BaseDialog(Context context, int dialogLayout) {
        // Without an explicit theme the dialog uses R.style.AppTheme_Dialog.
        this(context, dialogLayout, R.style.AppTheme_Dialog);
    }

    /**
     * 构造器
     *
     * @param context       上下文
     * @param dialogLayout  对话框布局
     * @param theme         主题
     */
    public BaseDialog(Context context, int dialogLayout, int theme) {
        super(context, theme);
        // The inflated root is kept in contentView because both animations run on it rather than
        // on the window.
        contentView = View.inflate(context, dialogLayout, null);
        setContentView(contentView);
        // Back presses and outside touches do not close the dialog; only the close button or a
        // call from code does.
        setCancelable(false);
        // Width is 80% of the screen width, rounded, so a 1080-pixel-wide screen gives 864; height
        // wraps the content. Subclasses can change it afterwards with setSize, setWidth or
        // setHeight.
        setSize(Math.round(CommonUtils.getScreenWidth(context) * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
        // A layout without a view whose id is close_iv simply gets no close button.
        View closeIv = findViewById(R.id.close_iv);
        if (closeIv != null) {
            closeIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissSafely();
                }
            });
        }
    }

    /**
     * 关闭
     */
    private void dismissImmediately() {
        // Calls the framework dismiss directly, bypassing the overridden dismiss, so the exit
        // animation's end listener can close the window without starting the animation again.
        super.dismiss();
    }

    /**
     * 关闭
     */
    public void dismissSafely() {
        // Skips dismiss when the dialog is not visible, so repeated close clicks or a close after
        // the window is gone do nothing.
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * 设置对话框宽度
     *
     * @param width     对话框尺寸
     */
    public void setWidth(int width) {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.width = width;
        dialogWindow.setAttributes(params);
    }

    /**
     * 设置对话框尺寸
     *
     * @param w     对话框宽度
     * @param h     对话框高度
     */
    public void setSize(int w, int h) {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.width = w;
        params.height = h;
        dialogWindow.setAttributes(params);
    }

    /**
     * 获取对话框内容
     *
     * @return      对话框内容
     */
    public View getContentView() {
        return contentView;
    }

    /**
     * 设置对话框高度
     *
     * @param height    对话框高度
     */
    public void setHeight(int height) {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.height = height;
        dialogWindow.setAttributes(params);
    }

    /**
     * 设置动画
     *
     * @param inAnim        入场动画
     * @param outAnim       出场动画
     */
    public void setAnimations(int inAnim, int outAnim) {
        // Both animations are reloaded from resources on each call, and the listener below is
        // attached only to the exit animation.
        inAnimation = AnimationUtils.loadAnimation(getContext(), inAnim);
        outAnimation = AnimationUtils.loadAnimation(getContext(), outAnim);
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismissImmediately();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * 设置位置
     *
     * @param gravity       对话框位置
     */
    public void setGravity(int gravity) {
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(gravity);
    }

    /**
     * 关闭对话框
     */
    @Override
    public void dismiss() {
        // With an exit animation the window stays open until the animation ends, and isShowing
        // remains true during that time.
        if (outAnimation != null) {
            contentView.startAnimation(outAnimation);
        } else {
            dismissImmediately();
        }
    }

    /**
     * 显示对话框
     */
    @Override
    public void show() {
        // A show on a dialog that is already visible does nothing, so the entry animation never
        // replays over an open dialog.
        if (!isShowing()) {
            if (inAnimation != null) {
                // The entry animation is started before the window is shown so it runs as the
                // content first appears.
                contentView.startAnimation(inAnimation);
            }
            super.show();
        }
    }
}
