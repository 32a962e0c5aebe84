// Stand-in for com.auto.link.textview.AutoLinkTextView (an auto-link TextView library that is not
// available): a TextView that, whenever its text is set, finds the matches of its link modes (URL,
// e-mail, phone, or custom texts/regexes) and makes them clickable spans (mode colour, optional bold and
// underline) that call the AutoLinkOnClickListener with the mode and the matched text.
// Each addCustomText call adds one linked text, so MainActivity's "partners" and "privacy policy" both
// become links.
package com.auto.link.textview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoLinkTextView extends TextView {

    private static final int DEFAULT_COLOR = Color.parseColor("#1E88E5");

    // Fields are set lazily: TextView's constructor calls setText before they are initialised.
    private Set<AutoLinkMode> modes;
    private Set<AutoLinkMode> boldModes;
    private List<String> customRegexes;
    private AutoLinkOnClickListener listener;
    private int customModeColor = DEFAULT_COLOR;
    private int urlModeColor = DEFAULT_COLOR;
    private boolean underLineEnabled;

    public AutoLinkTextView(Context context) {
        super(context);
    }

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void ensureState() {
        if (modes == null) {
            modes = new LinkedHashSet<>();
            boldModes = EnumSet.noneOf(AutoLinkMode.class);
            customRegexes = new ArrayList<>();
        }
    }

    public void addAutoLinkMode(AutoLinkMode... autoLinkModes) {
        ensureState();
        modes.addAll(Arrays.asList(autoLinkModes));
        relink();
    }

    public void setBoldAutoLinkModes(AutoLinkMode... autoLinkModes) {
        ensureState();
        boldModes.clear();
        boldModes.addAll(Arrays.asList(autoLinkModes));
        relink();
    }

    /** Replaces the MODE_CUSTOM patterns with this regular expression. */
    public void setCustomRegex(String regex) {
        ensureState();
        customRegexes.clear();
        if (regex != null && !regex.isEmpty()) {
            customRegexes.add(regex);
        }
        relink();
    }

    /** Adds a literal text that MODE_CUSTOM turns into a link. */
    public void addCustomText(String text) {
        ensureState();
        if (text != null && !text.isEmpty()) {
            customRegexes.add(Pattern.quote(text));
        }
        relink();
    }

    public void setCustomModeColor(int color) {
        this.customModeColor = color;
        relink();
    }

    public void setUrlModeColor(int color) {
        this.urlModeColor = color;
        relink();
    }

    public void enableUnderLine() {
        this.underLineEnabled = true;
        relink();
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener listener) {
        this.listener = listener;
    }

    /** Sets the text with its links (same as setText). */
    public void setAutoLinkText(String text) {
        setText(text);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (modes == null || modes.isEmpty() || text == null || text.length() == 0) {
            super.setText(text, type);
            return;
        }
        SpannableString spannable = new SpannableString(text.toString());
        boolean linked = false;
        for (AutoLinkMode mode : modes) {
            for (Pattern pattern : patternsFor(mode)) {
                Matcher matcher = pattern.matcher(spannable);
                while (matcher.find()) {
                    if (matcher.end() <= matcher.start()) {
                        continue;
                    }
                    final AutoLinkMode matchedMode = mode;
                    final String matchedText = matcher.group();
                    final int color = mode == AutoLinkMode.MODE_CUSTOM ? customModeColor : urlModeColor;
                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            if (listener != null) {
                                listener.onAutoLinkTextClick(matchedMode, matchedText);
                            }
                        }

                        @Override
                        public void updateDrawState(TextPaint paint) {
                            paint.setColor(color);
                            paint.setUnderlineText(underLineEnabled);
                        }
                    }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (boldModes.contains(mode)) {
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    linked = true;
                }
            }
        }
        if (linked) {
            setMovementMethod(LinkMovementMethod.getInstance());
            setHighlightColor(Color.TRANSPARENT);
        }
        super.setText(spannable, BufferType.SPANNABLE);
    }

    private List<Pattern> patternsFor(AutoLinkMode mode) {
        List<Pattern> patterns = new ArrayList<>();
        switch (mode) {
            case MODE_URL:
                patterns.add(Patterns.WEB_URL);
                break;
            case MODE_EMAIL:
                patterns.add(Patterns.EMAIL_ADDRESS);
                break;
            case MODE_PHONE:
                patterns.add(Patterns.PHONE);
                break;
            case MODE_CUSTOM:
                for (String regex : customRegexes) {
                    try {
                        patterns.add(Pattern.compile(regex));
                    } catch (Exception ignored) {
                    }
                }
                break;
        }
        return patterns;
    }

    private void relink() {
        CharSequence current = getText();
        if (modes != null && current != null && current.length() > 0) {
            setText(current.toString());
        }
    }
}
