package com.melnolix.eadmon.helpers;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Linkify que además enlaza @menciones y #hashtags, y manda todas las pulsaciones al listener.
 */
public class LinkifyWithTwitter {

	private static final Pattern MENTION = Pattern.compile("(?<![\\w@])@([A-Za-z0-9_]+)");
	private static final Pattern HASHTAG = Pattern.compile("(?<![\\w&#])#([\\p{L}\\p{N}_]+)");

	/**
	 * Aplica los enlaces de Linkify según mask y los de Twitter. Un enlace marca
	 * AppHelper.linkPressed y pasa su url; el resto del texto pasa text.getTag().
	 */
	public static void addLinks(TextView text, int mask, final TwitterLinkListener listener) {
		SpannableString s = SpannableString.valueOf(text.getText());
		Linkify.addLinks(s, mask);
		for (URLSpan span : s.getSpans(0, s.length(), URLSpan.class)) {
			s.setSpan(new LinkSpan(span.getURL(), listener), s.getSpanStart(span), s.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.removeSpan(span);
		}
		link(s, MENTION, "https://twitter.com/", listener);
		link(s, HASHTAG, "https://twitter.com/search?q=%23", listener);
		text.setText(s);
		text.setMovementMethod(LinkMovementMethod.getInstance());
		text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.manageLink(v.getTag());
			}
		});
	}

	/**
	 * Enlaza prefix + grupo 1 de cada coincidencia que no pise un enlace ya puesto.
	 */
	private static void link(Spannable s, Pattern pattern, String prefix, TwitterLinkListener listener) {
		Matcher m = pattern.matcher(s);
		while (m.find())
			if (s.getSpans(m.start(), m.end(), ClickableSpan.class).length == 0)
				s.setSpan(new LinkSpan(prefix + m.group(1), listener), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Enlace que avisa al listener en lugar de abrir un ACTION_VIEW.
	 */
	private static class LinkSpan extends ClickableSpan {
		private final String url;
		private final TwitterLinkListener listener;

		LinkSpan(String url, TwitterLinkListener listener) {
			this.url = url;
			this.listener = listener;
		}

		@Override
		public void onClick(View widget) {
			AppHelper.linkPressed = true;
			listener.manageLink(url);
		}
	}
}
