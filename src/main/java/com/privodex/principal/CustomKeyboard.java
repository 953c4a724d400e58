/*
 * Replaces the system soft keyboard with an on-screen KeyboardView for the host activity's
 * registered EditText fields. registerEditText wires focus, click and touch listeners that call
 * showCustomKeyboard or hideCustomKeyboard. Each show first reads two device settings and may swap
 * the icon and code of keys 7 and 15. Key presses reach mOnKeyboardActionListener, which edits the
 * focused field's text or hands the field to PrincipalActivity or ConsultaOperadora. The host must
 * be a PrincipalActivity for the save and call keys to work, since the listener casts it.
 */
package com.privodex.principal;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.privodex.tools.ConsultaOperadora;
import com.privodex.tools.SalvarNoAparelho;

public class CustomKeyboard {

    /**
     * Action codes sit in the 55001 to 55006 range, which onKey matches before its default case;
     * any other key code is inserted as the character with that value.
     */
    private final static int CODE_REMOVE    = 55001;
    private final static int CODE_SAVE      = 55002;
    private final static int CODE_CALL      = 55003;
    private final static int CODE_CALL_IPBX = 55004;
    private final static int CODE_CHAT      = 55005;
    private final static int CODE_CALLTHRU  = 55006;

    private Activity mHostActivity;
    private KeyboardView mKeyboardView;

    /**
     * Holds which of the four layouts (0 to 3) keys 7 and 15 currently show, so showCustomKeyboard
     * only rewrites them when the settings change. It starts at 0, so a first show that computes
     * state 0 leaves those keys as the layout resource defines them.
     */
    private int keyBoardState = 0;

