/*
 * Builds a tabbed history screen whose pager asks HistoryPagerAdapter for one HistoricoFragment
 * per history type: two tabs, or three when IPBX is on. Until the call log has been imported,
 * onCreate starts the import. It does so directly when the app already holds the default dialer
 * role, and otherwise after the role request returns OK in onActivityResult. importarHistorico
 * then runs the import at once if READ_CALL_LOG is held, or asks for it, and
 * onRequestPermissionsResult starts the import when that grant arrives.
 */
package com.privodex.principal;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.privodex.tools.Common;
import com.privodex.tools.ConsultaOperadora;
import com.privodex.tools.SalvarNoAparelho;

/**
 * History screen: one HistoricoFragment tab for calls, one for lookups and, when IPBX is active,
 * one for IPBX calls. On first entry it imports the device call log, as GraficoActivity does.
 */
public class HistoryActivity extends AppCompatActivity
{
    /**
     * Both request codes are 1, but they return through different callbacks, onActivityResult for
     * the dialer role and onRequestPermissionsResult for permissions, so they cannot be confused.
     */
    private static final int REQUEST_DEFAULT_DIALER = 1;
    private static final int REQUEST_CALL_LOG = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbed);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager viewPager = findViewById(R.id.container);
        viewPager.setAdapter(new HistoryPagerAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // The import ends by restarting this screen (ConsultaOperadora, CLEAR_TOP), so the tabs
        // reload with the imported calls.
        if (!SalvarNoAparelho.isHistoricoAtualizado())
        {
            // The check runs on every creation, so the role or permission request repeats each
            // time the screen opens while isHistoricoAtualizado still returns false.
            if (Common.isDefaultDialer(this))
                importarHistorico();
            else
                startActivityForResult(Common.getDefaultDialerIntent(this), REQUEST_DEFAULT_DIALER);
        }
    }

    /**
     * Returning true with nothing inflated keeps the options menu available for the items the
     * fragments add.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The fragments add menu_history themselves.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the dialer-role request is handled here; any other result is ignored after the
        // super call.
        if (requestCode != REQUEST_DEFAULT_DIALER)
            return;

        // Without the dialer role the history already stored stays on screen.
        if (resultCode == RESULT_OK)
            importarHistorico();
        else
            Toast.makeText(this, R.string.dialog_msg_config_default_dialer, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every entry is checked and requestCode is not, so the import starts when READ_CALL_LOG
        // is granted even if PROCESS_OUTGOING_CALLS, asked with it, is denied.
        for (int i = 0; i < permissions.length; i++)
        {
            if (Manifest.permission.READ_CALL_LOG.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                new ConsultaOperadora().migrarHistoricoAparelho(this, false, true);
        }
    }

    /**
     * Imports at once when READ_CALL_LOG is granted; otherwise explains and asks for it.
     */
    private void importarHistorico()
    {
        // Without the permission, the import waits for onRequestPermissionsResult; dismissing the
        // dialog without the positive button requests nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED)
            new ConsultaOperadora().migrarHistoricoAparelho(this, false, true);
        else
            new android.app.AlertDialog.Builder(this)
                    .setMessage(R.string.dialog_msg_request_his_log_permission)
                    .setPositiveButton(R.string.msg_request_permission, (dialog, which) ->
                    {
                        String[] permissions = new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS};
                        ActivityCompat.requestPermissions(this, permissions, REQUEST_CALL_LOG);
                    })
                    .show();
    }

    /**
     * Uses the legacy FragmentPagerAdapter(fm) so HistoricoFragment gets setUserVisibleHint, which
     * starts its load.
     */
    private class HistoryPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * Read once when the adapter is built, so switching IPBX on elsewhere adds the third tab
         * only after this screen is created again.
         */
        private final boolean mIPBX = SalvarNoAparelho.isIPBXAtivado();

        HistoryPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position)
        {
            // Positions 0, 1, 2 are history types 1 (calls), 2 (lookups), 3 (IPBX).
            HistoricoFragment fragment = new HistoricoFragment();
            fragment.setTipoHistorico(position + 1);
            return fragment;
        }

        @Override
        public int getCount()
        {
            // With mIPBX false the count is 2, so positions stop at 1 and neither the IPBX
            // fragment nor its title is ever requested.
            return mIPBX ? 3 : 2;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position)
            {
                case 0:
                    return getString(R.string.historico_tab_ligacoes);
                case 1:
                    return getString(R.string.historico_tab_consultas);
                case 2:
                    return getString(R.string.historico_tab_ipbx);
            }

            // Not reached for positions below getCount, which is at most 3.
            return null;
        }
    }
}
