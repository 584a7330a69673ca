package app.selnoza.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import app.selnoza.data.FormData;
import app.selnoza.data.ScheduleDataAdapter;
import app.selnoza.data.SelnozaDbHelper;
import app.selnoza.data.User;

/**
 * The planning view of MainActivity: the current user's scheduled records grouped by day. A tap on
 * a record opens it through MainActivity.showEditScreen; day headers do nothing.
 */
public class ScheduleFragment extends ListFragment {

    private ScheduleDataAdapter adapter;

    public ScheduleFragment() {}

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SelnozaDbHelper db = SelnozaDbHelper.getInstance(requireContext());
        User user = db.getCurrentUser();
        // MainActivity shows this view only with a current user.
        adapter = new ScheduleDataAdapter(requireContext(),
                db.getScheduledFormDatas(user.getId()), db.getFormTypeCacheById(user.getId()));
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        FormData formData = adapter.getItem(position).getFormData();
        if (formData != null) {
            ((MainActivity) requireActivity()).showEditScreen(formData.getId());
        }
    }
}
