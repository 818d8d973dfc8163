/*
 * Overlay for network loading. When online it shows a centred spinner; when offline it shows a
 * message over a retry button, whose click calls RefreshListener.onRefresh(true). Children stack
 * in the order they are added: a background view, the spinner, then the error panel, which covers
 * the others when visible. The first state comes from NetUtil.checkNet in init. After that only
 * setStatus changes it, and isOnline reports live connectivity without updating the view. The
 * overlay consumes every touch, so views beneath it get none.
 */
package com.drameria.qpz.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drameria.qpz.R;
import com.drameria.qpz.utils.NetUtil;

public class NetStatusViewGroup extends RelativeLayout {
    public interface RefreshListener {
        void onRefresh(boolean clicked);
    }

    private Button checkB;
    private RelativeLayout relativeLayout;
    private RefreshListener m_listener;
    private Context context;
    private View bgView;
    private ProgressBar pb;
    private Drawable background;

    public NetStatusViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public NetStatusViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NetStatusViewGroup(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // The overlay can take focus in touch mode, but only when no child, such as the retry
        // button, wants it.
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        bgView = new View(context);
        bgView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(bgView);
        pb = new ProgressBar(context);
        pb.setIndeterminate(false);
        pb.setIndeterminateDrawable(getResources().getDrawable(R.anim.spinner));
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp1.addRule(CENTER_IN_PARENT, TRUE);
        addView(pb, lp1);

        relativeLayout = new RelativeLayout(context);
        relativeLayout.setVisibility(View.GONE);
        // The panel reuses the background the layout gave this view, so the message and button
        // cover whatever lies behind it.
        relativeLayout.setBackgroundDrawable(getBackground());
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        checkB = new Button(context);
        checkB.setText(R.string.refetch);
        checkB.setTextColor(getResources().getColor(R.color.black));
        checkB.setTextSize(15);
        // Id 1 is what the message's ABOVE rule below refers to; it is looked up only inside this
        // panel.
        checkB.setId(1);
        checkB.setBackgroundResource(R.drawable.login_button_xml);
        checkB.setPadding(20, 10, 20, 10);
        RelativeLayout.LayoutParams innerlp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        innerlp2.addRule(CENTER_IN_PARENT, TRUE);
        relativeLayout.addView(checkB, innerlp2);

        TextView textView = new TextView(context);
        textView.setText(R.string.neterror);
        textView.setTextColor(0xff23323b);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setPadding(0, 30, 0, 30);
        RelativeLayout.LayoutParams innerlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        innerlp.addRule(CENTER_IN_PARENT, TRUE);
        innerlp.addRule(ABOVE, 1);
        relativeLayout.addView(textView, innerlp);

        addView(relativeLayout);

        checkB.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onRefresh(true);
                }

            }
        });
        setStatus(NetUtil.checkNet(context));
        // Kept, so that setTransparent(false) can bring it back after setTransparent(true).
        background = getBackground();
        setTransparent(false);
    }

    public void setTransparent(boolean transparent) {
        // Transparent mode clears the backing view and tints the overlay black at alpha 0x33,
        // about 20%, so the content behind stays visible. false puts the saved background back on
        // both.
        if (transparent) {
            bgView.setBackgroundColor(Color.TRANSPARENT);
            setBackgroundColor(0x33000000);
        } else {
            bgView.setBackgroundDrawable(background);
            setBackgroundDrawable(background);
        }
    }

    public void setOnRefreshListener(RefreshListener listener) {
        this.m_listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch, so taps and drags never reach views under the overlay, even while
        // it only shows the spinner.
        return true;
    }

    public void setStatus(boolean online) {
        // Online shows only the spinner; offline shows only the message and retry button.
        if (online) {
            relativeLayout.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);
        } else {
            relativeLayout.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
        }
    }

    public boolean isOnline() {
        // Asks NetUtil again on every call and does not change what is shown.
        return NetUtil.checkNet(context);
    }

    public String getNettype() {
        String type = "";
        // Mobile data maps to "3G" and Wi-Fi to "WiFi"; any other type gives "".
        switch (NetUtil.netType(context)) {
            case ConnectivityManager.TYPE_MOBILE:
                type = "3G";
                break;
            case ConnectivityManager.TYPE_WIFI:
                type = "WiFi";
                break;
        }
        return type;
    }

}
