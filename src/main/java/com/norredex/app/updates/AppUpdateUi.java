/*
 * Styling helpers shared by the update screens: palette constants, dp conversion, rounded surfaces
 * and builders for text and columns. button() applies a filled or outlined look and records a
 * style key per Button in a weak map, so refresh paths can call it repeatedly at little cost.
 * entry() builds a two-line label from AppUpdateEngine state: the action line taken from
 * buttonText, then the installed and published versions. It leaves the button untouched when the
 * text already matches. download() supplies the arrow icon, drawn with strokes on a 24-unit grid
 * scaled to its bounds.
 */
package com.norredex.app.updates;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

public final class AppUpdateUi {
    public static final int ACCENT = Color.parseColor("#246C4A");
    public static final int INK = Color.rgb(29, 42, 56);
    public static final int MUTED = Color.rgb(108, 122, 137);
    public static final int BACKGROUND = Color.rgb(244, 247, 249);
    public static final int EDGE = Color.rgb(220, 228, 234);
    // Last applied style key per button, so restyling is skipped when nothing changed.
    private static final Map<Button, String> styles = new WeakHashMap<>();

    private AppUpdateUi() {}

    /**
     * Rounds to the nearest pixel: at density 2.75, 18 dp is 49.5 and becomes 50 px.
     */
    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static GradientDrawable surface(Context context, int fill, int stroke, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(context, radius));
        // A stroke of 0 means no border; a fully transparent colour therefore can't be used as a
        // border.
        if (stroke != 0) shape.setStroke(dp(context, 1), stroke);
        return shape;
    }

    public static TextView text(Context context, String value, int sizeSp, int color, boolean strong) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        // Tabular figures give every digit the same width, so version numbers and percentages
        // don't shift as they change.
        view.setFontFeatureSettings("tnum");
        view.setTypeface(Typeface.create(strong ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        // Adds 2 dp between lines; the multiplier of 1 keeps the font's own line height.
        view.setLineSpacing(dp(context, 2), 1);
        return view;
    }

    public static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static LinearLayout card(Context context) {
        LinearLayout layout = column(context);
        layout.setPadding(dp(context, 18), dp(context, 17), dp(context, 18), dp(context, 17));
        layout.setBackground(surface(context, Color.WHITE, EDGE, 18));
        return layout;
    }

    public static void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(parent.getContext(), topDp);
        parent.addView(child, params);
    }

    /**
     * Takes only the first line of the engine's button text: "A\nB" gives "A", and text without a
     * newline is returned whole.
     */
    public static String action(Context context) {
        String text = AppUpdateEngine.buttonText(context);
        int separator = text.indexOf('\n');
        return separator < 0 ? text : text.substring(0, separator);
    }

    public static void button(Button button, boolean filled, boolean full) {
        String key = filled + ":" + full;
        // Only the filled/full pair is compared, so a button keeps its first styling until one of
        // those flags changes. The weak map lets discarded buttons be garbage collected.
        if (key.equals(styles.get(button))) return;
        Context context = button.getContext();
        int fill = filled ? ACCENT : Color.rgb(235, 239, 243);
        int content = filled ? Color.WHITE : Color.rgb(63, 79, 95);
        StateListDrawable background = new StateListDrawable();
        // The disabled state must be added first: StateListDrawable picks the first matching
        // entry, and the empty state set below matches everything.
        background.addState(new int[]{-android.R.attr.state_enabled},
                surface(context, Color.rgb(234, 238, 242), EDGE, 14));
        background.addState(new int[]{},
                new RippleDrawable(ColorStateList.valueOf(filled ? 0x28FFFFFF : 0x16000000),
                        surface(context, fill, filled ? 0 : Color.rgb(210, 219, 228), 14),
                        surface(context, Color.WHITE, 0, 14)));
        // Clearing the tint and the state animator stops the theme from recolouring the custom
        // background or animating elevation on press.
        button.setBackgroundTintList(null);
        button.setBackground(background);
        button.setStateListAnimator(null);
        button.setAllCaps(false);
        button.setTextColor(new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled}, new int[]{}
        }, new int[]{Color.rgb(151, 162, 174), content}));
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setTextSize(15);
        button.setGravity((full ? Gravity.START : Gravity.CENTER) | Gravity.CENTER_VERTICAL);
        button.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));
        // TextView's minimum height and View's minimum height are separate bounds, so both are
        // set.
        button.setMinHeight(dp(context, full ? 72 : 54));
        button.setMinimumHeight(dp(context, full ? 72 : 54));
        button.setElevation(filled ? dp(context, 1) : 0);
        if (full) {
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(download(context, content), null, null, null);
            button.setCompoundDrawablePadding(dp(context, 12));
        }
        styles.put(button, key);
    }

    public static void entry(Context context, Button button) {
        ViewGroup.LayoutParams params = button.getLayoutParams();
        // A fixed height under 72 dp would clip the multi-line label, so it becomes wrap_content;
        // larger or wrap heights stay as they are.
        if (params != null && params.height > 0 && params.height < dp(context, 72)) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            button.setLayoutParams(params);
        }
        // The filled style marks the button as actionable only when an update is available and no
        // check is running.
        boolean actionable = AppUpdateEngine.updateAvailable(context) && !AppUpdateEngine.checking;
        button(button, actionable, true);
        button.setSingleLine(false);
        button.setMaxLines(3);
        // An empty published name shows a checking or needs-check state; otherwise the name is
        // shown with a "v" prefix.
        String detail = "설치됨 v" + AppUpdateEngine.installedVersion(context) + "   →   배포 "
                + (AppUpdateEngine.publishedName.isEmpty()
                ? AppUpdateEngine.checking ? "확인 중" : "확인 필요"
                : "v" + AppUpdateEngine.publishedName);
        String action = action(context);
        String combined = action + "\n" + detail;
        // contentEquals compares only the characters, ignoring spans, so an unchanged label skips
        // rebuilding the spans.
        if (combined.contentEquals(button.getText())) return;
        SpannableString value = new SpannableString(combined);
        value.setSpan(new StyleSpan(Typeface.BOLD), 0, action.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Detail spans start after the newline: with an action of length 6, the newline sits at
        // index 6 and the smaller, tinted text starts at 7.
        int separator = action.length() + 1;
        value.setSpan(new AbsoluteSizeSpan(12, true), separator, combined.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // On the filled background the detail is white at about 85% opacity; otherwise it uses the
        // muted grey.
        value.setSpan(new ForegroundColorSpan(actionable ? 0xD9FFFFFF : MUTED), separator, combined.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setText(value);
    }

    public static Drawable download(Context context, int color) {
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override public int getIntrinsicWidth() { return dp(context, 22); }
            @Override public int getIntrinsicHeight() { return dp(context, 22); }
            @Override public void draw(Canvas canvas) {
                int save = canvas.save();
                canvas.translate(getBounds().left, getBounds().top);
                // Maps the 24-unit design grid onto the bounds: 22 dp at density 2 is 44 px, a
                // scale of about 1.83, which also scales the 1.8 stroke width.
                canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
                paint.setColor(color);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.8f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                Path path = new Path();
                path.moveTo(12, 3); path.lineTo(12, 15);
                path.moveTo(7, 10); path.lineTo(12, 15); path.lineTo(17, 10);
                path.moveTo(4, 16); path.lineTo(4, 21); path.lineTo(20, 21); path.lineTo(20, 16);
                canvas.drawPath(path, paint);
                canvas.restoreToCount(save);
            }
            @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
            @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
            // Only strokes are drawn and the rest stays transparent, so the drawable reports
            // itself as translucent.
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }
}
