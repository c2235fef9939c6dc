/*
 * Turns the URLSpans in a TextView's text into ClickableSpans whose taps go through a Callback. If
 * the callback returns false, the link opens through an ACTION_VIEW intent instead. When no
 * callback is given, a default one opens any non-null URL in bfgManager's web browser. The
 * TextView must show the rewritten spannable text and use LinkMovementMethod for taps to reach the
 * spans.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.telvator.bfglib.bfgManager;

public class HtmlTextView
{

    public interface Callback
    {
        /**
         * Called when any link is clicked. Return false if you wish the OS to process the link's URL.. Return true if you
         * have handled the link yourself.
         *
         * @param view The TextView that was clicked.
         * @param url  If not null, this is the href value from the link's anchor tag. If you wish to launch a WebView
         *             activity to load the URL located at the href value, then you can call bfgManager.showWebBrowser(url).
         * @return false if you wish the OS to process the link's URL, or true if you have handled the link yourself.
         */
        boolean onClick(View view, String url);
    }


    /**
     * Works on the text the view already shows.
     */
    public static void prepareTextView(TextView textView, Callback urlClickCallback)
    {
        prepareTextView(textView, urlClickCallback, null);
    }

    /**
     * A non-null label replaces the view's text before its links are scanned.
     */
    public static void prepareTextView(TextView textView, Callback urlClickCallback, final CharSequence label)
    {
        final Context ctx = textView.getContext();
        if (label != null)
        {
            textView.setText(label);
        }
        final SpannableStringBuilder textSsb;
        if (textView.getText() instanceof SpannableStringBuilder)
        {
            textSsb = (SpannableStringBuilder) textView.getText();
        } else
        {
            textSsb = new SpannableStringBuilder(textView.getText());
        }

        URLSpan[] urls = textSsb.getSpans(0, textSsb.length(), URLSpan.class);

        // Text without URLSpans is left alone, and neither the movement method nor the clickable
        // flag is changed.
        if (urls.length > 0)
        {
            // Build a simple callback which launches a WebView using bfgManager if the user does not supply one
            if (urlClickCallback == null)
            {
                // Reports a click as handled whenever the URL is non-null.
                urlClickCallback = new Callback()
                {
                    @Override
                    public boolean onClick(View view, String url)
                    {
                        boolean handled = false;
                        if (url != null)
                        {
                            bfgManager.sharedInstance().showWebBrowser(url);
                            handled = true;
                        }
                        return handled;
                    }
                };
            }


            for (URLSpan urlSpan : urls)
            {
                makeLinkClickable(ctx, textSsb, urlSpan, urlClickCallback);
            }

            // ClickableSpan only receives taps when LinkMovementMethod is installed.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setLinksClickable(true);

            // The copy needs to be set only when the builder was not the view's own text object.
            if (!(textView.getText() instanceof SpannableStringBuilder))
            {
                textView.setText(textSsb);
            }
        }
    }

    private static void makeLinkClickable(final Context ctx, SpannableStringBuilder spannableStringBuilder, final URLSpan urlSpan, final Callback callback) {
        // The range is read before the span is removed, since a removed span no longer has a
        // position.
        int start = spannableStringBuilder.getSpanStart(urlSpan);
        int end = spannableStringBuilder.getSpanEnd(urlSpan);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                String url = urlSpan.getURL();
                // The callback gets first chance; a false return falls back to the system handler
                // for the URL.
                if (!callback.onClick(view, url)) {
                    // Default clicking behavior
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    ctx.startActivity(intent);
                }
            }
        };
        spannableStringBuilder.removeSpan(urlSpan);
        // The ClickableSpan covers exactly the old link's range. EXCLUSIVE_EXCLUSIVE keeps text
        // inserted at either edge outside the link.
        spannableStringBuilder.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

}
