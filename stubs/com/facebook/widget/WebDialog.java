// Stand-in for the Facebook SDK 3.x widget.WebDialog feed dialog: shows the post and posts it to
// the stand-in sign-in service (Request to "me/feed") when "Share" is pressed. The listener gets
// the post id, or an error when the post is refused or the dialog is cancelled.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

public class WebDialog extends Dialog {
	private final Session session;
	private final Bundle parameters;
	private final OnCompleteListener listener;
	private boolean completed;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.parameters = parameters != null ? parameters : new Bundle();
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, parameters, listener);
		}
	}

	private WebDialog(Context context, Session session, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.session = session;
		this.parameters = parameters;
		this.listener = listener;

		// The SDK's WebDialog loads Facebook's feed dialog page in a WebView; this stub instead
		// lists the post's parameters as text with Share and Cancel buttons.
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView post = new TextView(context);
		StringBuilder text = new StringBuilder();
		for (String key : new String[] { "to", "name", "caption", "description", "link", "picture" }) {
			if (parameters.getString(key) != null) {
				text.append(key).append(": ").append(parameters.getString(key)).append('\n');
			}
		}
		post.setText(text.toString().trim());
		layout.addView(post);
		Button share = new Button(context);
		share.setText("Share");
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setEnabled(false);
				share();
			}
		});
		layout.addView(share);
		Button cancel = new Button(context);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
		layout.addView(cancel);
		setContentView(layout);
		setTitle("Facebook");
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Cancelling gives a plain FacebookException here, where the SDK gives its
				// FacebookOperationCanceledException subclass.
				complete(null, new FacebookException("User canceled the dialog"));
			}
		});
	}

	private void share() {
		new Request(session, "me/feed", parameters, HttpMethod.POST, new Request.Callback() {
			public void onCompleted(Response response) {
				dismiss();
				if (response.getError() != null) {
					complete(null, response.getError());
				} else {
					Bundle values = new Bundle();
					values.putString("post_id", (String) response.getGraphObject().getProperty("id"));
					complete(values, null);
				}
			}
		}).executeAsync();
	}

	private void complete(Bundle values, FacebookException error) {
		if (!completed) {
			completed = true;
			if (listener != null) {
				listener.onComplete(values, error);
			}
		}
	}
}
