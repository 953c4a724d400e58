/*
 * Builds an AlertDialog from the dialog_call_rating layout and reports the answer through the host
 * activity, captured as the listener in onAttach. Send passes the check box state, the rating and
 * the note text to onDialogPositiveClick; Cancel calls onDialogNegativeClick.
 */
package com.privodex.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.privodex.principal.R;

/**
 * Asks the user to rate the last IPBX call: whether the call back came, a rating and a note. The
 * answer goes to the host activity, which must implement {@link CallRatingDialogListener}.
 */
public class CallRatingDialogFragment extends DialogFragment {

    public interface CallRatingDialogListener {
        void onDialogPositiveClick(CallRatingDialogFragment dialog, boolean callBackReceived, float rating, String note);

        void onDialogNegativeClick(CallRatingDialogFragment dialog);
    }

    private CallRatingDialogListener mListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host does not implement
        // CallRatingDialogListener, so attaching to any other host fails.
        mListener = (CallRatingDialogListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog places the view itself through
        // setView.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_call_rating, null);
        final CheckBox chkRetorno = view.findViewById(R.id.chkRetornoRecebido);
        final RatingBar ratingBar = view.findViewById(R.id.ratingAvaliacao);
        final EditText edtObservacao = view.findViewById(R.id.edtObservacaoAvaliacao);

        // The views are read only when Send is pressed, so the values sent are those on screen at
        // that moment; the note is passed untrimmed and may be empty. Dismissing with back or a
        // touch outside calls neither listener method.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.avaliacao_titulo)
                .setView(view)
                .setPositiveButton(R.string.label_enviar, (dialog, which) ->
                        mListener.onDialogPositiveClick(CallRatingDialogFragment.this, chkRetorno.isChecked(),
                                ratingBar.getRating(), edtObservacao.getText().toString()))
                .setNegativeButton(R.string.label_cancelar, (dialog, which) ->
                        mListener.onDialogNegativeClick(CallRatingDialogFragment.this))
                .create();
    }
}
