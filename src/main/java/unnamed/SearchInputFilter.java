package unnamed;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

public final class SearchInputFilter implements InputFilter {
    public FilterCallback callback;
    public final TextView view;

    public SearchInputFilter(TextView view) {
        this.view = view;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned textDest, int dstart, int dend) {
        // In the layout editor, input passes through unchanged.
        if (view.isInEditMode()) {
            return source;
        }

        // Modes 0 and 3 (loading, not started) register the callback; mode 1 (loaded) processes the typed text
        int mode = EmojiCompat.get().getLoadState();
        if (mode == 0 || mode == 3) {
            EmojiCompat settings = EmojiCompat.get();

            // One callback per filter is created lazily and reused each time it is registered.
            if (callback == null) {
                callback = new FilterCallback(view, this);
            }

            settings.registerInitCallback(callback);
            return source;
        }

        if (mode == 1) {
            // False only when the view's own current text is inserted into an empty field at 0, so
            // only other input is processed.
            boolean isNewInput = dend != 0 ||
                    dstart != 0 ||
                    textDest.length() != 0 ||
                    source != view.getText();

            if (isNewInput && source != null) {
                // Avoids copying when the whole source is the change.
                CharSequence fragment = (start == 0 && end == source.length())
                        ? source
                        : source.subSequence(start, end);

                EmojiCompat settings = EmojiCompat.get();
                // The filter runs over the full fragment, from 0 to its length.
                source = settings.process(fragment, 0, fragment.length());
            }
        }
        // Any other mode, or skipped input, is returned as it came.
        return source;
    }
}
