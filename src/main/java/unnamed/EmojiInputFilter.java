/*
 * Runs text typed into a TextView through EmojiCompat, as one of the view's input filters. While
 * EmojiCompat has not finished loading, input passes through as typed and a FilterCallback is
 * registered, which sets the view's text again once loading ends. After a successful load, the
 * filter returns EmojiCompat's processed copy of only the changed range.
 */
package unnamed;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

public final class EmojiInputFilter implements InputFilter {
    /**
     * Public, and stays null until a call finds EmojiCompat still loading or not started.
     */
    public FilterCallback callback;
    public final TextView view;

    public EmojiInputFilter(TextView view) {
        this.view = view;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned textDest, int dstart, int dend) {
        // In the layout editor, input passes through unchanged.
        if (view.isInEditMode()) {
            return source;
        }

        // Loading or not started: register the callback; loaded: process the typed text
        int loadState = EmojiCompat.get().getLoadState();
        if (loadState == EmojiCompat.LOAD_STATE_LOADING || loadState == EmojiCompat.LOAD_STATE_DEFAULT) {
            // One callback per filter is created lazily and reused each time it is registered.
            if (callback == null) {
                callback = new FilterCallback(view, this);
            }

            EmojiCompat.get().registerInitCallback(callback);
            return source;
        }

        if (loadState == EmojiCompat.LOAD_STATE_SUCCEEDED) {
            // False only when the view's own current text is inserted into an empty field at 0, so
            // only other input is processed.
            boolean isNewInput = dend != 0 ||
                    dstart != 0 ||
                    textDest.length() != 0 ||
                    source != view.getText();

            // A null source skips processing and is returned as null.
            if (isNewInput && source != null) {
                // Avoids copying when the whole source is the change.
                CharSequence fragment = (start == 0 && end == source.length())
                        ? source
                        : source.subSequence(start, end);

                // The filter runs over the full fragment, from 0 to its length.
                source = EmojiCompat.get().process(fragment, 0, fragment.length());
            }
        }
        // Any other load state, or skipped input, is returned as it came.
        return source;
    }
}
