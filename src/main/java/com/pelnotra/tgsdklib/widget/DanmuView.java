/*
 * Overlays comment texts that scroll right to left across the view on randomly chosen lines, with
 * a popup of five preset phrases to send. setData parses a JSON array into Danmu items and calls
 * setVis. show() then posts one DanmuRenderer per item to the main-thread handler, delayed by the
 * item's time. show() waits for the first pre-draw pass, which also calls it, so whichever of
 * setData and that pass comes last starts playback. A phrase picked in the popup goes through
 * addItem, which renders it, triggers the send cooldown and notifies the listener.
 */
package com.pelnotra.tgsdklib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnotra.tgsdklib.utils.ScreenSize;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DanmuView extends FrameLayout {

    private LinearLayout topLayout;
    private LinearLayout bottomLayout;

    private ScreenSize screenSize;
    private Random random;
    /**
     * Filler phrases; init draws three of these, without repeats, into the popup's list.
     */
    private String[] defaultTexts = new String[]{
            "前排强势插入！！",
            "弹幕支援~~~~~~",
            "23333333333333",
            "Duang！Duang！Duang！",
            "视频主角没我萌",
            "没人能在我的BGM里打败我"
    };

    /**
     * init draws two of these, without repeats, into the popup's list.
     */
    private String[] commentTexts = new String[]{
            "卧槽这个好想下载",
            "什么鬼，这么屌！！",
            "这应用真心给赞",
            "这视频要开挂了",
            "这应用看起来不错",
            "赶紧下载一个压压惊"
    };

    /**
     * Set by the first pre-draw pass. show() does nothing until it is set.
     */
    private boolean laidOut = false;
    /**
     * Stops show() from scheduling the same items twice; hide() clears it.
     */
    private boolean showing = false;
    private OnDanmuAddListener listener;
    private List<Danmu> danmus;
    /**
     * Milliseconds a scrolling item takes to cross the screen, and how long an item in the top
     * list stays.
     */
    private int displayDuration = 4000;
    /**
     * Line index of the most recently rendered item, used to steer the next item onto a different
     * line.
     */
    private int currentLine = 0;
    private List<String> danmuTexts;
    private long startTime;
    private Button danmuButton;
    private boolean sendable = true;
    /**
     * Counts the user sends that started a cooldown; after two, the next send disables the button
     * for good.
     */
    private int sendCount = 0;
    /**
     * Cooldown length in seconds after a user send.
     */
    private int sendDelay = 5;
    private PopupWindow popupWindow;

    /**
     * Pixel height of one scroll line. init computes lineCount from it once, so calling
     * setLineHeight later changes the spacing but not the count.
     */
    private int lineHeight = 46;
    private int lineCount = 3;
    private Handler handler = new Handler(Looper.getMainLooper());
    private int countdown = 0;
    /**
     * Ticks once a second while countdown is positive, showing the remaining seconds on the button
     * and keeping it unclickable; at zero it restores the button. With sendDelay 5 the button
     * reads 4, 3, 2, 1, 0 over about four seconds and is re-enabled one second later.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (countdown == 0) {
                handler.removeCallbacks(countdownRunnable);
                sendable = true;
                if (danmuButton != null) {
                    danmuButton.setClickable(true);
                    danmuButton.setText("弹");
                }
            } else {
                countdown--;
                handler.postDelayed(this, 1000);
                if (danmuButton != null) {
                    danmuButton.setText(String.valueOf(countdown));
                    danmuButton.setClickable(false);
                }
            }
        }
    };

    public DanmuView(Context context) {
        super(context);
        init();
    }

    public DanmuView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DanmuView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Width in pixels of the text's drawn bounds at the paint's current size. DanmuRenderer uses
     * it to place the view just past the right edge and to size the scroll distance.
     */
    private float measureText(TextView textView, String text, float textSize) {
        Rect rect = new Rect();
        TextPaint paint = textView.getPaint();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.width();
    }

    /**
     * Each run adds one random item from danmus to topLayout, removes it after displayDuration,
     * and reposts itself 4000 to 4499 ms later, so it repeats until the handler's callbacks are
     * removed. danmus must be non-empty, or nextInt throws.
     */
    Runnable danmuRunnable = new Runnable() {
        private void showRandomText() {
            TextView textView = new TextView(getContext());
            textView.setTextSize(17);
            int i = random.nextInt(danmus.size());
            Danmu danmu = danmus.get(i);
            String text = danmu.getText();
            textView.setText(text);
            textView.setTextColor(Color.parseColor("#000000"));
            FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            l.gravity = Gravity.CENTER_HORIZONTAL;
            topLayout.addView(textView, l);
            // Cancels the 180° rotation of topLayout so the text reads upright.
            textView.setRotation(180f);

            //displayDuration 后移除
            textView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    topLayout.removeView(textView);
                }
            }, displayDuration);

            handler.postDelayed(danmuRunnable, random.nextInt(500) + 4000);

        }

        @Override
        public void run() {
            showRandomText();
        }
    };

    private void init() {
        topLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        l.topMargin = 20;
        topLayout.setOrientation(LinearLayout.VERTICAL);
        topLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Rotated 180°, which reverses the on-screen order of its children; showRandomText rotates
        // each child back.
        topLayout.setRotation(180f);
        addView(topLayout, l);

        bottomLayout = new LinearLayout(getContext());
        FrameLayout.LayoutParams l1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        l1.bottomMargin = 20;
        l1.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        bottomLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(bottomLayout, l1);

        screenSize = new ScreenSize(getContext());
        random = new Random();

        // Only the top third of the screen height is split into lines; for example, with integer
        // division, 1920 px / 46 / 3 = 13 lines.
        lineCount = screenSize.getHeight() / lineHeight / 3;

        int generate = 5;
        danmuTexts = new ArrayList<>();
        List<String> defaultTextsList = new ArrayList<>();
        List<String> commentTextsList = new ArrayList<>();

        Collections.addAll(defaultTextsList, defaultTexts);
        Collections.addAll(commentTextsList, commentTexts);

        int index;

        // Even indices draw from defaultTexts and odd ones from commentTexts, and each pick is
        // removed so no phrase repeats: three defaults and two comments in all.
        for (int i = 0; i < generate; i++) {
            if (i % 2 == 0) {
                index = random.nextInt(defaultTextsList.size());
                danmuTexts.add(defaultTextsList.get(index));
                defaultTextsList.remove(index);
            } else {
                index = random.nextInt(commentTextsList.size());
                danmuTexts.add(commentTextsList.get(index));
                commentTextsList.remove(index);
            }
        }

        // Fires on every draw but acts only once; if setData ran first, this call is what starts
        // playback.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!laidOut) {
                    laidOut = true;
                    show();
                }
                return true;
            }
        });
    }

    /**
     * Adds one clickable white TextView per prepared phrase. A click sends that phrase through
     * addItem and closes the popup, which showAddDanmu has already assigned by the time the list
     * is shown.
     */
    private void setView(LinearLayout linearLayout) {
        for (final String text : danmuTexts) {
            TextView textView = new TextView(getContext());
            textView.setPadding(10, 10, 10, 10);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.parseColor("#ffffff"));
            textView.setText(text);

            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    addItem(text);
                    popupWindow.dismiss();
                }
            });
            linearLayout.addView(textView, layoutParams);
        }
    }

    public void addItem(String text) {

        // nextInt(1) always returns 0, so the position recorded is "0".
        int position = random.nextInt(1);

        Danmu danmu = new Danmu();
        danmu.setText(text);
        danmu.prepareText();
        danmu.setType(1);
        // The time is stored as milliseconds since the last show(). Type 1 marks a user send,
        // which DanmuRenderer uses to start the cooldown.
        danmu.setTime(System.currentTimeMillis() - startTime);
        danmu.setPosition(String.valueOf(position));
        danmu.prepareStyle();
        danmu.finishSetup();

        // Rendered after a 100 ms delay on the main handler; calling hide() before then cancels
        // it.
        handler.postDelayed(new DanmuRenderer().setDanmu(danmu), 100);

        if (this.listener != null) {
            this.listener.onDanmuAdd(danmu.toString());
        }
    }

    public void hide() {
        if (handler != null && showing) {
            showing = false;
            // A null token removes every pending runnable and message, including scheduled
            // renders, the cooldown tick and the top-list loop.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Each element needs "m" for the text and "p" as a comma list of at least five fields: an int,
     * three strings and a long. A non-null "s" marks the item as type 2. A JSONException or
     * NumberFormatException ends parsing, keeps the items read so far and skips the setVis call.
     */
    public void setData(JSONArray array) {
        try {
            this.danmus = new ArrayList<>();
            JSONObject object;
            Danmu danmu;
            String[] p;
            String text;
            for (int i = 0; i < array.length(); i++) {
                object = array.getJSONObject(i);
                text = object.getString("m");
                p = object.getString("p").split(",");
                danmu = new Danmu(text, Integer.parseInt(p[0]), p[1], p[2], p[3], Long.parseLong(p[4]));
                if (object.has("s") && !object.isNull("s")) {
                    danmu.setType(2);
                }

                this.danmus.add(danmu);
            }
            // 0 equals View.VISIBLE, so this shows the view and starts playback.
            setVis(0);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void setLineCount(int count) {
        this.lineCount = count;
    }

    public void setLineHeight(int height) {
        this.lineHeight = height;
    }

    public void setOnDanmuAddListener(OnDanmuAddListener listener) {
        this.listener = listener;
    }

    public void setSendDelay(int second) {
        sendDelay = second;
    }

    /**
     * Any value other than VISIBLE, INVISIBLE included, hides the view with GONE and cancels
     * playback.
     */
    public void setVis(int visibility) {
        if (visibility == VISIBLE) {
            setVisibility(View.VISIBLE);
            show();
        } else {
            setVisibility(View.GONE);
            hide();
        }

    }

    /**
     * Schedules every item once per showing session, each delayed by its own time value. This
     * needs at least one item, a completed first draw pass, and showing to be false.
     */
    public void show() {
        if (danmus != null && danmus.size() >= 1) {
            if (handler != null && !showing && laidOut) {
                showing = true;
                startTime = System.currentTimeMillis();
                for (Danmu danmu : danmus) {
                    handler.postDelayed(new DanmuRenderer().setDanmu(danmu), danmu.getTime());
                }
            }
        }
    }

    /**
     * Toggles the phrase popup, so a second call while it is open dismisses it. The popup's
     * top-left is placed at the anchor's screen x and at the anchor's screen y minus the popup's
     * measured height. For example, an anchor at y 1500 with a 300 px popup puts the popup at y
     * 1200, directly above the anchor.
     */
    public void showAddDanmu(final View v) {
        if (getVisibility() == GONE || getVisibility() == INVISIBLE) {
            return;
        }
        if (v instanceof Button) {
            danmuButton = (Button) v;
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            LinearLayout linearLayout = new LinearLayout(getContext());
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setBackgroundColor(Color.parseColor("#4d000000"));
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            setView(linearLayout);

            popupWindow = new PopupWindow(linearLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ColorDrawable drawable = new ColorDrawable(Color.TRANSPARENT);
            popupWindow.setBackgroundDrawable(drawable);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            final int[] location = new int[2];
            // 获得位置（相对于屏幕）
            v.getLocationOnScreen(location);
            // measure(0, 0) passes UNSPECIFIED specs, giving the phrase list's natural height
            // before it is shown.
            linearLayout.measure(0, 0);
            int height = linearLayout.getMeasuredHeight();   //通过测量的方法获得布局的高度
            // 显示PopupWindow  弹出
            popupWindow.showAtLocation(v, Gravity.NO_GRAVITY,
                    location[0], location[1] - height);
        }
    }

    public interface OnDanmuAddListener {
        void onDanmuAdd(String info);
    }

    /**
     * Builds and animates the view for one item; setDanmu must be called before it runs.
     */
    private class DanmuRenderer implements Runnable {
        private Danmu danmu;

        private void render() {
            if (danmu.getType() == 1) {
                // The first two user sends each start a cooldown of sendDelay seconds. The third
                // and later sends lock the button, swap its background for the tg_gray.png asset
                // and clear its text, or hide the button if the asset cannot be read.
                if (sendCount < 2) {
                    sendable = false;
                    countdown = sendDelay;
                    sendCount++;
                    handler.post(countdownRunnable);
                } else {
                    if (danmuButton != null) {
                        danmuButton.setClickable(false);
                        sendable = false;
                        AssetManager am = getContext().getAssets();
                        try {
                            InputStream grayStream = am.open("tg_gray.png");
                            Bitmap bitmap = BitmapFactory.decodeStream(grayStream);
                            grayStream.close();
                            BitmapDrawable drawable = new BitmapDrawable(bitmap);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                danmuButton.setBackground(drawable);
                            }
                            danmuButton.setText("");
                        } catch (IOException e) {
                            e.printStackTrace();
                            danmuButton.setVisibility(GONE);
                        }

                    }

                }

            }
            final TextView textView = new TextView(getContext());
            float size = 17;
            if ("1".equals(danmu.getSize())) {
                size = 19;
            } else {
                size = 17;
            }

            textView.setTextSize(size);
            // getColor() must give a hex colour without the leading #, such as "ffffff", or
            // parseColor throws.
            textView.setTextColor(Color.parseColor("#" + danmu.getColor()));
            String text = danmu.getText();
            textView.setGravity(Gravity.CENTER);

            //类型 1、2 的弹幕加黑色外框
            if (danmu.getType() == 1 || danmu.getType() == 2) {
                int color = Color.parseColor("#000000");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    GradientDrawable gd = new GradientDrawable();
                    gd.setCornerRadius(9);    //设置外框弧度
                    gd.setStroke(5, color);    //外框宽度和颜色
                    textView.setPadding(10, 5, 10, 5);
                    textView.setBackground(gd);
                    danmu.setType(2);
                }
            }

            textView.setText(text);
            float width = measureText(textView, text, size);
            // Makes up to lineCount random draws to find a line different from the previous one.
            // If every draw matches, or there is only one line, the item reuses the previous line.
            for (int i = 0; i < lineCount; i++) {
                int next = random.nextInt(lineCount);
                if (currentLine != next) {
                    currentLine = next;
                    break;
                }
            }
            textView.setY(currentLine * lineHeight + 10);
            FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            //设置成右侧外部
            l.gravity = Gravity.END;
            // Gravity END with a negative right margin equal to the text width starts the view
            // just beyond the right edge.
            l.rightMargin = 0 - (int) width;
            addView(textView, l);
            //添加动画
            final ObjectAnimator animator = ObjectAnimator.ofFloat(textView, "translationX", 0, -screenSize.getWidth() - width);
            animator.setDuration(displayDuration);
            animator.setInterpolator(new LinearInterpolator());
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    removeView(textView);
                }
            });

            animator.start();
        }

        public DanmuRenderer setDanmu(Danmu danmu) {
            this.danmu = danmu;
            return this;
        }

        @Override
        public void run() {
            render();
        }
    }
}
