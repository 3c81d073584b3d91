// Stand-in for the media router's route chooser dialog: lists the one receiver device on the
// network (if it offers remote playback, which the selector asks for) in a ListView; picking it
// starts a cast session and closes the dialog.
package androidx.mediarouter.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.framework.CastContext;

import java.util.List;

public class MediaRouteChooserDialog extends Dialog {
    private static final String DEVICE_NAME = "Living Room TV";
    private static final String DEVICE_CATEGORY = "android.media.intent.category.REMOTE_PLAYBACK";

    private MediaRouteSelector selector;

    public MediaRouteChooserDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /** Sets the route selector. */
    public void setRouteSelector(MediaRouteSelector selector) {
        // There is no null check here, unlike the library, which throws IllegalArgumentException
        // for a null selector; onCreate then fails on a null selector.
        this.selector = selector;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView devices = new ListView(getContext());
        devices.setId(android.R.id.list);
        boolean fits = selector.getControlCategories().contains(DEVICE_CATEGORY);
        devices.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1,
                fits ? List.of(DEVICE_NAME) : List.<String>of()));
        devices.setOnItemClickListener((parent, view, position, id) -> {
            CastContext.getSharedInstance(getContext()).getSessionManager().startSession();
            dismiss();
        });
        setContentView(devices);
    }
}
