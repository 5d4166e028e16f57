package com.lorrorio.mobilnystrazak;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

/**
 * Prosty dialog z tytułem (opcjonalny), treścią i 2-ma przyciskami: akcja 1 i akcja 2.
 * Treść podajemy jako tekst (PARAM_MESSAGE) lub jako ID zasobu tekstowego (PARAM_MESSAGE_ID).
 *
 * Obsługa kliknięć obu przycisków jest przekazywana do Activity przez TwoButtonActionsCallback.
 *
 * Używamy:
 * 		DialogFragment dialog = new MessageDialog2OptionsFragment();
 * 		Bundle bundle = new Bundle();
 *          bundle.putInt("message_id", msg_resourceID);
 *          bundle.putInt("button1_id", button1_text_resourceID);
 *          bundle.putInt("button2_id", button2_text_resourceID);
 * 		dialog.setArguments(bundle);
 * 		dialog.show(getFragmentManager(), tag);
 */
public class MessageDialog2OptionsFragment extends DialogFragment {
	private static final String TAG = "mobilnystrazaklog";
	/**
	 * <b>String</b>, tytuł dialogu (opcjonalny).
  	 */
	public static final String PARAM_TITLE = "title";
	/**
	 * <b>int</b>, ID komunikatu (zasobu tekstowego) do pokazania w dialogu, gdy nie podano PARAM_MESSAGE.
	 */
	public static final String PARAM_MESSAGE_ID = "message_id";
	/**
	 * <b>String</b>, treść wiadomości do pokazania w dialogu.
	 * To musi być tekst.
	 */
	public static final String PARAM_MESSAGE = "message";
	/**
	 * <b>int</b>, ID zasobu tekstowego z tytułem buttona 1.
	 */
	public static final String PARAM_BUTTON1_ID = "button1_id";
	/**
	 * <b>int</b>, ID zasobu tekstowego z tytułem buttona 2.
	 */
	public static final String PARAM_BUTTON2_ID = "button2_id";
	/**
	 * Klucz parametru z akcjami buttonów.
	 */
	public static final String PARAM_ACTIONS = "actions";
	/**
	 * Callback do obsługi onClick w dialogu.
	 */
	private TwoButtonActionsCallback mCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained across configuration changes. onDestroyView clears the dismiss message so the
		// retained dialog is not closed when its view is destroyed.
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Zweryfikuj czy aktywność implementuje TwoButtonActionsCallback
		try {
			// Fails at attach time, rather than on the first click, if the host Activity lacks the
			// callback.
			mCallback = (TwoButtonActionsCallback)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " musi implementować TwoButtonActionsCallback");
		}
	}

	/** Creating the dialog. */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		String title = bundle.getString(PARAM_TITLE);

		// PARAM_MESSAGE wins over PARAM_MESSAGE_ID. One of them must be set, and arguments must be
		// set before the dialog is shown.
		String message = bundle.getString(PARAM_MESSAGE);
		if (message == null) {
			message = getString(bundle.getInt(PARAM_MESSAGE_ID));
		}
		int button1Id = bundle.getInt(PARAM_BUTTON1_ID, 0);
		int button2Id = bundle.getInt(PARAM_BUTTON2_ID, 0);
		AlertDialog dialog = null;
		// Both button ids must be positive. Otherwise nothing is built and null is returned.
		if (button1Id > 0 && button2Id > 0) {
			// Not cancelable, so back or an outside tap cannot close it and the user must pick one
			// button.
			AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
				.setCancelable(false);
			if (title == null) {
				title = "";
			}
			builder.setTitle(title)
				.setMessage(message)
				.setPositiveButton(button1Id, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Oddaję obsługę do panela
						dialog.dismiss();
						// Dismissed first, so the action runs with the dialog already closed.
						mCallback.dialogAction1();
					}
				})
				.setNegativeButton(button2Id, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Także tutaj
						dialog.dismiss();
						mCallback.dialogAction2();
					}
				});
			dialog = builder.create();
		} else {
			Log.e(TAG, "MessageDialog2OptionsFragment.onCreateDialog() params missing");
		}
		return dialog;
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	/**
	 * Callback do obsługi onClick w dialogu.
	 */
	public interface TwoButtonActionsCallback {
		void dialogAction1();

		void dialogAction2();
	}
}
