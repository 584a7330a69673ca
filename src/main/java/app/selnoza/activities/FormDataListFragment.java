package app.selnoza.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;

import app.selnoza.R;
import app.selnoza.data.FormDatasAdapter;
import app.selnoza.data.SelnozaDbHelper;

/**
 * The record list of MainActivity: the records of the form types in "arg_types_ids", or the
 * records not viewed yet when "arg_types_news" is true. The action_search view of the activity's
 * menu filters it by text, and a tap opens the record through MainActivity.showEditScreen.
 */
public class FormDataListFragment extends ListFragment {

    private static final String ARG_TYPES_IDS = "arg_types_ids";
    private static final String ARG_TYPES_NEWS = "arg_types_news";

    private FormDatasAdapter adapter;
    private String textSearch = null;

    /**
     * MainActivity sets the arguments after creating the fragment.
     */
    public static FormDataListFragment newInstance() {
        return new FormDataListFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new FormDatasAdapter(requireContext(), null);
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void onDestroyView() {
        // changeCursor closes the cursor in use.
        adapter.changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem == null || !(searchItem.getActionView() instanceof SearchView)) {
            return;
        }
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The search view outlives a replaced fragment, so its text is taken up here.
        textSearch = searchView.getQuery().toString();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                textSearch = query;
                reload();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                textSearch = newText;
                reload();
                return true;
            }
        });
        reload();
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        // The formdatas _id is text, so the row's id is read from the cursor, not from "id".
        String formDataId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
        ((MainActivity) requireActivity()).showEditScreen(formDataId);
    }

    /**
     * Runs the query again with the current search text; does nothing before the view exists.
     */
    private void reload() {
        if (adapter == null || getView() == null) {
            return;
        }
        SelnozaDbHelper db = SelnozaDbHelper.getInstance(requireContext());
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Cursor cursor;
        if (args.getBoolean(ARG_TYPES_NEWS, false)) {
            cursor = db.getNewFormDatas(textSearch);
        } else {
            long[] types = args.getLongArray(ARG_TYPES_IDS);
            cursor = db.getFormDatas(types != null ? types : new long[0], textSearch);
        }
        adapter.changeCursor(cursor);
    }
}
