package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alrovik.moon.pro.android.R;

/**
 * Views of layout notif_row_event (hand-written view binding).
 */
public final class EventRowBinding {

  public final View root;
  public final TextView nextLabel;
  public final TextView clock;
  public final TextView nextTime;
  public final TextView description;
  public final TextView status;
  public final SwitchCompat enabledSwitch;

  private EventRowBinding(View root) {
    this.root = root;
    nextLabel = root.findViewById(R.id.next_label);
    clock = root.findViewById(R.id.clock);
    nextTime = root.findViewById(R.id.next_time);
    description = root.findViewById(R.id.description);
    status = root.findViewById(R.id.status);
    enabledSwitch = root.findViewById(R.id.enabled_switch);
  }

  public static EventRowBinding bind(View root) {
    return new EventRowBinding(root);
  }

  public View getRoot() {
    return root;
  }
}
