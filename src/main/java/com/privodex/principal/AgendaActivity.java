/*
 * Shows the contact agenda, choosing at creation between a tabbed layout whose pager holds phone
 * and IPBX lists and a plain layout holding one phone-list fragment. Both paths put AgendaFragment
 * instances into the container view, and setAction on each tells it which source to load. After
 * the layout is set, the activity may ask for READ_CONTACTS. Once that is granted, it runs the
 * operator migration of the external agenda if the stored first-query flag is set.
 */
package com.privodex.principal;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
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
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.privodex.tools.ConsultaOperadora;
import com.privodex.tools.SalvarNoAparelho;

public class AgendaActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean ativarIPBX = SalvarNoAparelho.isIPBXAtivado();
		// This one flag picks both the layout and the branch below, so the tabbed layout must
		// provide both the tabs and a ViewPager with id container.
		setContentView(ativarIPBX ? R.layout.activity_tabbed : R.layout.activity_agenda);

		setSupportActionBar(findViewById(R.id.toolbar));
		// The Up arrow enabled here is handled in onOptionsItemSelected, which finishes the
		// activity.
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (ativarIPBX) {
			ContactsPagerAdapter mContactsPagerAdapter = new ContactsPagerAdapter(getSupportFragmentManager());

			ViewPager mViewPager = findViewById(R.id.container);
			mViewPager.setAdapter(mContactsPagerAdapter);

			TabLayout tabLayout = findViewById(R.id.tabs);
			tabLayout.setupWithViewPager(mViewPager);
		}
		else {
			FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
			AgendaFragment fragment = new AgendaFragment();
			// AgendaFragment compares its action with this exact literal in fromPhone, so any
			// other string makes it load IPBX contacts.
			fragment.setAction("br.com.telein.discadortelein.LOAD_AGENDA_TELEFONE");
			fragTransaction.add(R.id.container, fragment, "agenda_telefone");
			fragTransaction.commit();
		}

		//Validate READ_CONTACTS permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS))
		{
			// The request is made only through this dialog, which appears only when the permission
			// is missing and a rationale is due; in any other case nothing is requested here.
			new AlertDialog.Builder(this)
					.setMessage(R.string.dialog_msg_request_contact_read_permission)
					.setPositiveButton(R.string.msg_request_permission, (dialogInterface, i) -> {
						final String[] permissions = new String[]{ Manifest.permission.READ_CONTACTS };
						// Request code 1 is not checked in onRequestPermissionsResult, which only
						// reads the first grant result.
						ActivityCompat.requestPermissions(AgendaActivity.this, permissions, 1);
					})
					.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything leaves the menu empty, so the home action is
		// the only item that reaches onOptionsItemSelected.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// The migration runs only after a grant and only while the first-query flag is set;
			// the toast comes first so the user sees why work starts.
			if (SalvarNoAparelho.isPrimeiraVezConsultaAgenda()) {
				Toast.makeText(this, R.string.msg_update_operators, Toast.LENGTH_SHORT).show();
				new ConsultaOperadora().migrarAgendaExterna(this);
			}
		}
	}

	/**
	 * Keeps one AgendaFragment per section, so repeated getItem calls for a position return the
	 * same instance; positions other than 0 and 1 yield null. The page count depends on a separate
	 * IPBX setting and a non-empty IPBX user id, so with the setting on but an empty id only the
	 * phone tab appears.
	 */
	private class ContactsPagerAdapter extends FragmentPagerAdapter {
		private final int SECTION_TELEFONE = 0, SECTION_IPBX = 1;
		private AgendaFragment mTelefoneFragment, mIPBXFragment;

		ContactsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
				case SECTION_TELEFONE:
					if (mTelefoneFragment == null) {
						mTelefoneFragment = new AgendaFragment();
						mTelefoneFragment.setAction("br.com.telein.discadortelein.LOAD_AGENDA_TELEFONE");
					}
					fragment = mTelefoneFragment;
					break;

				case SECTION_IPBX:
					if (mIPBXFragment == null) {
						mIPBXFragment = new AgendaFragment();
						mIPBXFragment.setAction("br.com.telein.discadortelein.LOAD_AGENDA_IPBX");
					}
					fragment = mIPBXFragment;
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return SalvarNoAparelho.isAtivarIPBX()
					&& !TextUtils.isEmpty(SalvarNoAparelho.getUserIPBXId()) ? 2 : 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			CharSequence title = null;
			switch (position) {
				case SECTION_TELEFONE:
					title = getString(R.string.agenda_section_telefone);
					break;
				case SECTION_IPBX:
					title = getString(R.string.agenda_section_ipbx);
					break;
			}
			return title;
		}
	}
}
