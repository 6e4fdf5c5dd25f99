/*
 * onCreateView builds the whole page in code, in screen order, and records each input field with
 * its EditText in two parallel lists. A button click validates those inputs when the button asks
 * for it and collects the non-empty trimmed values by field ref. It may ask for confirmation in a
 * dialog, then passes the values to onButtonChosen before the directive is posted on the CoreState
 * bus. Subclasses are created through withScreen and may override onButtonChosen or use addText
 * and mContent for views of their own.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.events.ShowCheckoutScreenEvent;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Confirmation;
import com.fenvevo.merchant.serverdriven.model.Field;
import com.fenvevo.merchant.serverdriven.model.FieldSet;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.Section;
import com.fenvevo.merchant.serverdriven.model.Validation;
import com.fenvevo.merchant.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A checkout page that shows its server {@link Screen} as it comes: texts, the input fields of its
 * sections and its buttons. The chosen button's directive goes to the checkout host as a
 * {@link ShowCheckoutScreenEvent}; the values typed in go with the order to the checkout request.
 */
public abstract class ServerScreenFragment extends CheckoutFragment {

    /**
     * Bundle key under which withScreen stores the Screen and onCreate reads it back.
     */
    private static final String ARG_SCREEN_DATA = "screenData";

    /**
     * Read from the arguments in onCreate; null before that, which getTitle allows for.
     */
    protected Screen mScreenData;
    /**
     * Vertical column that every add method appends to; each onCreateView replaces it.
     */
    protected LinearLayout mContent;
    /**
     * Parallel lists: the field at index i is edited by the input at index i. addField is the only
     * method appending to them, and it appends to both, so validateInputs and collectInputs can
     * pair them by index.
     */
    private final List<Field> mFields = new ArrayList<>();
    private final List<EditText> mInputs = new ArrayList<>();

