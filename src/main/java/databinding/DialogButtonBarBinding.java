package databinding;

import android.view.View;
import android.widget.TextView;

import com.alrovik.moon.pro.android.R;

/**
 * Views of layout button_bar (hand-written view binding).
 */
public final class DialogButtonBarBinding {

  public final View root;
  public final View positiveButton;
  public final View negativeButton;
  public final View neutralButton;
  public final TextView positiveLabel;
  public final TextView negativeLabel;
  public final TextView neutralLabel;

  private DialogButtonBarBinding(View root) {
    this.root = root;
    positiveButton = root.findViewById(R.id.positive_button);
    negativeButton = root.findViewById(R.id.negative_button);
    neutralButton = root.findViewById(R.id.neutral_button);
    positiveLabel = root.findViewById(R.id.positive_label);
    negativeLabel = root.findViewById(R.id.negative_label);
    neutralLabel = root.findViewById(R.id.neutral_label);
  }

  public static DialogButtonBarBinding bind(View root) {
    return new DialogButtonBarBinding(root);
  }

  public View getRoot() {
    return root;
  }
}
