/*
 * Hosts two chart tabs, one for the last day and one for the last week, in a ViewPager fed by a
 * pager adapter, and makes sure the call history has been imported from the device first. On
 * creation, if the stored history is not marked as updated, the activity imports it right away
 * when the app is the default dialer. Otherwise it asks the user to make the app the default
 * dialer and continues in onActivityResult. Import goes through updateHistory, which either runs
 * the migration directly or asks for call-log permission, whose grant is handled in
 * onRequestPermissionsResult.
 */
package com.privodex.principal;

import android.Manifest;
import android.app.AlertDialog;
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

public class GraficoActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbed);
        // The layout's toolbar becomes the action bar, so the home arrow enabled below reaches
        // onOptionsItemSelected.
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ChartPagerAdapter chartPagerAdapter = new ChartPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.container);
        viewPager.setAdapter(chartPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Only an outdated history triggers the dialer check and import; with an up-to-date
        // history, a non-default dialer just gets a warning toast and the charts still open.
        if (!SalvarNoAparelho.isHistoricoAtualizado())
        {
            if (Common.isDefaultDialer(this))
                updateHistory();
            else
                startActivityForResult(Common.getDefaultDialerIntent(this), 1);
        }
        else if (!Common.isDefaultDialer(this))
            Toast.makeText(this, R.string.msg_not_default_dialer, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        // The up arrow closes the activity instead of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissions and grantResults are parallel arrays; the migration runs only when the
        // call-log entry at the same index was granted, whatever the request code.
        for (int i = 0; i < permissions.length; i++)
        {
            if (Manifest.permission.READ_CALL_LOG.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                new ConsultaOperadora().migrarHistoricoAparelho(this, false, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including the user backing out of the default dialer
        // prompt, shows a toast and ends the activity, so the charts are not shown without the
        // import.
        if (resultCode == RESULT_OK)
            updateHistory();
        else
        {
            Toast.makeText(this, R.string.dialog_msg_config_default_dialer, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void updateHistory()
    {
        // With the permission already held, the migration runs at once; otherwise a dialog's
        // button requests both call-log and outgoing-call permissions under request code 1, and
        // the reply arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED)
            new ConsultaOperadora().migrarHistoricoAparelho(this, false, false);
        else
            new android.app.AlertDialog.Builder(this)
                    .setMessage(R.string.dialog_msg_request_his_log_permission)
                    .setPositiveButton(R.string.msg_request_permission, (dialog, which) ->
                    {
                        String[] permissions = new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS};
                        ActivityCompat.requestPermissions(this, permissions, 1);
                    })
                    .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating anything here, so the menu shows only the items the child
        // fragments add.
        return true;
    }

    /**
     * Creates each chart fragment on first request and keeps it in a field, so later calls for the
     * same position return the same instance; positions other than 0 and 1 yield null.
     */
    private class ChartPagerAdapter extends FragmentPagerAdapter
    {
        private final int SECTION_DAY = 0;
        private final int SECTION_WEEK = 1;

        private GraficoFragment mDayFragment;
        private GraficoFragment mWeekFragment;

        ChartPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            switch (position)
            {
                case SECTION_DAY:
                    if (mDayFragment == null)
                    {
                        mDayFragment = new GraficoFragment();
                        mDayFragment.setType(GraficoFragment.TYPE_DAY);
                    }

                    return mDayFragment;
                case SECTION_WEEK:
                    if (mWeekFragment == null)
                    {
                        mWeekFragment = new GraficoFragment();
                        mWeekFragment.setType(GraficoFragment.TYPE_WEEK);
                    }

                    return mWeekFragment;
            }

            return null;
        }

        @Override
        public int getCount()
        {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position)
            {
                case SECTION_DAY:
                    return getString(R.string.chart_section_day);
                case SECTION_WEEK:
                    return getString(R.string.chart_section_week);
            }

            return null;
        }
    }
}
