/*
 * Scans a TextView's text for links and wraps each match in a SafeUrlSpan, using either the
 * combined built-in pattern or one the caller supplies. With a listener, one LinkTouchMovement
 * instance is shared between the touch path and the view's click listener. On finger-up it records
 * which span was hit and of which kind, and the click handler reads that record and calls the
 * matching listener method, falling back to the view's tag. Without a listener, the plain
 * LinkMovementMethod lets each URLSpan open its own text.
 */
package com.rennotia.practiceunite.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns URLs, emails, phone numbers and extensions in a TextView into clickable spans
 * and reports which kind of link was tapped.
 */
public final class TextLinkifier {
    /**
     * Matches http, https or ftp, then :// and a run of the listed URL characters.
     */
    public static final Pattern urlPattern =
            Pattern.compile("((https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+))");
    /**
     * A local part of 1 to 256 characters, an @, then a domain of at least two dot-separated
     * labels.
     */
    public static final Pattern emailPattern =
            Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    /**
     * Ten digits grouped 3-3-4, with an optional leading digit, short separators and an optional
     * extension: "555-555-0100 x890" matches whole, with "x890" as the extension.
     */
    public static final Pattern phonePattern = Pattern.compile("((?:\\d\\s*))?(\\d{3})\\D?\\D?(\\d{3})\\D?(\\d{4})(?:\\s{0,1}(?:#|ext\\.?|extension|x|;|Ext\\.?)\\d{3,})?");
    public static final Pattern phoneWithExtPattern = Pattern.compile("((?:\\d\\s*))?(\\d{3})\\D?\\D?(\\d{3})\\D?(\\d{4})(?:\\s{0,1}(?:#|ext\\.?|extension|x|;|Ext\\.?)\\d{3,})?|(?:#|ext\\.?|extension|x|;|Ext\\.?)((?:\\s?))?\\d{3,}|\\d{3,}");
    /**
     * A marker such as #, ext., extension, x or ; with an optional single space and 3+ digits, or
     * any bare run of 3 or more digits, so "123" on its own becomes a link.
     */
    public static final Pattern extPattern = Pattern.compile("(?:#|ext\\.?|extension|x|;|Ext\\.?)((?:\\s?))?\\d{3,}|\\d{3,}");
    /**
     * Matches are found left to right, and at a given start the first alternative that fits is
     * taken, so "555-555-0100" links as a phone number before the bare-digit alternative can claim
     * "555".
     */
    private static final Pattern allPattern = Pattern.compile(
            String.format("%s|%s|%s|%s", urlPattern.pattern(), emailPattern.pattern(),
                    phonePattern.pattern(), extPattern.pattern()));

    /**
     * Linkify the TextView and calls targetted URL.
     *
     * @param textView pass the TextView you want to linkify
     * @param listener pass the implementation of {@link LinkClickListener}. Leave null to open without a listener.
     */
    public static void linkify(TextView textView, LinkClickListener listener) {
        linkifyWithPattern(textView, listener, null);
    }

