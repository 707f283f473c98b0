package dalnorix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A dialog whose buttons and cancel are reported to the activity's Callback. Its arguments give
 * the id, the title, the message and the labels of the positive and negative buttons.
 */
public class CDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	public interface Callback {
		void OnDialogSucceeded(int id, int button, Bundle args);
		void OnDialogCancelled(int id, Bundle args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getString("title"))
				.setMessage(args.getString("message"))
				.setPositiveButton(args.getString("positive"), this)
				.setNegativeButton(args.getString("negative"), this)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		((Callback) getActivity()).OnDialogSucceeded(getArguments().getInt("id"), which, getArguments());
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		((Callback) getActivity()).OnDialogCancelled(getArguments().getInt("id"), getArguments());
	}
}
