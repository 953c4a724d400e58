/*
 * Lists contacts from either the device address book or a local IPBX contact table, depending on
 * the action string set before the fragment starts. onStart starts a background load when no list
 * exists yet, and for the IPBX source it also starts a web-service sync whose successful result
 * triggers a reload. Typing in the search field cancels any running load and starts a new one.
 * Each load builds its own contact list and sectioned adapter off the main thread, and the
 * fragment takes them over only on success. Item clicks map adapter rows back into that list to
 * open ContatoActivity.
 */
package com.privodex.principal;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.com.telein.androidframework.dao.WebServiceTask;

import com.privodex.Ws.WebServiceTelein;
import com.privodex.dao.ContatoIPBXDao;
import com.privodex.models.ContatoIPBX;
import com.privodex.tools.Common;
import com.privodex.tools.ItemListAgenda;

import java.util.ArrayList;
import java.util.List;

public class AgendaFragment extends Fragment implements AdapterView.OnItemClickListener, WebServiceTask.ResultListener {
	/**
	 * The message code that onFinish matches to recognise the sync result; other codes are
	 * ignored.
	 */
	private static final int MENSAGEM_REQUISITAR_CONTATOS = 11;

	private String LOG_TAG = AgendaFragment.class.getSimpleName();

	private ItemListAgenda mAdapter;
	private List<Contact> mContacts;
	private ListView mContactsListView;
	private EditText mSearchContactEditText;
	private CarregarContatosTask mCarregarContatosTask;
	private WebServiceTask mSyncContactsService = null;
	private View mStatusView;
	private Handler mHandler;
	/**
	 * Stays null unless setAction is called; fromPhone then returns false, so the IPBX source is
	 * used.
	 */
	private String mAction;

	public String getAction() {
		return mAction;
	}