    /**
     * Generic so the caller gets back the same subclass type it passed in; the new arguments
     * replace any set before.
     */
    static <F extends ServerScreenFragment> F withScreen(F fragment, Screen screen) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_SCREEN_DATA, screen);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Screen must be set through withScreen before onCreate; without arguments,
        // getArguments() is null and this throws.
        mScreenData = (Screen) getArguments().getSerializable(ARG_SCREEN_DATA);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The scroll view lets pages with many fields scroll; its single child is the content
        // column.
        ScrollView scrollView = new ScrollView(getContext());
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        int padding = ViewUtils.convertDpToPx(getContext(), 16);
        mContent.setPadding(padding, padding, padding, padding);
        scrollView.addView(mContent);

        // A view rebuilt after returning from the back stack would otherwise append a second copy
        // of every field to the old lists and break the index pairing.
        mFields.clear();
        mInputs.clear();
        // Subtitle, text and message come first; addText skips each one that is empty.
        addText(mScreenData.getSubtitle(), 18);
        addText(mScreenData.getText(), 16);
        addText(mScreenData.getMessage(), 16);
        for (Section section : mScreenData.getSections()) {
            // Hidden sections add neither views nor fields, so their inputs are neither validated
            // nor sent.
            if (!section.isHidden()) {
                addSection(section);
            }
        }
        // Screen-level buttons go below all sections, at the bottom of the page.
        addButtons(mScreenData.getButtons());
        return scrollView;
    }

    /**
     * Order within a section: title, text, plain fields, fieldset fields, section buttons, footer.
     */
    private void addSection(Section section) {
        addText(section.getTitle(), 18);
        addText(section.getText(), 16);
        for (Field field : section.getFields()) {
            addField(field);
        }
        FieldSet fieldSet = section.getFieldset();
        // A fieldset without a field map adds nothing.
        if (fieldSet != null && fieldSet.getFields() != null) {
            // With a display list, its order decides which fieldset fields appear and in what
            // order; display types without a field are skipped, and fields not named in the list
            // are left out.
            if (fieldSet.getDisplay() != null) {
                for (FieldSet.DisplayType displayType : fieldSet.getDisplay()) {
                    Field field = fieldSet.getField(displayType);
                    if (field != null) {
                        addField(field);
                    }
                }
            } else {
                // Without a display list, every field of the map is shown in the map's iteration
                // order.
                for (Field field : fieldSet.getFields().values()) {
                    addField(field);
                }
            }
        }
        // Section buttons are null-checked here; addButtons iterates its list without a check.
        if (section.getButtons() != null) {
            addButtons(section.getButtons());
        }
        addText(section.getFooter(), 14);
    }

    /**
     * Returns the added view so subclasses can style it, or null when the text is null or empty
     * and nothing was added.
     */
    protected TextView addText(String text, int sizeSp) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        TextView textView = new TextView(getContext());
        textView.setTextSize(sizeSp);
        textView.setText(text);
        // 4 dp above and below separates stacked texts.
        int vertical = ViewUtils.convertDpToPx(getContext(), 4);
        textView.setPadding(0, vertical, 0, vertical);
        mContent.addView(textView);
        return textView;
    }

    private void addField(Field field) {
        addText(field.getTitle(), 14);
        EditText input = new AppCompatEditText(getContext());
        input.setHint(field.getPlaceholderText());
        // The keyboard type gives the InputType bits; if no class bits are set, the text class is
        // added. For example, TYPE_TEXT_FLAG_CAP_WORDS alone (0x2000) masks to 0 with
        // TYPE_MASK_CLASS (0x0f) and becomes 0x2001, text with capitalized words.
        int inputType = field.getKeyboardType().getType();
        if ((inputType & InputType.TYPE_MASK_CLASS) == 0) {
            inputType |= InputType.TYPE_CLASS_TEXT;
        }
        // setRawInputType changes only the content type the keyboard sees, without the key
        // listener setInputType installs; a numeric keyboard then does not restrict the field to
        // digits.
        if (field.getKeyboardType().isRawInput()) {
            input.setRawInputType(inputType);
        } else {
            input.setInputType(inputType);
        }
        // Masking is applied after the input type, because setInputType may replace the
        // transformation method.
        if (field.isMasked()) {
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // The default value pre-fills the input, so an untouched default is validated and sent
        // like typed text.
        input.setText(field.getDefaultValue());
        // Disabled inputs are still recorded; validation skips them, but collectInputs still sends
        // their value.
        input.setEnabled(!field.isDisabled());
        mContent.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mFields.add(field);
        mInputs.add(input);
    }

    /**
     * Each button is full width on its own row; a disabled button is shown but takes no clicks.
     */
    private void addButtons(List<ButtonData> buttons) {
        for (final ButtonData buttonData : buttons) {
            Button button = new AppCompatButton(getContext());
            button.setText(buttonData.getName());
            button.setEnabled(!buttonData.isDisabled());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClicked(buttonData);
                }
            });
            mContent.addView(button, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    private void onButtonClicked(final ButtonData button) {
        // Validation runs only for buttons that request it; a failure marks the fields and stops
        // here, so no dialog or directive follows.
        if (button.isApplyValidation() && !validateInputs()) {
            return;
        }
        // Values are read at click time, before any dialog, so the dialog's OK sends what the
        // fields held when the button was pressed.
        final Map<String, Object> inputs = collectInputs();
        Confirmation confirmation = button.getConfirmation();
        // The dialog appears only when the button has a confirmation and reports it as valid;
        // otherwise the choice goes through at once. Cancel only closes the dialog.
        if (confirmation != null && button.hasValidConfirmation()) {
            showDialog(new AlertDialog.Builder(getActivity())
                    .setTitle(confirmation.getNotification().getTitle())
                    .setMessage(confirmation.getNotification().getMessage())
                    .setPositiveButton(confirmation.getOkText(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            chooseButton(button, inputs);
                        }
                    })
                    .setNegativeButton(confirmation.getCancelText(), null)
                    .create());
        } else {
            chooseButton(button, inputs);
        }
    }

    private void chooseButton(ButtonData button, Map<String, Object> inputs) {
        // A button without a directive is logged and ignored: onButtonChosen is not called and no
        // values are stored.
        if (button.getDirective() == null) {
            Log.w("Button without directive: " + button.getRef());
            return;
        }
        // The hook runs before the event is posted, so the values reach the order before the host
        // receives the directive.
        onButtonChosen(button, inputs);
        CoreState.getBus().post(new ShowCheckoutScreenEvent(button.getDirective()));
    }

    /**
     * Called with the values typed in (by field ref) before the chosen button's directive goes to
     * the host; they are kept with the order for the checkout request.
     */
    protected void onButtonChosen(ButtonData button, Map<String, Object> inputs) {
        // An empty map is not passed on; for example, a page whose inputs are all blank adds
        // nothing to the order.
        if (!inputs.isEmpty()) {
            OrderModel.Instance().addPassThroughParams(inputs);
        }
    }

    /**
     * Every recorded input is checked without stopping at the first failure, so each invalid field
     * shows its error; the result is false if any check failed.
     */
    private boolean validateInputs() {
        boolean valid = true;
        for (int i = 0; i < mFields.size(); i++) {
            Validation validation = mFields.get(i).getValidation();
            EditText input = mInputs.get(i);
            String value = input.getText().toString().trim();
            // Skipped: fields without validation, disabled inputs, and empty inputs whose
            // validation marks them optional. Comparing with Boolean.TRUE makes a null isOptional
            // count as required.
            if (validation == null || !input.isEnabled()
                    || (value.isEmpty() && Boolean.TRUE.equals(validation.isOptional()))) {
                continue;
            }
            // An empty required value fails; a non-empty value fails only if a pattern is set and
            // the whole trimmed value does not match it. With pattern \d{4}, "1234" passes and
            // "12a4" fails.
            if (value.isEmpty() || (validation.getRegexPattern() != null
                    && !validation.getRegexPattern().matcher(value).matches())) {
                input.setError(validation.getErrorMessage());
                valid = false;
            }
        }
        return valid;
    }

    private Map<String, Object> collectInputs() {
        Map<String, Object> inputs = new HashMap<>();
        for (int i = 0; i < mFields.size(); i++) {
            String value = mInputs.get(i).getText().toString().trim();
            // Blank values and fields without a ref are left out; when two fields share a ref, the
            // later field's value wins.
            if (!value.isEmpty() && mFields.get(i).getRef() != null) {
                inputs.put(mFields.get(i).getRef(), value);
            }
        }
        return inputs;
    }

    @Override
    public String getTitle() {
        // Null before onCreate has read the Screen.
        return mScreenData != null ? mScreenData.getTitle() : null;
    }
}
