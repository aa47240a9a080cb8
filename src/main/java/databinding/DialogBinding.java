package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrovik.moon.pro.android.R;

/**
 * Views of layout dialog (hand-written view binding).
 */
public final class DialogBinding {

  public final View root;
  public final TextView title;
  public final DialogButtonBarBinding buttonBar;

  private DialogBinding(View root) {
    this.root = root;
    title = root.findViewById(R.id.title);
    buttonBar = DialogButtonBarBinding.bind(root.findViewById(R.id.button_bar));
  }

  public static DialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog, parent, false);
    if (attachToParent) parent.addView(root);
    return new DialogBinding(root);
  }

  public View getRoot() {
    return root;
  }
}
