/*
 * Builds a SpannableString of the text in which every match of #\w+ carries its own ClickableSpan.
 * Each span draws in the given colour, is underlined only when hyperlinkStatus is exactly 1, and
 * passes its matched tag to the TagClick on tap. The spans react to taps only once the text is in
 * a TextView that uses a link movement method such as LinkMovementMethod.
 */
package com.velvevex.android.photoprocessing.helper;

import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns each #word of a text into a coloured span that reports its tag when tapped.
 */
public class TagSelectingTextview {

    /**
     * A # followed by one or more letters, digits or underscores; for example, "sun #beach_day!"
     * yields #beach_day, and a lone # yields nothing.
     */
    private static final Pattern HASHTAG = Pattern.compile("#\\w+");

    /**
     * @param hyperlinkStatus 1 underlines the tags, 0 leaves them plain.
     */
    public SpannableString addClickablePart(String text, final TagClick tagClick, final int hyperlinkStatus,
                                            final int color) {
        SpannableString spannable = new SpannableString(text);
        Matcher matcher = HASHTAG.matcher(text);
        while (matcher.find()) {
            // The tag passed to clickedTag includes its leading # sign.
            final String tag = matcher.group();
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    tagClick.clickedTag(tag);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(color);
                    ds.setUnderlineText(hyperlinkStatus == 1);
                }
            }, matcher.start(), matcher.end(), 0);
        }
        return spannable;
    }
}