    /**
     * Inflates the keyboard from layoutId into the view with viewId, turns off key previews and
     * sets the window's soft input mode to always hidden so the system keyboard stays closed.
     */
    public CustomKeyboard(Activity host, int viewId, int layoutId) {
        mHostActivity = host;
        mKeyboardView = mHostActivity.findViewById(viewId);
        mKeyboardView.setKeyboard(new Keyboard(mHostActivity, layoutId));
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
        mHostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public boolean isCustomKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    private Drawable getIcKeyBoardCallthru() {
        return ContextCompat.getDrawable(mKeyboardView.getContext(), R.drawable.ic_keyboard_call_callthru);
    }

    private Drawable getIcKeyBoardCallback() {
        return ContextCompat.getDrawable(mKeyboardView.getContext(), R.drawable.ic_keyboard_call_ipbx);
    }

    private Drawable getIcKeyBoardChat() {
        return ContextCompat.getDrawable(mKeyboardView.getContext(), R.drawable.ic_action_chat);
    }

    private Drawable getIcKeyBoardSalvar() {
        return ContextCompat.getDrawable(mKeyboardView.getContext(), R.drawable.ic_keyboard_save);
    }

    /**
     * Chooses a state from the callthru and callback settings: callback only gives 0, both give 1,
     * callthru only gives 2, neither gives 3. For example, with both enabled, key 7 becomes the
     * callthru key and key 15 the IPBX call key.
     */
    private void showCustomKeyboard(View v) {
        boolean enableCallthru = SalvarNoAparelho.isEnableCallthru();
        boolean enableCallback = SalvarNoAparelho.isAtivarIPBX();

        int state;
        if (enableCallback && !enableCallthru) {
            state = 0;
        } else if (enableCallback) {
            state = 1;
        } else if (enableCallthru) {
            state = 2;
        } else {
            state = 3;
        }

        if (state != keyBoardState) {
            // Keys are fetched by fixed position in the layout's key list, so indices 15 and 7
            // must match the layout resource.
            Keyboard.Key callIPBXKey = mKeyboardView.getKeyboard().getKeys().get(15);
            Keyboard.Key saveKey = mKeyboardView.getKeyboard().getKeys().get(7);

            switch (state) {
                case 0:
                    saveKey.icon = getIcKeyBoardSalvar();
                    saveKey.codes = new int[]{CODE_SAVE};
                    callIPBXKey.icon = getIcKeyBoardCallback();
                    callIPBXKey.codes = new int[]{CODE_CALL_IPBX};
                    break;
                case 1:
                    saveKey.icon = getIcKeyBoardCallthru();
                    saveKey.codes = new int[]{CODE_CALLTHRU};
                    callIPBXKey.icon = getIcKeyBoardCallback();
                    callIPBXKey.codes = new int[]{CODE_CALL_IPBX};
                    break;
                case 2:
                    saveKey.icon = getIcKeyBoardCallthru();
                    saveKey.codes = new int[]{CODE_CALLTHRU};
                    callIPBXKey.icon = getIcKeyBoardSalvar();
                    callIPBXKey.codes = new int[]{CODE_SAVE};
                    break;
                case 3:
                    saveKey.icon = getIcKeyBoardSalvar();
                    saveKey.codes = new int[]{CODE_SAVE};
                    callIPBXKey.icon = getIcKeyBoardChat();
                    callIPBXKey.codes = new int[]{CODE_CHAT};
                    break;
            }
            keyBoardState = state;

            // The two changed keys are invalidated, and the drawing cache and layer are rebuilt so
            // the new icons are drawn.
            mKeyboardView.invalidateKey(7);
            mKeyboardView.invalidateKey(15);
            mKeyboardView.buildDrawingCache(true);
            mKeyboardView.destroyDrawingCache();
            mKeyboardView.buildLayer();
        }

        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        // v is null-checked before its window token is used to close any system keyboard that may
        // be open.
        if (v != null)
            ((InputMethodManager) mHostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void hideCustomKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }

    /**
     * Only the focus, click and touch listeners set here make a field open this keyboard, so each
     * field must be registered after the view is inflated.
     */
    public void registerEditText(int resId) {
        EditText edittext = mHostActivity.findViewById(resId);
        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCustomKeyboard(v);
                } else {
                    hideCustomKeyboard();
                }
            }
        });
        edittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomKeyboard(v);
            }
        });
        edittext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The input type is briefly set to TYPE_NULL while the field handles the touch, so
                // the touch still moves the cursor but does not bring up the system keyboard; the
                // original type is then restored and the event is consumed.
                EditText edittext = (EditText) v;
                int inType = edittext.getInputType();
                edittext.setInputType(InputType.TYPE_NULL);
                edittext.onTouchEvent(event);
                edittext.setInputType(inType);
                return true;
            }
        });
        // Adds the no-suggestions flag while keeping the field's other input type flags.
        edittext.setInputType(edittext.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // Only a focused view whose class is exactly EditText is handled; any other focus, or
            // none, makes the key press do nothing.
            View focusCurrent = mHostActivity.getWindow().getCurrentFocus();
            if (focusCurrent == null || focusCurrent.getClass() != EditText.class) return;
            EditText edittext = (EditText) focusCurrent;
            Editable editable = edittext.getText();
            int start = edittext.getSelectionStart();
            switch (primaryCode) {
                case CODE_REMOVE:
                    // Deletes the one character before the cursor; at position 0 nothing is
                    // removed.
                    if (editable != null && start > 0) editable.delete(start - 1, start);
                    break;
                case CODE_SAVE:
                    // An empty field stops the save action before PrincipalActivity is called.
                    if (edittext.getText().toString().equals("")) return;
                    ((PrincipalActivity) mHostActivity).doActionSalvar(edittext, mHostActivity);
                    break;
                case CODE_CALL:
                    ((PrincipalActivity) mHostActivity).doActionCall(edittext, mHostActivity);
                    break;
                case CODE_CALL_IPBX:
                    ((PrincipalActivity) mHostActivity).doActionCallIPBX(edittext, mHostActivity);
                    break;
                case CODE_CHAT:
                    ConsultaOperadora co = new ConsultaOperadora(mHostActivity);
                    // Removes every non-digit, so "(11) 9876-5432" is sent as "1198765432".
                    String numero = edittext.getText().toString().replaceAll("[^\\d]", "");
                    co.telaEnviarSms(numero);
                    break;
                case CODE_CALLTHRU:
                    ((PrincipalActivity) mHostActivity).doActionCallThrough(edittext, mHostActivity);
                    break;
                default:
                    // Inserts the key code as a character at the selection start; code 49, for
                    // example, inserts "1".
                    editable.insert(start, Character.toString((char) primaryCode));
                    break;
            }
        }

        @Override
        public void onPress(int i) {
        }

        @Override
        public void onRelease(int i) {
        }

        @Override
        public void onText(CharSequence charSequence) {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeUp() {
        }

    };
}
