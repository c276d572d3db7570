/*
 * Works in two phases on two threads, sharing the one text builder. doInBackground downloads and
 * decodes one bitmap per image span. onPostExecute, on the main thread, swaps each of those spans
 * for one that draws its bitmap at its natural size, then sets the text on the view.
 */
package kr.co.quarizo.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Downloads the images that the message HTML's image spans point at, puts each one in place of its
 * span and shows the text again. An image that fails to load keeps its placeholder.
 */
public class SpanLoadTask extends AsyncTask<Void, Void, Map<ImageSpan, Bitmap>> {
	private final Context context;
	private final SpannableStringBuilder text;
	private final TextView textView;

	public SpanLoadTask(Context context, SpannableStringBuilder text, TextView textView) {
		this.context = context;
		this.text = text;
		this.textView = textView;
	}

	@Override
	protected Map<ImageSpan, Bitmap> doInBackground(Void... voids) {
		// Insertion order keeps the spans in the order getSpans returned them.
		Map<ImageSpan, Bitmap> images = new LinkedHashMap<>();
		for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
			// The span's source string is used as the URL; a relative or malformed source throws
			// here and is only logged.
			try (InputStream is = new URL(span.getSource()).openStream()) {
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				// decodeStream gives null for data that isn't an image; such spans stay out of the
				// map and keep their placeholder.
				if (bitmap != null) {
					images.put(span, bitmap);
				}
			} catch (Exception e) {
				Log.e("SpanLoadTask", "image " + span.getSource() + " : " + e);
			}
		}
		return images;
	}

	@Override
	protected void onPostExecute(Map<ImageSpan, Bitmap> images) {
		for (Map.Entry<ImageSpan, Bitmap> image : images.entrySet()) {
			ImageSpan span = image.getKey();
			// Position and flags are read before the span is removed, because they can't be looked
			// up afterward.
			int start = text.getSpanStart(span);
			int end = text.getSpanEnd(span);
			int flags = text.getSpanFlags(span);
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(), image.getValue());
			// A drawable with no bounds draws nothing, so it gets the bitmap's intrinsic size for
			// the resources' density.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			text.removeSpan(span);
			// The new span keeps the old source, so a later run of this task can find and reload
			// it.
			text.setSpan(new ImageSpan(drawable, span.getSource()), start, end, flags);
		}
		// Called even when no image loaded, so the view always shows the builder's current state.
		textView.setText(text);
	}
}
