/*
 * Shows call history for the last day or week as a chart plus a list of grouped numbers,
 * optionally narrowed to one call type chosen from the options menu. Every load goes through
 * geraGrafico, which runs an AsyncTask. The background step reads and sorts the groups, filters
 * each by the chosen type and keeps the non-empty ones, and the UI step fills the list, the record
 * count and the chart. onCreateView starts the first load with filter 0, so setType must be called
 * before the view is created for the period to apply.
 */
package com.privodex.principal;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.privodex.dao.HistoricoDao;
import com.privodex.models.Historico;
import com.privodex.tools.GerarGraficoHistorico;
import com.privodex.tools.GrupoHistorico;
import com.privodex.tools.GrupoHistoricoComparator;
import com.privodex.tools.HistoryGroupAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.achartengine.GraphicalView;

public class GraficoFragment extends Fragment
{
    public static final int TYPE_DAY = 1;
    public static final int TYPE_WEEK = 2;

    private ListView lsvTelefones;
    private TextView txvQtdRegistrosText;
    private FrameLayout linearChart;
    /**
     * Sorted groups from the latest load, written on the background thread before filtering.
     */
    private List<GrupoHistorico> gruposHistoricos;
    /**
     * Period selector set through setType; any value other than TYPE_DAY, including the default 0,
     * loads seven days.
     */
    private int mType;

    public void setType(int type)
    {
        mType = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.grafico_view, null);
        lsvTelefones = v.findViewById(R.id.lsvGrafico);
        txvQtdRegistrosText = v.findViewById(R.id.txvQtdRegistrosText);
        linearChart = v.findViewById(R.id.linearChart);
        geraGrafico(0);

        return v;
    }

    @SuppressLint("StaticFieldLeak")
    private void geraGrafico(final int filtro)
    {
        // Lista de grupos que foram filtrados corretamente
        final List<GrupoHistorico> novosGrupos = new ArrayList<>();

        // Obtem todos os historicos dos grupos filtrados
        final List<Historico> lst = new ArrayList<>();
        // Runs on the thread pool executor so it does not queue behind other AsyncTasks on the
        // default serial executor.
        new AsyncTask<Void, Integer, Void>()
        {
            ProgressDialog mDialog;

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                mDialog = new ProgressDialog(GraficoFragment.this.getActivity());
                // The non-cancelable progress dialog blocks interaction until onPostExecute
                // dismisses it.
                mDialog.setCancelable(false);
                mDialog.setMessage(GraficoFragment.this.getString(R.string.graficofragment_msg_filtrando));
                mDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params)
            {
                int dias = GraficoFragment.this.mType == TYPE_DAY ? 1 : 7;

                HistoricoDao historicoDao = new HistoricoDao().open();
                gruposHistoricos = historicoDao.getHistoryGroup(Historico.TIPO_HISTORICO_LIGACAO, dias);
                Collections.sort(gruposHistoricos, new GrupoHistoricoComparator());
                historicoDao.close();

                int progress = 0;
                for (GrupoHistorico gh : gruposHistoricos)
                {
                    // After filtering, a group whose size is zero is dropped, and the histories of
                    // the kept groups are gathered into one flat list that feeds the chart.
                    gh.filtrarListaHistoricoPorTipo(filtro);
                    if (gh.getGroupSize() > 0)
                    {
                        novosGrupos.add(gh);
                        lst.addAll(gh.getHistoricoTelefones());
                    }

                    publishProgress(++progress);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);
                lsvTelefones.setAdapter(new HistoryGroupAdapter(getActivity(), Historico.TIPO_HISTORICO_LIGACAO, novosGrupos));

                // One group gives "1 registro"; any other count, zero included, gives a form like
                // "3 registros".
                String textoQtdRegistros = "";
                if (novosGrupos.size() == 1)
                    textoQtdRegistros += "1 registro";
                else
                    textoQtdRegistros += novosGrupos.size() + " registros";

                txvQtdRegistrosText.setText(textoQtdRegistros);
                // The old chart is removed first, so reloading with another filter replaces it
                // instead of stacking; with no groups the area stays empty.
                linearChart.removeAllViews();

                if (novosGrupos.size() > 0)
                {
                    GerarGraficoHistorico grafico = new GerarGraficoHistorico();
                    GraphicalView v = grafico.getGraphicalView(GraficoFragment.this.getActivity(), lst);
                    linearChart.addView(v);
                }

                if (mDialog != null)
                    mDialog.dismiss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_consumo, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each call-type item maps to a filter value, with 0 for the combined incoming and
        // outgoing item; any other item opens the main activity with CLEAR_TOP and skips
        // reloading.
        int filtro = 0;
        switch (item.getItemId())
        {
            case R.id.ENTRADA_SAIDA_LIGACOES:
                filtro = 0;
                break;
            case R.id.ENTRADA_LIGACOES:
                filtro = Historico.TIPO_LIGACAO_RECEBIDA;
                break;
            case R.id.SAIDA_LIGACOES:
                filtro = Historico.TIPO_LIGACAO_FEITA;
                break;
            case R.id.PERDIDAS_LIGACOES:
                filtro = Historico.TIPO_LIGACAO_PERDIDA;
                break;
            default:
                Intent intent = new Intent(getActivity(), PrincipalActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 0);
                return super.onOptionsItemSelected(item);
        }

        geraGrafico(filtro);
        return super.onOptionsItemSelected(item);
    }
}
