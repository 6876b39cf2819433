/*
 * Shows a failure panel with a try-again button and sends retry clicks to the ClickedTryAgainI
 * delegate, which is cast from the context. When failLayoutStatus is false, mainCode inflates
 * fail_layout into the failLayout container and animates it in. When it is true, it re-shows the
 * panel in infailLayoutR instead. A click animates the panel out, hides it once the animation
 * ends, and hands the panel to the delegate, which can pass it back later as infailLayoutR.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customviews.TypefacedButton;

public class ShowFailLayout {
    LinearLayout failLayout;
    Context context;
    boolean failLayoutStatus;
    RelativeLayout infailLayoutR;

    public interface ClickedTryAgainI{
        void ClickedTryAgain(RelativeLayout failLayout);
    }

    public ClickedTryAgainI delegate = null;

    public ShowFailLayout(Context context,LinearLayout failLayout,boolean failLayoutStatus,RelativeLayout infailLayoutR){
        // Throws ClassCastException unless the context implements ClickedTryAgainI.
        delegate = (ClickedTryAgainI) context;

        this.context = context;
        this.failLayoutStatus = failLayoutStatus;
        this.failLayout = failLayout;
        this.infailLayoutR = infailLayoutR;
    }

    public void mainCode(){

        final RelativeLayout failLayoutR;

        final TypefacedButton tryAgainBtn;

        final Animation inAnim = AnimationUtils.loadAnimation(context, R.anim.notification_in);
        final Animation outAnim = AnimationUtils.loadAnimation(context, R.anim.notification_out);

        if(!failLayoutStatus) {
            LayoutInflater layoutInflater
                    = (LayoutInflater) context.getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the root's layout_ attributes from the XML are not applied.
            View view = layoutInflater.inflate(R.layout.fail_layout, null);
            failLayoutR = (RelativeLayout) view.findViewById(R.id.again_try_layout);
            tryAgainBtn = (TypefacedButton) view.findViewById(R.id.again_try);
            // Each call with failLayoutStatus false adds another panel, since nothing removes an
            // earlier one.
            failLayout.addView(view);
            view.setVisibility(View.VISIBLE);
            view.startAnimation(inAnim);

            tryAgainBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    failLayoutR.startAnimation(outAnim);
                    outAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            failLayoutR.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    // The delegate is called at once, before the out-animation has finished.
                    delegate.ClickedTryAgain(failLayoutR);
                }
            });
        }else{
            // With no earlier panel passed in, nothing is shown.
            if(infailLayoutR!=null){
                infailLayoutR.setVisibility(View.VISIBLE);
                infailLayoutR.startAnimation(inAnim);
            }
        }
    }



}
