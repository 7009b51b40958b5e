/*
 * Provides alpha fade animators for views and a digit-rolling animation that steps an ImageView
 * from one number to another. Each digit transition is an AnimationDrawable built from 14 numbered
 * frame drawables, with a reversed copy for counting down. NumberAnimationCollection chains
 * transitions through a Handler. Each step shows one transition as the image's background, then
 * after a fixed delay stops it and starts the next, until the target digit is reached and shown as
 * a static image.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

@SuppressWarnings("unused")
public class AnimationUtils {
    /**
     * All fades last 200 ms.
     */
    static private int ALPHA_DURATION = 200;
    static private int NUMBER_CHANGE_DURATION = 100;
    static private int SLOW_NUMBER_CHANGE_DURATION = 500;
    static private int NUMBER_CHANGE_FRAME_COUNT = 14;
    /**
     * This is integer division: 100 / 14 gives 7 ms per frame, and 500 / 14 below gives 35 ms. One
     * pass of 14 frames therefore takes 98 ms or 490 ms, slightly less than the delay before the
     * next step.
     */
    static private int NUMBER_CHANGE_FRAME_DURATION = NUMBER_CHANGE_DURATION / NUMBER_CHANGE_FRAME_COUNT;
    static private int SLOW_NUMBER_CHANGE_FRAME_DURATION = SLOW_NUMBER_CHANGE_DURATION / NUMBER_CHANGE_FRAME_COUNT;

    private static Animator getAlphaAnimation(View view, float startAlpha, float finishAlpha){
        Animator result = ObjectAnimator.ofFloat(view, "alpha", startAlpha, finishAlpha);
        result.setDuration(ALPHA_DURATION);
        return  result;
    }
    
    public static Animator getHideAnimation(View view){
        return getAlphaAnimation(view, 1, 0);
    }
    
    public static Animator getShowAnimation(View view){
        return getAlphaAnimation(view, 0, 1);
    }

    /**
     * Goes from full to half opacity, and the FadeOut variant below goes from half back to full.
     */
    public static Animator getPartialFadeInAnimation(View view) {
        return getAlphaAnimation(view, 1, 0.5f);
    }

    public static Animator getPartialFadeOutAnimation(View view) {
        return getAlphaAnimation(view, 0.5f, 1);
    }

    public static class NumberAnimation{
        private final AnimationDrawable mFrames;
        private final AnimationDrawable mReversedFrames;

        /**
         * Frame i shows number frame numberStart + i, for i from 0 to 13, and each frame lasts
         * duration ms. The reversed drawable holds the same 14 frames from numberStart + 13 down
         * to numberStart.
         */
        public NumberAnimation(Context context, int numberStart, int duration){
            mFrames = new AnimationDrawable();
            mReversedFrames = new AnimationDrawable();
            for (int i = 0; i < NUMBER_CHANGE_FRAME_COUNT; i++){
                mFrames.addFrame(ResourceUtils.getNumberFrameDrawable(context, numberStart + i), duration);
                mReversedFrames.addFrame(ResourceUtils.getNumberFrameDrawable(context, numberStart + NUMBER_CHANGE_FRAME_COUNT - i - 1), duration);
            }
        }

        public AnimationDrawable getFrames(){
            return mFrames;
        }

        public AnimationDrawable getReversedFrames(){
            return mReversedFrames;
        }
    }

    public static class NumberAnimationCollection{
        private final Handler mHandler;
        private NumberAnimation[] mAnimations;
        private NumberAnimation mAnimation5to0;
        private ImageView mImage;
        private Context mContext;
        private final boolean mIsFast;
        private final boolean mFrom5to0;

        /**
         * Builds ten digit transitions from ResourceUtils.NUMBERS plus one wrap transition from
         * NUMBER_5_TO_0, all with the fast or slow frame duration. The Handler is bound to the
         * thread that creates the collection, so step callbacks run on that thread.
         */
        public NumberAnimationCollection(Context context, ImageView image, boolean isFast, boolean from5to0){
            mContext = context;
            mImage = image;
            mFrom5to0 = from5to0;
            mIsFast = isFast;
            mAnimations = new NumberAnimation[10];
            for (int i = 0; i < 10; i++){
                mAnimations[i] = new NumberAnimation(context, ResourceUtils.NUMBERS[i], isFast ? NUMBER_CHANGE_FRAME_DURATION : SLOW_NUMBER_CHANGE_FRAME_DURATION);
            }

            mAnimation5to0 =  new NumberAnimation(context, ResourceUtils.NUMBER_5_TO_0, isFast ? NUMBER_CHANGE_FRAME_DURATION : SLOW_NUMBER_CHANGE_FRAME_DURATION);
            mHandler = new Handler();
        }

        public NumberAnimation getAnimation(int number){
            return mAnimations[number];
        }

        public NumberAnimation getAnimation5to0(){
            return mAnimation5to0;
        }


        /**
         * Neighbour helpers for the 0–9 cycle and the 0–5 cycle. Both wrap around, so
         * getNextNumber(9) is 0 and getPrevNumber5to0(0) is 5.
         */
        public int getNextNumber(int number) {
            return number<9 ? number + 1 : 0;
        }

        public int getPrevNumber(int number) {
            return number>0 ? number - 1 : 9;
        }

        public int getNextNumber5to0(int number) {
            return number<5 ? number + 1 : 0;
        }

        public int getPrevNumber5to0(int number) {
            return number>0 ? number - 1 : 5;
        }

        /**
         * Clears the foreground image so only the background animation shows while stepping, and
         * finishAnimation sets the final image again. to must lie in the active cycle (0–9, or 0–5
         * when mFrom5to0), because the chain stops only when a step lands on it. If from equals
         * to, the chain runs a full lap.
         */
        public void animateNumber(int from, final int to, final boolean isBackward) {
            mImage.setImageDrawable(null);

            animateNext(from, to, isBackward);
        }

        /**
         * Forward from d plays mAnimations[d], and backward from d plays mAnimations[d - 1]
         * reversed, which is the same transition run backwards. In 5-to-0 mode the wrap steps
         * (forward from 5, backward from 0) use mAnimation5to0 instead. Example, forward from 3 to
         * 5: play [3], next is 4, after the delay play [4], next is 5, so the following callback
         * finishes on 5.
         */
        private void animateNext(int from, final int to, final boolean isBackward){
            int next;
            if (isBackward)
                next = mFrom5to0 ? getPrevNumber5to0(from) : getPrevNumber(from);
            else
                next = mFrom5to0 ? getNextNumber5to0(from) : getNextNumber(from);

            NumberAnimation animationWrapper = null;
            if (isBackward){
                if (mFrom5to0 && from == 0)
                    animationWrapper = mAnimation5to0;
                else
                    animationWrapper = mAnimations[next];
            } else {
                if (mFrom5to0 && from == 5)
                    animationWrapper = mAnimation5to0;
                else
                    animationWrapper = mAnimations[from];
            }

            final AnimationDrawable animation;
            if (isBackward) {
                animation = animationWrapper.getReversedFrames();
            } else {
                animation = animationWrapper.getFrames();
            }

            // The drawable goes in as the background, not the image, so finishAnimation can switch
            // to a plain image by clearing the background.
            ViewUtils.setBackground(mImage, animation);
            animation.selectDrawable(0);

            animation.start();

            // The delay matches one step (100 or 500 ms). Each callback stops the drawable first,
            // because these drawables are shared and reused by later steps and calls.
            if (next == to){
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animation.stop();
                        finishAnimation(mImage, to);
                    }
                }, mIsFast ? NUMBER_CHANGE_DURATION : SLOW_NUMBER_CHANGE_DURATION);

            }
            else{
                final int i = next;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animation.stop();
                        animateNext(i, to, isBackward);
                    }
                }, mIsFast ? NUMBER_CHANGE_DURATION : SLOW_NUMBER_CHANGE_DURATION);
            }
        }

        /**
         * Removing all pending callbacks cancels any step still queued. The background is then
         * cleared and the static digit resource for end is shown.
         */
        private void finishAnimation(ImageView image, int end){
            mHandler.removeCallbacksAndMessages(null);
            ViewUtils.setBackground(image, null);
            image.setImageResource(ResourceUtils.getNumberResource(mContext, end));
        }
    }
}