	public void setAction(String action) {
		mAction = action;
	}

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.agenda_view, null);

		mStatusView = rootView.findViewById(R.id.status_sync_textview);

		mContactsListView = rootView.findViewById(R.id.lsvAgendaExterna);
		mContactsListView.setOnItemClickListener(this);

		mSearchContactEditText = rootView.findViewById(R.id.edtPesquisarAgenda);
		mSearchContactEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String search = mSearchContactEditText.getText().toString();
				// One or two characters trigger nothing, so the previous list stays. For example
				// "ab" keeps the old list, "abc" filters, and clearing the field reloads
				// everything.
				if (search.length() > 2) {
					runLoaderTask(search);
				}
				else if (search.length() == 0) {
					runLoaderTask(null);
				}
			}

			@Override
			public void afterTextChanged(Editable s) { }
		});

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only the sync is cancelled here; a later onStart starts a new one for the IPBX source.
		if (mSyncContactsService != null) {
			mSyncContactsService.cancel();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// mContacts stays null until a load succeeds, so a failed first load is retried on each
		// start. The IPBX sync below starts on every start.
		if (mContacts == null) {
			mCarregarContatosTask = new CarregarContatosTask();
			mCarregarContatosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		if (!fromPhone()) {
			mSyncContactsService = WebServiceTask.start(getContext(), MENSAGEM_REQUISITAR_CONTATOS,
					WebServiceTelein.getInstance(), this, null);
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Rows of type 1 are treated as section headers and ignore clicks. For other rows, the
		// adapter's getPosition result indexes mContacts, which holds only contacts, and it is
		// bounds-checked before use.
		if (mAdapter.getItemViewType(position) != 1) {
			int pos = mAdapter.getPosition(position);
			if (mContacts != null && pos < mContacts.size()) {
				Contact selectedContact = mContacts.get(pos);
				Intent intent = new Intent(getActivity(), ContatoActivity.class);
				intent.setAction(mAction);
				intent.putExtra("CONTACT_ID", selectedContact.id);
				// Phone contacts also carry their lookup key and name; IPBX contacts pass only the
				// id, and the action tells ContatoActivity which source the id belongs to.
				if (fromPhone()) {
					intent.putExtra("LOOKUP_KEY", selectedContact.key);
					intent.putExtra("NAME", selectedContact.name);
				}

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else {
				Toast.makeText(getActivity(), R.string.erro_contacct_clicked, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onFinish(@NonNull Message msg) {
		if (msg.what == MENSAGEM_REQUISITAR_CONTATOS) {
			onUpdated(msg);
		}
	}

	private void onUpdated(Message msg) {
		try {
			Toast.makeText(getActivity(), WebServiceTelein.getMessage(msg), Toast.LENGTH_LONG).show();
			// arg1 of 1 reloads the full list with no filter, even if a search is typed. Any
			// exception raised by the toast or the reload is logged and swallowed.
			if (msg.arg1 == 1) {
				runLoaderTask(null);
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "Erro ao carregar contatos do IPBX apos a sincronizacao");
		}
	}

	private boolean fromPhone() {
		return "br.com.telein.discadortelein.LOAD_AGENDA_TELEFONE".equals(getAction());
	}

	private void runLoaderTask(String query) {
		// Loaders poll isCancelled, so a cancelled task stops early, and onCancelled runs in place
		// of onPostExecute, which keeps stale results from replacing the new ones.
		if (mCarregarContatosTask != null && !mCarregarContatosTask.isCancelled()) {
			mCarregarContatosTask.cancel(true);
		}
		mCarregarContatosTask = new CarregarContatosTask();
		mCarregarContatosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
	}

	/**
	 * Adds a header row each time the lowercase first letter of the accent-stripped name changes,
	 * so grouping depends on sorted input. For example, "Álvaro" after "Ana" stays under "a", and
	 * "Bruno" then adds "b". An empty name makes charAt throw, which fails the whole load.
	 */
	private void insertItem(CarregarContatosTask task, Contact contact) {
		String name = Common.removerAcentos(contact.name);
		char header = name.toLowerCase().charAt(0);
		if (header != task.mCurrentHeader) {
			task.mCurrentHeader = header;
			Contact cheader = new Contact();
			cheader.name = String.valueOf(header);
			task.mAdapter.addSectionHeaderItem(cheader);
		}
		task.mAdapter.addItem(contact);
	}

	@SuppressLint("StaticFieldLeak")
	private class CarregarContatosTask extends AsyncTask<String, Void, Boolean> {
		private boolean isRunning;
		// Each load fills its own list and adapter; the fragment's, which the shown list and its
		// clicks use, are replaced in onPostExecute.
		private List<Contact> mContacts;
		private ItemListAgenda mAdapter;
		private char mCurrentHeader = '0';

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The handler is shared by all tasks. Removing its callbacks drops the previous task's
			// pending status reveal, so only the newest task shows the status, and only if it is
			// still running after 2000 ms.
			if (mHandler == null) {
				mHandler = new Handler();
			}
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(() -> {
				try {
					if (isRunning && mStatusView != null) {
						mStatusView.setVisibility(View.VISIBLE);
					}
				}
				catch (Exception e) {
					Log.e(LOG_TAG, "Error mostrar status de carregamento de contatos", e);
				}
			}, 2000);
			isRunning = true;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			mContacts = new ArrayList<>();
			mAdapter = new ItemListAgenda(fromPhone());
			mCurrentHeader = '0';
			// A missing, null or empty parameter means no filter, so every contact is loaded.
			String search = params != null && params.length > 0 && !TextUtils.isEmpty(params[0]) ? params[0] : null;

			return fromPhone() ? loadFromPhone(search) : loadFromIPBX(search);
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			isRunning = false;
			// On failure the previously shown list and adapter stay in place.
			mStatusView.setVisibility(View.GONE);
			if (success) {
				AgendaFragment.this.mContacts = mContacts;
				AgendaFragment.this.mAdapter = mAdapter;
				mContactsListView.setAdapter(mAdapter);
			}
			else {
				Toast.makeText(getActivity(), R.string.error_load_contacts, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mStatusView.setVisibility(View.GONE);
		}

		private boolean loadFromPhone(String search) {
			// The projection order fixes the column indexes 0, 1 and 2 read below, and the
			// selection keeps only contacts that have a phone number.
			final String[] PROJECTION = {ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Data.DISPLAY_NAME_PRIMARY};
			final String SELECTION = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1";

			boolean result = false;
			Cursor cur = null;
			try {
				Uri queryUri = !TextUtils.isEmpty(search)
						? Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(search))
						: ContactsContract.Contacts.CONTENT_URI;

				// When the task is cancelled or the fragment is detached before the query, result
				// stays false.
				if (!isCancelled() && getActivity() != null) {
					cur = getActivity().getContentResolver().query(queryUri, PROJECTION, SELECTION, null, ContactsContract.Contacts.SORT_KEY_PRIMARY);

					if (cur != null) {
						cur.moveToFirst();
						while (!cur.isAfterLast() && !isCancelled()) {
							Contact contact = new Contact();
							contact.id = cur.getLong(0);
							contact.key = cur.getString(1);
							contact.name = cur.getString(2);

							mContacts.add(contact);
							insertItem(this, contact);

							cur.moveToNext();
						}
					}
					// Set even when the cursor is null, which yields an empty list rather than an
					// error.
					result = true;
				}
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Erro ao carregar agenda do telefone!", e);
			}
			finally {
				if (cur != null) {
					cur.close();
				}
			}
			return result;
		}

		private boolean loadFromIPBX(String search) {
			boolean result = false;
			try {
				if (!isCancelled()) {
					ContatoIPBXDao dao = new ContatoIPBXDao();
					// Headers start whenever the first letter changes, so the grouping follows
					// whatever order the DAO returns.
					List<ContatoIPBX> contacts = dao.open().findContatoByName(search, false);
					for (ContatoIPBX contatoIpbx : contacts) {
						if (isCancelled()) {
							break;
						}
						Contact contact = new Contact();
						contact.id = contatoIpbx.getId();
						contact.name = contatoIpbx.getNome();

						mContacts.add(contact);
						insertItem(this, contact);
					}
					result = true;
				}
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Erro ao carregar agenda do IPBX!", e);
			}
			return result;
		}
	}

	/**
	 * key is set only for phone contacts; IPBX contacts leave it null.
	 */
	public final class Contact {
		public String key;
		public long id;
		public String name;
	}
}
