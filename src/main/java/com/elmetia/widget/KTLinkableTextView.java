package com.elmetia.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A text in which the registered link texts can be tapped; a tap reports the link's own text.
 */
public class KTLinkableTextView extends TextView {

	public interface OnLinkClickListener {
		void onLinkClick(View v, String url);
	}

	private ArrayList<String> links = new ArrayList<String>();

	private OnLinkClickListener listener;

	public KTLinkableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinkMovementMethod is what passes taps on to the ClickableSpans.
		setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void addLink(String link) {
		// Links apply at the next setLinkText call, so add them before setting the text.
		links.add(link);
	}

	public void setOnLinkClickListener(OnLinkClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the text with each registered link in it made tappable.
	 */
	public void setLinkText(String text) {
		SpannableString spannable = new SpannableString(text);
		for (final String link : links) {
			// Only the first occurrence of each link becomes tappable; a link that is not in the
			// text is skipped.
			int start = text.indexOf(link);
			if (start >= 0) {
				spannable.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						if (listener != null) {
							listener.onLinkClick(KTLinkableTextView.this, link);
						}
					}
				}, start, start + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		setText(spannable);
	}
}
