/*
 * Builds a bottom panel on top of the Activity's content and walks the user through an app update:
 * offer, download with progress, ready, installing, and failure. Each state calls show() with a
 * title, an optional note, a progress mode and a set of buttons. The button handlers call
 * UpdateChecker to postpone, download, commit the install or give a browser URL. The panel
 * remembers the last offered update in latest, which retry, the install texts and refused() reuse.
 * download() must therefore follow offer(). Background callbacks go through the main-thread
 * handler before they touch any view.
 */
package com.welnerix.redsky;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * The update UI: one panel that slides up from the bottom edge. It shows what stage we are in
 * (offered → downloading → ready → installing → stuck) and is the single place the updater
 * talks to the user.
 *
 * A single shared instance per Activity (see {@link #get}).
 */
final class UpdateBar {

    /**
     * Fixed palette: dark panel background, white title, grey note, and an orange accent shared by
     * the progress tint and the button labels.
     */
    private static final int BG      = Color.parseColor("#1b2236");
    private static final int TEXT    = Color.WHITE;
    private static final int MUTED   = Color.parseColor("#9aa3b8");
    private static final int ACCENT  = Color.parseColor("#ff7a45");

    /** One live instance per Activity. */
    private static WeakReference<UpdateBar> current = new WeakReference<>(null);

    /**
     * Reuses the cached panel only if it was built for this same Activity. Any other Activity gets
     * a new panel, attached to that Activity's content, which replaces the cached one.
     */
    static UpdateBar get(Activity activity) {
        UpdateBar bar = current.get();
        if (bar == null || bar.activity != activity) {
            bar = new UpdateBar(activity);
            current = new WeakReference<>(bar);
        }
        return bar;
    }

    /**
     * Returns null when no panel has been created or the weak reference has been cleared; callers
     * must check for that.
     */
    static UpdateBar current() { return current.get(); }

    private final Activity       activity;
    /**
     * Download and install callbacks arrive off the main thread; posting through this handler
     * keeps every view change on the UI thread.
     */
    private final Handler        main = new Handler(Looper.getMainLooper());
    private final LinearLayout   root;
    private final TextView       title;
    private final TextView       note;
    private final ProgressBar    progress;
    private final LinearLayout   buttons;

    /** The update last offered. */
    private UpdateChecker.Latest latest;
    /** Cache file of the finished download, ready for {@link UpdateChecker#commitSession}. */
    private File ready;

    private UpdateBar(Activity activity) {
        this.activity = activity;

        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        root.setPadding(pad, dp(12), pad, dp(8));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(BG);
        // The eight radii are x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners. Only the top corners are rounded, because the panel sits flush on the bottom
        // edge.
        bg.setCornerRadii(new float[]{dp(16), dp(16), dp(16), dp(16), 0, 0, 0, 0});
        root.setBackground(bg);
        root.setElevation(dp(12));
        root.setClickable(true); // swallow taps so they don't reach the views underneath

        title = text(15, TEXT);
        title.setTypeface(Typeface.DEFAULT_BOLD);

        note = text(13, MUTED);

        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(ACCENT));
        // The bar spans the full width at a fixed 6dp height.
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(6));
        pp.topMargin = dp(8);
        progress.setLayoutParams(pp);

        buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);

        root.addView(title);
        root.addView(note);
        root.addView(progress);
        root.addView(buttons);
        // The panel starts hidden; the first show() makes it visible and slides it in.
        root.setVisibility(View.GONE);

        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // The panel is added over the existing content, fills the width and keeps its natural
        // height, with bottom gravity.
        activity.addContentView(root, pl);

    }

    // ------------------------------------------------------------------ states

    void offer(UpdateChecker.Latest l) {
        latest = l;
        // Empty release notes become null, which hides the note line instead of showing a blank
        // one.
        show("Доступна версия " + l.versionName,
             l.notes.isEmpty() ? null : l.notes,
             /* progress */ -1,
             button("Позже", v -> { UpdateChecker.postpone(activity, l); hide(); }),
             button("Обновить", v -> download()));
    }

    private void download() {
        // Progress 0 shows a determinate bar at zero. The buttons are removed because no actions
        // are passed.
        show("Скачиваю обновление…", "Приложением можно пользоваться", 0);
        UpdateChecker.downloadAsync(activity, latest, new UpdateChecker.DownloadListener() {
            @Override public void onProgress(int percent) {
                main.post(() -> {
                    title.setText(percent >= 0
                            ? "Скачиваю обновление… " + percent + "%"
                            : "Скачиваю обновление…");
                    // A negative percent means the size is unknown, so the bar switches to
                    // indeterminate and the title drops the percent.
                    progress.setIndeterminate(percent < 0);
                    if (percent >= 0) progress.setProgress(percent);
                });
            }
            @Override public void onDone(File apk, String error) {
                main.post(() -> {
                    // A null file means the download failed; error is passed to stuck(), which
                    // falls back to a default text when it is null.
                    if (apk == null) { stuck(error); return; }
                    ready = apk;
                    readyToInstall();
                });
            }
        });
    }

    private void readyToInstall() {
        show("Версия " + latest.versionName + " готова к установке",
             UpdateChecker.silentEligible()
                     ? "Во время установки приложение закроется и откроется снова."
                     : "Android попросит подтверждение, затем приложение закроется.",
             /* progress */ -1,
             button("Позже", v -> hide()),
             button("Установить", v -> install()));
    }

    private void install() {
        // With -2 the bar spins indeterminately. No buttons are passed, so install cannot be
        // tapped a second time.
        show("Установка…",
             UpdateChecker.silentEligible()
                     ? "Приложение закроется и откроется снова на новой версии."
                     : null,
             /* progress */ -2);
        // The file is taken and cleared before the install thread starts; a later failure leads to
        // stuck(), whose retry downloads again.
        File apk = ready;
        ready = null;
        // commitSession runs off the UI thread. Only a false result is handled here, by posting
        // stuck() back to the main thread.
        new Thread(() -> {
            if (!UpdateChecker.commitSession(activity, apk)) {
                main.post(() -> stuck("Не удалось установить обновление."));
            }
        }, "update-install").start();
    }

    /** Shows a failure, with retry and browser download offered when an update is known. */
    void stuck(String reason) {
        UpdateChecker.Latest l = latest;
        // The browser button appears only when an update is known and UpdateChecker gives it a
        // download URL.
        boolean canBrowser = l != null && UpdateChecker.downloadUrl(l) != null;
        show(reason != null ? reason : "Обновление не установлено.", null, -1,
             button("Позже", v -> hide()),
             canBrowser ? button("В браузере", v -> {
                 // Any failure to open the URL, such as no app handling the link, is ignored and
                 // the panel stays as it is.
                 try {
                     activity.startActivity(new Intent(Intent.ACTION_VIEW,
                             Uri.parse(UpdateChecker.downloadUrl(l))));
                 } catch (Exception ignored) {}
             }) : null,
             l != null ? button("Повторить", v -> download()) : null);
    }

    /** The install was refused: offer the update again, or hide if there is none. */
    void refused() {
        // Lets the caller re-offer the last known update after a refused install.
        if (latest != null) offer(latest); else hide();
    }

    // ------------------------------------------------------------------ view

    void hide() {
        // Slides the panel down by its own height and sets it to GONE only when the animation
        // ends.
        root.animate().translationY(root.getHeight()).setDuration(180)
                .withEndAction(() -> root.setVisibility(View.GONE)).start();
    }

    /** @param progressValue {@code -1} hide the bar, {@code -2} indeterminate, {@code >=0} value. */
    private void show(String t, String n, int progressValue, View... actions) {
        title.setText(t);
        note.setText(n == null ? "" : n);
        note.setVisibility(n == null ? View.GONE : View.VISIBLE);

        // Example: -1 gives GONE, -2 gives visible and indeterminate, and 40 gives visible,
        // determinate, at 40 of the maximum 100.
        progress.setVisibility(progressValue == -1 ? View.GONE : View.VISIBLE);
        progress.setIndeterminate(progressValue == -2);
        if (progressValue >= 0) progress.setProgress(progressValue);

        // Null actions (unavailable options from stuck()) are skipped. A state with no buttons
        // hides the row so it leaves no empty gap.
        buttons.removeAllViews();
        for (View b : actions) if (b != null) buttons.addView(b);
        buttons.setVisibility(buttons.getChildCount() == 0 ? View.GONE : View.VISIBLE);

        // The slide-in from 160dp below runs only when the panel is not already visible; changes
        // between states while it is shown update in place.
        if (root.getVisibility() != View.VISIBLE) {
            root.setVisibility(View.VISIBLE);
            root.setTranslationY(dp(160));
            root.animate().translationY(0).setDuration(220).start();
        }
    }

    private TextView text(int sp, int color) {
        TextView v = new TextView(activity);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        return v;
    }

    private TextView button(String label, View.OnClickListener click) {
        TextView b = text(15, ACCENT);
        b.setText(label);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setPadding(dp(14), dp(12), dp(14), dp(10));
        b.setOnClickListener(click);
        // Resolves the theme's selectable-item background so the text buttons show the platform's
        // touch feedback.
        TypedValue tv = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
        b.setBackgroundResource(tv.resourceId);
        return b;
    }

    /**
     * Converts dp to pixels and rounds. At density 2.75, dp(16) gives 44 and dp(6) gives
     * round(16.5), which is 17.
     */
    private int dp(int v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }
}