    /**
     * Linkify the TextView with the provided pattern.
     *
     * @param textView   pass the TextView you want to linkify
     * @param listener   pass the implementation of {@link LinkClickListener}. Leave null to open without a listener.
     * @param textLinkPattern the pattern of the Text to be converted to link.
     */
    public static void linkifyWithPattern(TextView textView, LinkClickListener listener,
                                          String textLinkPattern) {
        // An empty text is left as it is, with no spans or listeners set.
        String text = textView.getText().toString();

        if (TextUtils.isEmpty(text)) {
            return;
        }

        Spannable spannable = new SpannableString(text);

        Pattern allPattern;
        // A custom pattern replaces the built-in one entirely and is also stored in each span for
        // the later matchesPattern check.
        if (TextUtils.isEmpty(textLinkPattern)) {
            allPattern = TextLinkifier.allPattern;
        } else {
            allPattern = Pattern.compile(textLinkPattern);
        }

        for (Matcher matcher = allPattern.matcher(text); matcher.find(); ) {
            spannable.setSpan(new SafeUrlSpan(matcher.group(), allPattern),
                    matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(spannable, TextView.BufferType.SPANNABLE);

        final LinkTouchMovement linkTouchMovement = new LinkTouchMovement();
        // With a listener, the custom movement method records taps for the click handler below;
        // without one, LinkMovementMethod handles taps itself.
        textView.setMovementMethod(listener != null ? linkTouchMovement : LinkMovementMethod.getInstance());
        if (listener != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No span was hit on the last finger-up, so this counts as a tap on the view
                    // itself; the tag must be an Integer because it is cast to int.
                    if (linkTouchMovement.getTappedUrl() == null ||
                            linkTouchMovement.getTappedUrl().length() == 0) {

                        if (textView.getTag() != null) {
                            listener.onTagClick((int) textView.getTag());
                        }
                        return;
                    }
                    // Kinds are checked in the order onTouchEvent assigns them; a hit span whose
                    // kind flag stayed false because matchesPattern failed falls through to the
                    // tag.
                    if (linkTouchMovement.isUrlTapped()) {
                        listener.onUrlClick(linkTouchMovement.getTappedUrl());
                    } else if (linkTouchMovement.isExtensionTapped()) {
                        listener.onExtensionClick(linkTouchMovement.getTappedUrl());
                    } else if (linkTouchMovement.isEmailTapped()) {
                        listener.onEmailClick(linkTouchMovement.getTappedUrl());
                    } else if (linkTouchMovement.isPhoneTapped()) {
                        listener.onPhoneClick(linkTouchMovement.getTappedUrl());
                    } else if (linkTouchMovement.isOtherTapped()) {
                        listener.onOtherClick(linkTouchMovement.getTappedUrl());
                    } else if (textView.getTag() != null) {
                        listener.onTagClick((int) textView.getTag());
                    }
                }
            });
        }
    }

    /**
     * An implementation of {@link android.text.method.LinkMovementMethod} that
     * allows to detect the tapped url, email and others.
     */
    private static class LinkTouchMovement extends LinkMovementMethod {
        /**
         * These fields hold the result of the last finger-up; they are reset at each one and read
         * by the click handler in linkifyWithPattern, and at most one flag is true.
         */
        private boolean emailTapped;
        private boolean urlTapped;
        private boolean phoneTapped;
        private String tappedUrl;
        private boolean otherTapped;
        private boolean extensionTapped;

        public String getTappedUrl() {
            return tappedUrl;
        }

        public boolean isUrlTapped() {
            return urlTapped;
        }

        public boolean isOtherTapped() {
            return otherTapped;
        }

        public boolean isEmailTapped() {
            return emailTapped;
        }

        public boolean isExtensionTapped() {
            return extensionTapped;
        }

        public boolean isPhoneTapped() {
            return phoneTapped;
        }

        /**
         * On finger-up, finds the span under the touch and records its text and kind; other
         * actions go straight to the base class.
         */
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer,
                                    MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP) {
                urlTapped = false;
                emailTapped = false;
                phoneTapped = false;
                extensionTapped = false;
                otherTapped = false;
                tappedUrl = null;

                int x = (int) event.getX();
                int y = (int) event.getY();

                // Touch coordinates become layout coordinates by removing padding and adding
                // scroll, so taps on padded or scrolled text map to the right character.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                // Only the first span at that offset is used. Its text is tested against the
                // built-in patterns in the order url, email, phone, extension, and anything else,
                // such as a match from a custom pattern, counts as other.
                if (link.length != 0 && link[0] instanceof SafeUrlSpan) {
                    SafeUrlSpan urlSpan = (SafeUrlSpan) link[0];
                    String url = urlSpan.getURL();
                    if (urlPattern.matcher(url).matches()) {
                        urlTapped = urlSpan.matchesPattern(widget);
                    } else if (emailPattern.matcher(url).matches()) {
                        emailTapped = urlSpan.matchesPattern(widget);
                    } else if (phonePattern.matcher(url).matches()) {
                        phoneTapped = urlSpan.matchesPattern(widget);
                    } else if (extPattern.matcher(url).matches()) {
                        extensionTapped = urlSpan.matchesPattern(widget);
                    } else {
                        otherTapped = urlSpan.matchesPattern(widget);
                    }
                    tappedUrl = urlSpan.getURL();
                    // Returns without calling the base class, so LinkMovementMethod does not fire
                    // the span's own click and the view's click listener handles the tap instead.
                    return false;
                }
            }

            super.onTouchEvent(widget, buffer, event);
            // The result is false on every path, leaving the event to the TextView's own handling.
            return false;
        }
    }

    /**
     * An implementation of {@link URLSpan} that allows to check if its
     * URL matches the pattern it was created with.
     */
    private static class SafeUrlSpan extends URLSpan {

        private Pattern pattern;

        /**
         * Keeps the pattern the span was built from, so matchesPattern can test the span's full
         * text against it.
         */
        public SafeUrlSpan(String url, Pattern pattern) {
            super(url);
            this.pattern = pattern;
        }

        public boolean matchesPattern(View view) {
            return pattern.matcher(getURL()).matches();
        }
    }

    /**
     * Listener implemented if you want to know if an URL has been clicked.
     */
    public interface LinkClickListener {
        void onUrlClick(String url);
        void onExtensionClick(String url);
        void onEmailClick(String url);
        void onPhoneClick(String url);
        /**
         * Called for spans that match none of the four built-in kinds, such as those made from a
         * custom pattern.
         */
        void onOtherClick(String link);

        /**
         * Receives the view's Integer tag when the tap hit no span or one whose kind was not set.
         */
        void onTagClick(int tag);
    }
}
