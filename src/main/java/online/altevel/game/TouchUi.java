package online.altevel.game;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

/**
 * Touch controls in a transparent layer over the game: key buttons in a
 * column inside the right edge of the game's picture, and a hidden input
 * that hands the soft keyboard's typing to the engine's text field. The
 * engine says what to show through {@link #menu} and {@link #keyboard}.
 */
final class TouchUi {

    // Names the soft keyboard in the engine's input trace.
    private static final String IME = "ime";

    private final Ozgur2Activity activity;
    private final float dp;
    private final Layer layer;
    private final TextView attack;
    private final TextView close;
    private final TextView reopen;
    private final Input input;

    /**
     * {left, top, right, bottom} of the game's picture in window pixels;
     * null until the engine says, and then the whole window counts.
     */
    private float[] picture;

    private int insetRight;

    private int insetBottom;

    private int imeBottom;

    /** Characters the engine's field still takes, until it calls keyboard() again. */
    private int remaining;

    /** Whether the field also takes Enter and Delete, which carry no character. */
    private boolean nullKey;

    TouchUi(Ozgur2Activity activity) {
        this.activity = activity;
        dp = activity.getResources().getDisplayMetrics().density;
        layer = new Layer(activity);
        attack = key(activity, "Saldır", KeyEvent.KEYCODE_SPACE, "attack");
        close = key(activity, "Kapat", KeyEvent.KEYCODE_ESCAPE, "close");
        reopen = button(activity, "Klavye");
        // The keyboard comes back for the field that still has focus; no key goes to the game.
        reopen.setOnClickListener(view -> showKeyboard());
        input = new Input(activity);
        layer.addView(input);
        activity.addContentView(layer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Keeps the buttons clear of the system bars, the cutout and the soft
     * keyboard, read as the login screen reads them.
     */
    void watchInsets(View game) {
        game.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = windowInsets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                insetRight = bars.right;
                insetBottom = bars.bottom;
                imeBottom = windowInsets.getInsets(WindowInsets.Type.ime()).bottom;
            } else {
                insetRight = windowInsets.getSystemWindowInsetRight();
                // The system-window bottom includes the keyboard; the stable inset caps the bar
                // part.
                insetBottom = Math.min(windowInsets.getSystemWindowInsetBottom(),
                        windowInsets.getStableInsetBottom());
                imeBottom = windowInsets.getSystemWindowInsetBottom();
            }
            layer.requestLayout();
            // A listener replaces the view's own inset handling, so that still runs; the insets
            // pass on unconsumed.
            view.onApplyWindowInsets(windowInsets);
            return windowInsets;
        });
    }

    /** The login cover hides the controls and the keyboard; without it the last menu() shows. */
    void loginChanged() {
        boolean covered = activity.loginCovering();
        if (covered) {
            hideKeyboard();
        }
        layer.setVisibility(covered ? View.GONE : View.VISIBLE);
    }

    void visual(float[] rect) {
        picture = rect;
        layer.requestLayout();
    }

    /**
     * What the game shows: attack during gameplay with no text field and no
     * window, close while a window is open, the keyboard button while a text
     * field has focus.
     */
    void menu(boolean gameplay, boolean typing, boolean window) {
        attack.setVisibility(gameplay && !typing && !window ? View.VISIBLE : View.GONE);
        close.setVisibility(window ? View.VISIBLE : View.GONE);
        reopen.setVisibility(typing ? View.VISIBLE : View.GONE);
    }

    /**
     * The engine's text field: it takes up to {@code characters} characters,
     * and with {@code nullKey} Enter and Delete too; 0 closes the keyboard.
     */
    void keyboard(int characters, boolean nullKey) {
        remaining = characters;
        this.nullKey = nullKey;
        if (characters > 0) {
            showKeyboard();
        } else {
            hideKeyboard();
        }
    }

    void destroy() {
        hideKeyboard();
        ViewGroup parent = (ViewGroup) layer.getParent();
        if (parent != null) {
            parent.removeView(layer);
        }
    }

    private void showKeyboard() {
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
        input.clearFocus();
    }

    /** One code point for the engine's field, while it takes more. */
    private void type(int codePoint) {
        if (remaining <= 0) {
            return;
        }
        remaining--;
        Ozgur2Activity.command(0, 0, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, codePoint, IME);
    }

    /** Enter or Delete, which reach the engine only when its field takes keys without a character. */
    private void typeKey(int keycode) {
        if (nullKey) {
            Ozgur2Activity.command(keycode, 0, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, IME);
        }
    }

    /**
     * A round button, hidden until menu() asks for it; gold when pressed so
     * a held key shows.
     */
    private TextView button(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        view.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        view.setGravity(Gravity.CENTER);
        view.setTextColor(new ColorStateList(new int[][]{
                {android.R.attr.state_pressed}, {}
        }, new int[]{
                LoginScreen.DARK_TEXT, LoginScreen.PARCHMENT
        }));
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, round(LoginScreen.GOLD));
        background.addState(new int[]{}, round(0x8C000000));
        view.setBackground(background);
        view.setVisibility(View.GONE);
        layer.addView(view);
        return view;
    }

    private GradientDrawable round(int fill) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(fill);
        drawable.setStroke(Math.max(1, Math.round(dp)), LoginScreen.GOLD);
        return drawable;
    }

    /**
     * A button that holds a game key: down when the finger lands, up when it
     * lifts or the touch is cancelled. The tag names it in the engine's
     * input trace.
     */
    private TextView key(Context context, String text, int keycode, String tag) {
        TextView view = button(context, text);
        view.setOnTouchListener((pressed, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                pressed.setPressed(true);
                Ozgur2Activity.command(keycode, 0, 1, 1, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, tag);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                pressed.setPressed(false);
                Ozgur2Activity.command(keycode, 0, 1, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, tag);
            }
            // Consumes the gesture, so its lift also arrives here and the game sees none of it.
            return true;
        });
        return view;
    }

    // ------------------------------------------------------------------
    //  The layer: transparent, full size; touches outside the buttons
    //  fall through to the game
    // ------------------------------------------------------------------
    private final class Layer extends ViewGroup {

        Layer(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthSpec),
                    MeasureSpec.getSize(heightSpec));
        }

        private void place(View view, int left, int top, int size) {
            view.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
            view.layout(left, top, left + size, top + size);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // A view of no size can't take focus, so the hidden input gets one pixel.
            place(input, 0, 0, 1);
            // The picture comes in window pixels; the layer may not start at the window's corner.
            int[] origin = new int[2];
            getLocationInWindow(origin);
            float w = right - left;
            float h = bottom - top;
            float edge = Math.min(picture == null ? w : picture[2] - origin[0], w - insetRight);
            float floor = Math.min(picture == null ? h : picture[3] - origin[1],
                    h - Math.max(insetBottom, imeBottom));
            int size = Math.round(64f * dp);
            float x = edge - 16f * dp - size;
            float y = floor - 16f * dp - size;
            // From the bottom up; a hidden button takes no room.
            for (View button : new View[]{attack, close, reopen}) {
                if (button.getVisibility() == GONE) {
                    continue;
                }
                place(button, Math.round(x), Math.round(y), size);
                y -= size + 12f * dp;
            }
        }
    }

    // ------------------------------------------------------------------
    //  The hidden input: it takes the soft keyboard, keeps no text and
    //  hands each character to the game as it comes
    // ------------------------------------------------------------------
    private final class Input extends View {

        Input(Context context) {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            return true;
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo info) {
            // Without suggestions and the fullscreen editor the keyboard commits each character
            // as it is typed.
            info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            info.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | EditorInfo.IME_FLAG_NO_FULLSCREEN;
            return new BaseInputConnection(this, false) {
                @Override
                public boolean commitText(CharSequence text, int newCursorPosition) {
                    // A code point each, so a letter outside the BMP arrives whole.
                    text.toString().codePoints().forEach(TouchUi.this::type);
                    return true;
                }

                @Override
                public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                    // The input keeps no text, so every delete reaches the engine's field.
                    typeKey(KeyEvent.KEYCODE_DEL);
                    return true;
                }

                @Override
                public boolean performEditorAction(int editorAction) {
                    typeKey(KeyEvent.KEYCODE_ENTER);
                    return true;
                }

                @Override
                public boolean sendKeyEvent(KeyEvent event) {
                    // Keyboards send Enter, and Delete on an empty input, as key events.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        int keycode = event.getKeyCode();
                        if (keycode == KeyEvent.KEYCODE_ENTER || keycode == KeyEvent.KEYCODE_DEL) {
                            typeKey(keycode);
                        } else if (event.getUnicodeChar() != 0) {
                            type(event.getUnicodeChar());
                        }
                    }
                    return true;
                }
            };
        }
    }
}
