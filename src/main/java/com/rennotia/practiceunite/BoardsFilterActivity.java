/*
 * Lets the user pick one or more boards by name and returns their ids to the caller as a JSON
 * array. Once views are bound, loadBoards requests the board list asynchronously, fills the
 * id-to-name map boardNames and calls setupBoards. setupBoards attaches autocomplete suggestions,
 * enables the input and restores any ids given in the initialFilter extra. A token listener keeps
 * selectedBoardIds in step with the names shown as tokens, and showBoardPicker edits those same
 * tokens through a checklist. applySelection sends the id set back with RESULT_OK, back press and
 * returnFilter hand back the unchanged initialFilter under result code 11, and cancelSelection
 * returns RESULT_CANCELED.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.net.EngagementApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.views.BoardsFilterTokenTextView;
import com.tokenautocomplete.TokenCompleteTextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class BoardsFilterActivity extends PracticeUniteActivity {

    /**
     * Maps board id to board name, filled from the server response; its index order sets the order
     * of both the suggestions and the picker's checkboxes.
     */
    private SparseArray<String> boardNames = new SparseArray<>();
    /**
     * Board names in boardNames index order; rebuilt by setupBoards and showBoardPicker, and read
     * by position in the picker's click listener.
     */
    private List<CharSequence> boardLabels = new ArrayList<>();
    /**
     * Ids of the boards currently shown as tokens, and the only input applySelection reads.
     */
    private Set<Integer> selectedBoardIds = new HashSet<>();

    /**
     * JSON array of board ids to preselect, such as "[3,7]"; returnFilter also sends it back
     * unchanged.
     */
    @Extra String initialFilter;
    /**
     * Last dialog this activity showed, kept so it can be dismissed on pause or before a new one
     * replaces it.
     */
    private Dialog dialog;

    @ViewById ProgressBar progressBar;
    @ViewById BoardsFilterTokenTextView boardsInput;
    @ViewById ImageButton imageButton;

    private void setupBoards() {

        // Runs only after boardNames is filled; an empty map shows a toast and returns before the
        // input is enabled.
        if (boardNames.size() == 0) {
            CallHelper.showToast("No boards", this);
            return;
        }

        boardLabels = new ArrayList<>();

        for (int i=0; i<boardNames.size(); i++) {
            boardLabels.add(boardNames.valueAt(i));
        }

        boardsInput.setAdapter(new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_list_item_1, boardLabels));
        boardsInput.setEnabled(true);
        // Each board name can appear as a token at most once.
        boardsInput.allowDuplicates(false);
        progressBar.setVisibility(View.INVISIBLE);

        // Tokens carry only names, so each callback maps a name back to ids by a case-insensitive
        // scan of boardNames; two boards with the same name are added or removed together.
        boardsInput.setTokenListener(new TokenCompleteTextView.TokenListener<String>() {
            @Override
            public void onTokenAdded(String token) {

                for (int i=0; i<boardNames.size(); i++) {
                    if (boardNames.valueAt(i).equalsIgnoreCase(token))
                        selectedBoardIds.add(boardNames.keyAt(i));
                }

            }

            @Override
            public void onTokenRemoved(String token) {

                for (int i=0; i<boardNames.size(); i++) {
                    if (boardNames.valueAt(i).equalsIgnoreCase(token))
                        selectedBoardIds.remove(boardNames.keyAt(i));
                }

            }

        });

        // Each id in the filter is looked up in boardNames, and ids with no matching board are
        // skipped; malformed JSON stops the restore silently.
        if (!TextUtils.isEmpty(initialFilter)) {

            try {
                JSONArray boards = new JSONArray(initialFilter);
                for (int i = 0; i < boards.length(); i++) {
                    String boardName = boardNames.get(boards.optInt(i));
                    if (boardName != null) boardsInput.addObject(boardName);
                }
            } catch (JSONException e) {
                return;
            }
        }

    }

    /**
     * Back press does not apply the current selection; it returns the original filter instead.
     */
    @Override
    public void onBackPressed() {
        returnFilter();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any tracked dialog is closed so it does not stay attached to a window that is no longer
        // in front.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * An empty selection is refused with a dialog; otherwise the ids are returned, e.g. the set
     * {4, 9} becomes the "boards" extra "[4,9]" in HashSet iteration order, which is not
     * necessarily sorted.
     */
    @Click void applySelection() {

        if (selectedBoardIds == null || selectedBoardIds.isEmpty()) {
            dialog = App.showPositiveDialog(
                    this,
                    "Oops",
                    "Please select at least one search criteria",
                    "",
                    "OK",
                    null
            );
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("boards", new JSONArray(selectedBoardIds).toString());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Returns result code 11 with the untouched initialFilter under the "filter" key, whatever
     * boards are selected.
     */
    @Click void returnFilter() {

        Intent intent = new Intent();
        intent.putExtra("filter", initialFilter);

        setResult(11, intent);
        finish();
    }

    @Click void cancelSelection() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Sets up the token input disabled, with suggestions after one typed character, and shows the
     * progress bar while the board list loads.
     */
    @AfterViews
    void loadBoards() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        boardsInput.setHint("Enter a Board Name");
        boardsInput.setPrefix("Boards: ");
        boardsInput.setEnabled(false);
        boardsInput.setThreshold(1);
        boardsInput.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        progressBar.setVisibility(View.VISIBLE);

        // boardNames is filled before setupBoards runs, so the suggestions and the restored filter
        // see the whole list.
        RetrofitFactory.createIfV2Api(EngagementApiClient.class).getBoards(0).
                enqueue(new retrofit2.Callback<ResponseBody>() {

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        try {

                            // Any failure here, including a missing body, is logged and reported
                            // in an error dialog, and the input then stays disabled.
                            JSONArray boardsJSONArray = new JSONArray(response.body().string());

                            for (int i = 0; i < boardsJSONArray.length(); i++) {
                                JSONObject boardObject = boardsJSONArray.getJSONObject(i);
                                boardNames.put(boardObject.getInt("id"), boardObject.getString("name"));
                            }

                            setupBoards();

                        } catch (Exception e) {
                            e.printStackTrace();
                            if (dialog != null && dialog.isShowing()) dialog.dismiss();
                            progressBar.setVisibility(View.INVISIBLE);
                            dialog = App.showErrorDialog(BoardsFilterActivity.this, "Error getting boards");
                            return;
                        }

                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A network failure shows an error dialog and leaves the input disabled.
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                        dialog = App.showErrorDialog(BoardsFilterActivity.this, "Error getting boards");
                    }

                });
    }

    /**
     * Builds a checklist in boardNames order, with a box ticked for each name already shown as a
     * token; each tick or untick adds or removes that token in the input, and DONE only closes the
     * dialog.
     */
    @Click void showBoardPicker() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Rebuilt here so its positions line up with checkedValues and with the which index passed
        // to the click listener.
        boardLabels = new ArrayList<>();
        boolean[] checkedValues = new boolean[boardNames.size()];
        List<String> currentSelection = boardsInput.getObjects();

        for (int i=0; i<boardNames.size(); i++) {

            String boardName = boardNames.valueAt(i);
            boardLabels.add(boardName);
            checkedValues[i] = currentSelection != null && currentSelection.contains(boardName);

        }

        CharSequence[] items = new CharSequence[boardLabels.size()];

        boardLabels.toArray(items);

        builder.setMultiChoiceItems(items, checkedValues, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) boardsInput.addObject(boardLabels.get(which).toString());
                else boardsInput.removeObject(boardLabels.get(which).toString());
            }

        });

        builder.setPositiveButton("DONE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }});

        dialog = builder.show();

    }

}
