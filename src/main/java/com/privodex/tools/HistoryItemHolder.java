/*
 * Caches a history-group row's child views in its tag; HistoryGroupAdapter fills only those its
 * history type uses.
 */
package com.privodex.tools;

import android.widget.ImageView;
import android.widget.TextView;

final class HistoryItemHolder {
	ImageView fotoImageView;
	TextView lookupKeyTextView;
	TextView nomeTextView;
	TextView dataTextView;
	ImageView operadoraImageView;
	TextView numeroTextview;
	ImageView[] tipoLigacaoImageView;
	TextView duracaoTextview;
}
