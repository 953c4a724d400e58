/*
 * Binds each Historico of a call-history list to a row showing a call-type icon and label, the
 * formatted date, the duration, and Play, Share and Delete buttons. getView enables Play when the
 * recording file for the entry exists in the recording folder or the entry has a non-empty server
 * recording. It enables Share only when the local file exists. Play either hands the local file to
 * the PlayRecordingListener or starts a download WebServiceTask, whose result returns to onFinish.
 * Delete opens a confirmation dialog whose choices call delete, which starts a separate task and
 * updates the row or list when that task reports success. destroy cancels whichever task of each
 * kind was started last.
 */
package com.privodex.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.telein.androidframework.dao.WebServiceTask;
import br.com.telein.androidframework.util.DateUtil;

import com.privodex.Ws.WebServiceTelein;
import com.privodex.listeners.MicroServices;
import com.privodex.models.Historico;
import com.privodex.principal.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A custom {@link ArrayAdapter} mapping {@link Historico} object values a {@link android.widget.ListView}.
 */
public class HistoricoAdapter extends ArrayAdapter<Historico>
	implements WebServiceTask.ResultListener
{

	/**
	 * Receives the clicked Play button and the local recording file, and is called only when that
	 * file exists at click time.
	 */
	public interface PlayRecordingListener {
		void onPlayClick(final View v, final File file);
	}
	
	/**
	 * The same list handed to ArrayAdapter, so remove(h) in delete also shrinks what getView
	 * indexes here by position.
	 */
	private List<Historico> mHistoricos;
	private PlayRecordingListener mListener;
	/**
	 * Each holds the most recently started task of its kind; a new delete or download overwrites
	 * the reference, so destroy can cancel only the latest one.
	 */
	private WebServiceTask mDeleteHistoryService = null;
	private WebServiceTask mDownloadRecordingService = null;

	/**
	 * Stored in the row's tag so a recycled row reuses its child views instead of looking them up
	 * again.
	 */
	private static class HistoricoHolder {
		ImageView callTypeImageView;
		TextView callTypeTextView;
		TextView callDateTextView;
		TextView callDurationTextView;
		Button shareButton;
		Button playButton;
		Button deleteButton;
	}

	/**
	 * Initializes a new instance of {@link HistoricoAdapter} type.
	 * @param context A reference to the application context calling this constructor.
	 * @param historicos A list of the call history objects to show in {@link android.widget.ListView}.
	 * @param listener A reference to the {@link PlayRecordingListener} object used to deliver the
	 *                 {@link HistoricoAdapter.PlayRecordingListener#onPlayClick} event when the
	 *                 'Play' button is clicked.
	 */
	public HistoricoAdapter(final Context context, final List<Historico> historicos, final PlayRecordingListener listener) {
		// ArrayAdapter gets the row layout too, but getView inflates the rows itself.
		super(context, R.layout.list_item_detailed_history, historicos);
		this.mHistoricos = historicos;
		this.mListener = listener;
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {

		Historico h = this.mHistoricos.get(position);
		HistoricoHolder holder;
		final int callType;
		String contentDescription;

		// A null convertView means no recycled row is available, so a row is inflated and its
		// views cached in a new holder; otherwise the holder saved in the tag is reused.
		if (convertView == null) {
			convertView = LayoutInflater
					.from(getContext())
					.inflate(R.layout.list_item_detailed_history, parent, false);

			holder = new HistoricoHolder();
			holder.callTypeImageView = convertView
					.findViewById(R.id.imv_call_type);
			holder.callTypeTextView = convertView
					.findViewById(R.id.txv_call_type_text);
			holder.callDateTextView = convertView
					.findViewById(R.id.txv_call_date);
			holder.callDurationTextView = convertView
					.findViewById(R.id.txv_call_duration);
			holder.shareButton = convertView
					.findViewById(R.id.btn_share_recording);
			holder.playButton = convertView
					.findViewById(R.id.btn_play_recording);
			holder.deleteButton = convertView
				.findViewById(R.id.btn_delete);

			convertView.setTag(holder);
		} else {
			holder = (HistoricoHolder) convertView.getTag();
		}

		callType = h.getTipoLigacao();
		// The icon, the empty description and both views being visible are reset on every bind
		// because rows are recycled; the switch then adjusts them. An unknown type hides both
		// views, yet the default icon and empty text are still applied below.
		contentDescription = "";
		int icon = R.drawable.ic_ligacoes_recebidas;
		holder.callTypeImageView.setVisibility(View.VISIBLE);
		holder.callTypeTextView.setVisibility(View.VISIBLE);
		switch (callType) {
			case Historico.TIPO_LIGACAO_RECEBIDA:
				contentDescription = getContext().getString(R.string.cd_chamada_recebida);
				break;
			case Historico.TIPO_LIGACAO_FEITA:
				contentDescription = getContext().getString(R.string.cd_chamada_realizada);
				icon = R.drawable.ic_ligacoes_feitas;
				break;
			case Historico.TIPO_LIGACAO_PERDIDA:
				contentDescription = getContext().getString(R.string.cd_chamada_perdida);
				icon = R.drawable.ic_ligacoes_perdidas;
				break;
			default:
				holder.callTypeImageView.setVisibility(View.GONE);
				holder.callTypeTextView.setVisibility(View.GONE);
				break;
		}

		holder.callTypeImageView
				.setBackgroundResource(icon);
		holder.callTypeImageView
				.setContentDescription(contentDescription);
		holder.callTypeTextView.setText(contentDescription);

		// Converts the stored date from the year-month-day time pattern to a weekday, day,
		// month-name, year and time pattern; if the conversion throws, the raw stored string is
		// shown instead.
		try {
			holder.callDateTextView
					.setText(DateUtil.convertFormat("yyyy-MM-dd HH:mm:ss", "EEE, d MMM yyyy HH:mm", h.getData()));
		}
		catch(Exception e) {
			holder.callDateTextView.setText(h.getData());
		}

        //Duração
        holder.callDurationTextView.setText(Common.formatarDuracaoLigacao(h.getDuracao().intValue()));

		// Both buttons start disabled on every bind so a recycled row does not keep the enabled
		// state of a previous entry; they are enabled below only when a recording can be reached.
		holder.playButton
				.setEnabled(false);
		holder.shareButton
				.setEnabled(false);

		File file;
		// A null folder skips the block below, leaving Play and Share disabled for this row.
		final File recDir = Common.getRecordingFolder(false);

		if (recDir != null) {

			// The expected local file is the folder path plus a name built from the number, the
			// history type and the date.
			file = new File(
					recDir.getAbsolutePath() + File.separator
							+ Common.getRecordingFileName(h.getNumero(), h.getTipoHistorico(), h.getData())
			);

			// Play becomes usable when the file is present now or the server holds a recording
			// that can be downloaded.
			if (file.exists() || !TextUtils.isEmpty(h.getGravacao())) {

				holder.playButton
						.setEnabled(true);

				holder.playButton
						.setOnClickListener(v -> {

							// The file is checked again at click time because it may have appeared
							// or vanished since binding; a local file takes priority over a
							// download.
							if (file.exists()) {
								// Com o arquivo de gravação na máquina o usuário só precisa buscá-lo.
								mListener.onPlayClick(v, file);
							} else if (!TextUtils.isEmpty(h.getGravacao())) {
								// Há gravação para esse histórico no servidor: inicia o download
								Toast.makeText(getContext(), R.string.msg_downloading, Toast.LENGTH_SHORT)
										.show();

								// Desabilita o botão de compartilhar
								View parentView = (View) v.getParent();
								// Share is found through Play's parent, so both buttons must share
								// the same direct parent view.
								Button shareButton = parentView.findViewById(R.id.btn_share_recording);
								shareButton.setEnabled(false);

								// Downloads only this entry; the result arrives in onFinish.
								download(h);

							} else {
								// Neither a local file nor a server recording remains, so Play is
								// disabled.
								v.setEnabled(false);
							}
						});
			}

			// Share needs the local file; a recording held only on the server cannot be shared
			// until it exists locally and the row is bound again.
			if (file.exists()) {

				holder.shareButton
						.setEnabled(true);

				holder.shareButton
						.setOnClickListener(v -> {

							if (file.exists()) {

								Intent intent = new Intent();
								// Sends the recording as a file-scheme URI typed as WAV audio,
								// with subject and body text from resources, through a system
								// chooser.
								Uri uri = Uri.parse("file://" + file.getAbsolutePath());
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
								intent.setAction(Intent.ACTION_SEND);
								intent.setType("audio/wav");
								intent.putExtra(Intent.EXTRA_STREAM, uri);
								intent.putExtra(
										Intent.EXTRA_TEXT,
										getContext().getString(R.string.share_recordings_text)
								);
								intent.putExtra(
										Intent.EXTRA_SUBJECT,
										getContext().getString(R.string.share_recordings_subject)
								);

								getContext().startActivity(
										Intent.createChooser(
												intent,
												getContext().getText(R.string.action_share)
										)
								);

							} else {
								// The file vanished after binding, so Share is disabled.
								v.setEnabled(false);
							}

						});
			}
		}

		// Delete is wired for every row, with or without a recording; the button's parent must be
		// a RelativeLayout, and the Share button is passed on so a recording-only delete can
		// disable it.
		holder.deleteButton.setOnClickListener(v -> {
			RelativeLayout rl = (RelativeLayout) v.getParent();
			View shareButton = rl.findViewById(R.id.btn_share_recording);
			showDeleteDialog(h, shareButton);
		});

		return convertView;
	}

	/**
	 * Only download results are handled here; delete results go to the listener built inside
	 * delete.
	 */
	@Override
	public void onFinish(@NonNull Message msg) {
		if (msg.what == Common.ACTION_DOWNLOAD_RECORDING) {
			onRecordingsDownloaded(msg);
		}
	}

	/**
	 * Either field is null until its first task starts, so only started tasks are cancelled.
	 */
	public void destroy() {
		// - Cancela a exclusão de um histórico caso, por algum motivo, o adapter seja destruido;
		if (this.mDeleteHistoryService != null) {
			this.mDeleteHistoryService.cancel();
		}
		if (this.mDownloadRecordingService != null) {
			this.mDownloadRecordingService.cancel();
		}
	}

	private void onRecordingsDownloaded(final Message msg) {
		// arg1 equal to 1 means success and shows nothing; any other value shows the service's
		// message.
		if (msg.arg1 != 1) {
			Toast.makeText(getContext(), WebServiceTelein.getMessage(msg), Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void showDeleteDialog(final Historico h, final View shareButton)
	{
		// - Confirma a exclusão do(s) histórico(s) antes de enviar ao servidor;
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());

		// Close does nothing, the positive button deletes the whole entry (onlyRecording false),
		// and the neutral button deletes only its recording (onlyRecording true).
		dialog.setTitle(R.string.detailed_his_dialog_title)
				.setMessage(R.string.detailed_his_dialog_message2)
				.setNegativeButton(R.string.label_fechar, null)
				.setPositiveButton(R.string.label_excluir, (di, i) -> {
					delete(h, shareButton, false);
				})
				.setNeutralButton(R.string.msg_delete_only_rec, (di, i) -> {
					delete(h, shareButton, true);
				});

		dialog.create().show();
	}

	private void delete(final Historico h, final View shareButton, final boolean onlyRecording) {

		// Non-cancelable so the user cannot dismiss it while the task runs; only the result
		// listener dismisses it.
		final AlertDialog pd = new AlertDialog.Builder(shareButton.getContext())
			.setCancelable(false)
			.setMessage(R.string.detailed_his_del_progress_message)
			.create();
		pd.show();

        // Runs when the delete task reports. It acts only if the task was not cancelled: on arg1
        // == 1 it either disables Share for a recording-only delete or removes the entry and
        // refreshes the list, then dismisses the progress dialog and shows the service message
        // whether or not the delete succeeded. Any exception is logged, not rethrown.
        WebServiceTask.ResultListener listener = (msg) -> {
			try {

				if (!this.mDeleteHistoryService.isCancelled()) {

					if (msg.arg1 == 1) {

						if (onlyRecording) {
							shareButton.setEnabled(false);
						}
						else {
							remove(h);
							notifyDataSetChanged();
						}
					}

					pd.dismiss();

					Toast.makeText(
							getContext(),
							MicroServices.getMessage(msg),
							Toast.LENGTH_LONG
					).show();
				}
			}
			catch (Exception ex) {
				Log.e("DiscadorInteligente", "Erro apos excluir o historico", ex);
			}
		};

        // The request carries the entry id, the recording-only flag, and whether the entry's
        // history type is the IPBX type.
        Bundle data = new Bundle();
        data.putLong("com.privodex.tools.extra.HIS_ID", h.getId().longValue());
        data.putBoolean("com.privodex.tools.extra.ONLY_REC", onlyRecording);
        data.putBoolean("com.privodex.tools.extra.IS_IPBX", h.getTipoHistorico().intValue() == Historico.TIPO_HISTORICO_IPBX);
        // The result goes to the local listener above, not to onFinish.
        this.mDeleteHistoryService = WebServiceTask.start(
                shareButton.getContext().getApplicationContext(),
                Common.ACTION_DELETE_HISTORY,
                MicroServices.getInstance(),
                listener,
                data
        );
	}

	/**
	 * A non-null h downloads just that entry; a null h downloads every entry in the adapter list,
	 * and nothing is sent when that list is null or empty.
	 */
	public void download(final @Nullable Historico h) {
		final Context c = this.getContext();
		if (c != null) {
			final ArrayList<Historico> historicoList;
			if (h != null) {
				historicoList = new ArrayList<>();
				historicoList.add(h);
			}
			else if ((this.mHistoricos == null) || (this.mHistoricos.size() <= 0)) {
				return;
			}
			else {
				// The bundle needs an ArrayList, so this cast requires the list given to the
				// constructor to be one.
				historicoList = (ArrayList<Historico>) this.mHistoricos;
			}
			Toast.makeText(c, R.string.msg_downloading, Toast.LENGTH_SHORT)
					.show();
			Bundle data = new Bundle();
			data.putParcelableArrayList(
					"com.privodex.Ws.extra.HISTORIES",
					historicoList
			);
			// Results return to this adapter's onFinish, which reports only failures.
			this.mDownloadRecordingService = WebServiceTask.start(
					this.getContext(),
					Common.ACTION_DOWNLOAD_RECORDING,
					WebServiceTelein.getInstance(),
					HistoricoAdapter.this,
					data
			);
		}
	}
}
