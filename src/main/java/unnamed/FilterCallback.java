/*
 * An EmojiCompat init callback: once loading finishes, it sets the TextView's text to its current
 * text, so the view's input filters see that text again.
 */
package unnamed;

import android.text.InputFilter;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

/** Once EmojiCompat has loaded, sets the view's text again so that its filter processes it. */
public final class FilterCallback extends EmojiCompat.InitCallback {
    private final TextView view;

    public FilterCallback(TextView view, InputFilter filter) {
        this.view = view;
    }

    @Override
    public void onInitialized() {
        view.setText(view.getText());
    }
}
