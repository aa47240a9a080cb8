package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alrovik.moon.pro.android.R;

/**
 * Views of layout notif_list (hand-written view binding): the phase and eclipse rows.
 */
public final class NotifListBinding {

  /** Views of one notif_row: the row, its label, switch and summary. */
  public static final class RowBinding {
    public final View row;
    public final TextView label;
    public final SwitchCompat toggle;
    public final TextView summary;

    RowBinding(View row) {
      this.row = row;
      label = row.findViewById(R.id.label);
      toggle = row.findViewById(R.id.enabled);
      summary = row.findViewById(R.id.summary);
    }
  }

  public final View root;
  public final RowBinding phaseRow;
  public final RowBinding eclipseRow;

  private NotifListBinding(View root) {
    this.root = root;
    phaseRow = new RowBinding(root.findViewById(R.id.row_phase));
    eclipseRow = new RowBinding(root.findViewById(R.id.row_eclipse));
  }

  public static NotifListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.notif_list, parent, false);
    if (attachToParent) parent.addView(root);
    return new NotifListBinding(root);
  }

  public View getRoot() {
    return root;
  }
}
