/*
 * Lists grouped history entries of one type, set through setTipoHistorico, and loads them the
 * first time the page becomes visible. It then refreshes carrier data for numbers that lack it,
 * and it can delete a group through a web service. A load runs loadHistoryInBackground, whose
 * result is shown by setAdapter and then triggers onHistoryLoadFinish. For the IPBX type, that
 * step first starts a call-history sync whose reply reaches onFinish; other types go straight to
 * AtualizarHistoricoSemOperadoras. Deletion passes from the context menu to a confirmation dialog,
 * then to onClick, which starts the delete request, and back through onFinish, with the chosen
 * position kept in a field between these steps.
 */
package com.privodex.principal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.com.telein.androidframework.dao.WebServiceTask;
import br.com.telein.androidframework.util.AndroidUtil;
import br.com.telein.androidframework.util.Util;

import com.privodex.Ws.ConsultaNumerosWs;
import com.privodex.Ws.WebServiceTelein;
import com.privodex.dao.HistoricoDao;
import com.privodex.listeners.MicroServices;
import com.privodex.models.Historico;
import com.privodex.tools.Common;
import com.privodex.tools.GrupoHistorico;
import com.privodex.tools.GrupoHistoricoComparator;
import com.privodex.tools.HistoryGroupAdapter;
import com.privodex.tools.SalvarNoAparelho;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class HistoricoFragment extends Fragment implements DialogInterface.OnClickListener, WebServiceTask.ResultListener
{
    private ListView mHistoricoListView;
    private TextView mQntRegistrosTextView;
    /**
     * History type passed to the DAO and adapter; 0 until setTipoHistorico is called.
     */
    private int mTipoHistorico = 0;
    /**
     * True until the first visible load starts; reset in onDestroyView so a rebuilt view loads
     * again.
     */
    private boolean notLoaded = true;
    private AlertDialog mDeleteDialog = null;
    /**
     * List position of the group awaiting deletion, shared by the context menu, the confirm click
     * and the delete result; set to -1 once the result is handled.
     */
    private int deletePosition;
    private WebServiceTask mSyncHistoryService = null;
    private WebServiceTask mDeleteGroupService = null;

    public void setTipoHistorico(int tipoHistorico)
    {
        mTipoHistorico = tipoHistorico;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.historico_view, null);
        mQntRegistrosTextView = v.findViewById(R.id.txvQtdRegistrosText);
        mHistoricoListView = v.findViewById(R.id.lsvHistorico);
        // Tapping a group opens its latest entry. Call histories go to the detailed screen, keyed
        // by number and type. Lookup entries reopen the main screen with that number and
        // isAtualizado false. A group with no latest entry does nothing.
        mHistoricoListView.setOnItemClickListener((parent, view, position, id) ->
        {
            GrupoHistorico grupo = (GrupoHistorico) mHistoricoListView.getItemAtPosition(position);
            Historico historico = grupo.getLastHistorico();

            if (historico != null)
            {
                Intent intent;
                if (historico.getTipoHistorico() != Historico.TIPO_HISTORICO_CONSULTA)
                {
                    intent = new Intent(getActivity(), DetailedHistoryActivity.class);
                    intent.putExtra("number", historico.getNumero());
                    intent.putExtra("his_type", historico.getTipoHistorico());
                }
                else
                {
                    intent = new Intent(getActivity(), PrincipalActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("telefone", historico.getNumero());
                    intent.putExtra("isAtualizado", false);
                }
                startActivity(intent);
            }
        });
        registerForContextMenu(mHistoricoListView);
        return v;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        notLoaded = true;

        // Pending web requests are cancelled so their results do not arrive after the view is
        // gone.
        if (mSyncHistoryService != null)
            mSyncHistoryService.cancel();

        if (mDeleteGroupService != null)
            mDeleteGroupService.cancel();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_history, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the fragment the user sees reacts, since every fragment in the pager receives menu
        // events; the loader gets null days instead of the seven-day window used on first display.
        if (getUserVisibleHint() && item.getItemId() == R.id.ic_action_all_history)
        {
            loadHistoryInBackground(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (getActivity() != null)
            getActivity().getMenuInflater().inflate(R.menu.menu_contexto_historico, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menu selections are delivered to every attached fragment, so hidden ones return
        // false and leave the item to the visible one.
        if (getUserVisibleHint())
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (item.getItemId() == R.id.action_excluir)
            {
                deletePosition = info.position;
                Common.showDeleteHistoryGroupDialog(getActivity(), this);
                return true;
            }
            else
                return super.onContextItemSelected(item);
        }

        return false;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Runs when the confirmation dialog's button is pressed. The group is looked up again at
        // the saved position, and the number and type of its latest entry go into the bundle that
        // tells the delete service what to remove.
        GrupoHistorico grupo = (GrupoHistorico) mHistoricoListView.getItemAtPosition(deletePosition);
        Historico historico = grupo.getLastHistorico();

        if (historico != null)
        {
            // A non-cancelable dialog without buttons stays up until onDeletedHistoricalGroup
            // dismisses it.
            mDeleteDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setMessage(R.string.detailed_his_del_progress_message)
                    .create();

            mDeleteDialog.show();

            Bundle bundle = new Bundle();
            bundle.putString("com.privodex.tools.extra.HIS_NUMBER", historico.getNumero());
            bundle.putInt("com.privodex.tools.extra.HIS_TYPE", historico.getTipoHistorico());

            mDeleteGroupService = WebServiceTask.start(getActivity().getApplicationContext(),
                    Common.ACTION_DELETE_HISTORY_GROUP, MicroServices.getInstance(), this, bundle);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        try
        {
            // The pager calls this as pages change; the flag makes the seven-day load run only
            // once per view, and any failure during it is shown as a toast instead of being
            // thrown.
            if (notLoaded && isVisibleToUser)
            {
                notLoaded = false;
                loadHistoryInBackground(7);
            }
        }
        catch (Exception e)
        {
            Toast.makeText(getActivity(), R.string.erro_nenhum_tipo_historico, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFinish(@NonNull Message msg)
    {
        // Both web tasks report here, told apart by the action code they were started with.
        switch (msg.what)
        {
            case Common.ACTION_SYNC_CALL_HISTORY:
                onSyncHistory(msg);
                break;
            case Common.ACTION_DELETE_HISTORY_GROUP:
                onDeletedHistoricalGroup(msg);
                break;
        }
    }

    private void onSyncHistory(Message message)
    {
        // The carrier refresh runs after the sync whatever its outcome, and the sync message is
        // shown only while the fragment is still attached to an activity.
        new AtualizarHistoricoSemOperadoras().execute();
        if (getActivity() != null)
            Toast.makeText(getActivity(), WebServiceTelein.getMessage(message), Toast.LENGTH_LONG).show();
    }

    private void onDeletedHistoricalGroup(Message message)
    {
        // An arg1 of 1 marks a successful deletion, so the group is removed from the adapter and
        // the count recomputed. On any other value the list stays as it is, but the dialog is
        // still closed and the message shown.
        if (message.arg1 == 1)
        {
            GrupoHistorico group = (GrupoHistorico) mHistoricoListView.getItemAtPosition(deletePosition);
            ((HistoryGroupAdapter) mHistoricoListView.getAdapter()).remove(group);

            atualizarQuantidadeRegistros();
        }

        deletePosition = -1;
        mDeleteDialog.dismiss();
        mDeleteDialog = null;
        Toast.makeText(getActivity(), MicroServices.getMessage(message), Toast.LENGTH_SHORT).show();
    }

    public void onHistoryLoadFinish()
    {
        if (Historico.TIPO_HISTORICO_IPBX == mTipoHistorico)
        {
            Context context = getActivity();
            if (context != null)
                mSyncHistoryService = WebServiceTask.start(context.getApplicationContext(),
                        Common.ACTION_SYNC_CALL_HISTORY, WebServiceTelein.getInstance(), this, null);
        }
        else
            new AtualizarHistoricoSemOperadoras().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void atualizarQuantidadeRegistros()
    {
        int count = mHistoricoListView.getAdapter().getCount();
        // The plural resource picks the wording that matches the count, such as singular for one
        // row and plural for 0 or 5.
        mQntRegistrosTextView.setText(getResources().getQuantityString(R.plurals.historico_qtn_registros, count, count));
    }

    private void setAdapter(List<GrupoHistorico> data)
    {
        // Errors while building the adapter are logged and leave the previous list in place.
        try
        {
            mHistoricoListView.setAdapter(new HistoryGroupAdapter(getContext(), mTipoHistorico, data));
            atualizarQuantidadeRegistros();
        }
        catch (Exception e)
        {
            Log.e("DiscadorInteligente", e.getMessage(), e);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void loadHistoryInBackground(Integer days)
    {
        new AsyncTask<Integer, Void, List<GrupoHistorico>>()
        {
            @Override
            protected List<GrupoHistorico> doInBackground(Integer... params)
            {
                HistoricoDao historicoDao = new HistoricoDao().open();
                // params[0] is the days value passed to executeOnExecutor: 7 on first display and
                // null from the menu. The sorted groups are handed back to the UI thread.
                List<GrupoHistorico> data = historicoDao.getHistoryGroup(mTipoHistorico, params[0]);
                Collections.sort(data, new GrupoHistoricoComparator());
                historicoDao.close();
                return data;
            }

            @Override
            protected void onPostExecute(List<GrupoHistorico> data)
            {
                super.onPostExecute(data);
                setAdapter(data);
                onHistoryLoadFinish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, days);
    }

    @SuppressLint("StaticFieldLeak")
    private class AtualizarHistoricoSemOperadoras extends AsyncTask<Void, Void, List<GrupoHistorico>>
    {
        @Override
        protected List<GrupoHistorico> doInBackground(Void... params)
        {
            // Without a network connection nothing is queried, and onPostExecute keeps the current
            // list.
            if(!AndroidUtil.isConnected())
                return null;

            HistoricoDao historicoDao = new HistoricoDao();
            try
            {
                Set<String> prefixosSME = SalvarNoAparelho.getPrefixosSME();
                historicoDao.open();
                List<Historico> historicoSemOperadoraList = historicoDao.getHistoricosSemOperadora();
                StringBuilder numeros = new StringBuilder();

                for (Historico historico : historicoSemOperadoraList)
                {
                    // Only numbers longer than seven characters are sent. Each is normalized with
                    // the stored prefixes and followed by a comma, so entries A and B build
                    // "A,B,", and the last comma is removed below to give "A,B".
                    if (historico.getNumero().length() > 7)
                    {
                        String numero = Common.getOnlyNumber(historico.getNumero(), true, false, prefixosSME, null);
                        if (!TextUtils.isEmpty(numero))
                            numeros.append(numero).append(",");
                    }
                }

                if (!TextUtils.isEmpty(numeros.toString()))
                {
                    numeros = new StringBuilder(numeros.substring(0, numeros.length() - 1));
                    String retorno = ConsultaNumerosWs.atualizarNumerosOperadora(numeros.toString());

                    // The service reply is parsed into updates for the stored histories; then the
                    // groups for this type are reloaded with null days and sorted.
                    historicoDao.updateHistory(Common.analisarRetornoServico(retorno, getActivity()));
                    List<GrupoHistorico> data = historicoDao.getHistoryGroup(mTipoHistorico, null);
                    Collections.sort(data, new GrupoHistoricoComparator());
                    historicoDao.close();

                    return data;
                }
                else
                    historicoDao.close();
            }
            catch (Exception e)
            {
                // Any failure is logged and the DAO closed, and the null result leaves the list
                // unchanged.
                Log.i("DiscadorInteligente", e.getMessage(), e);
                historicoDao.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<GrupoHistorico> data)
        {
            super.onPostExecute(data);
            // A null or empty result leaves the displayed list untouched.
            if (!Util.isEmpty(data))
                setAdapter(data);
        }
    }
}
