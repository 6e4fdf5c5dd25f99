/*
 * Presents a server-driven Screen as a list of buttons the user picks from during an EMV card
 * interaction, and reports the outcome on the CoreState event bus. The Screen arrives as a
 * fragment argument that is injected in onCreate. onCreateView then chooses a layout by feature
 * flag, looks up the views, and fills the action-bar title, the list, and the info and cancel
 * texts from the Screen. Picking a row posts a SELECTION event carrying that button's directive,
 * and the cancel button posts a CANCEL event. Both then trigger the activity's back navigation.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.EmvUserActionEvent;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.ui.Adapters.ApplicationAdapter;
import com.fenvevo.merchant.util.FeatureUtils;

import icepick.Icepick;

@FragmentWithArgs
public class ApplicationSelectionFragment extends CheckoutFragment {

    /**
     * Set from the fragment arguments by injectArguments in onCreate, so it is null until onCreate
     * has run.
     */
    @Arg
    Screen mScreenData;

    private ListView mApplicationList;
    private Button mCancel;

    public static ApplicationSelectionFragment newInstance(@NonNull Screen screen) {
        return ApplicationSelectionFragmentBuilder.newApplicationSelectionFragment(screen);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        // Must run before onCreateView, which reads mScreenData for the title, the list and the
        // texts.
        ApplicationSelectionFragmentBuilder.injectArguments(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The flag chooses between the new and legacy layouts; both must define every id looked up
        // below.
        boolean newEnabled = FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0");
        View v = inflater.inflate(newEnabled
                ? R.layout.fragment_aplication_selection
                : R.layout.fragment_aplication_selection_legacy, container, false);

        mCancel = v.findViewById(R.id.button_cancel);
        mApplicationList = v.findViewById(R.id.applications_list);
        // This field is declared further down but must be assigned here, before fillListWithData
        // uses it.
        mEmptyListNotice = v.findViewById(R.id.empty_list_notice);

        fillFragmentTitle();
        fillListWithData();
        fillSupplementaryInfo(v);
        return v;
    }

    private TextView mEmptyListNotice;

    /**
     * The host must be an AppCompatActivity with a support action bar; otherwise the cast or the
     * setTitle call throws.
     */
    private void fillFragmentTitle() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mScreenData.getTitle());
    }

    private void fillListWithData() {
        ApplicationAdapter adapter = new ApplicationAdapter(getActivity(), mScreenData.getButtons());
        mApplicationList.setAdapter(adapter);
        // The notice is hidden only when the adapter has at least one item; for an empty list it
        // keeps the visibility the layout gives it.
        if (!adapter.isEmpty()) {
            mEmptyListNotice.setVisibility(View.GONE);
        }
        setListeners();
    }

    private void setListeners() {
        mApplicationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is built from the Screen's ButtonData list, so the row item casts
                // back to the button whose directive goes out with the selection.
                ButtonData applicationButton = (ButtonData) mApplicationList.getItemAtPosition(
                        position);
                CoreState.getBus().post(
                        new EmvUserActionEvent(EmvUserActionEvent.UserAction.SELECTION).setDirective(
                                applicationButton.getDirective()));
                // Back navigation happens only after the event has been posted.
                getActivity().onBackPressed();
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoreState.getBus().post(
                        new EmvUserActionEvent(EmvUserActionEvent.UserAction.CANCEL));
                getActivity().onBackPressed();
            }
        });
    }

    private void fillSupplementaryInfo(View v) {
        TextView infoText = v.findViewById(R.id.info_panel_text);
        // Both texts come from the Screen's supplementary info, under the keys info_text and
        // cancel_button_text.
        infoText.setText(mScreenData.getSuppInfo("info_text", String.class));
        mCancel.setText(mScreenData.getSuppInfo("cancel_button_text", String.class));
    }

    @Override
    public String getTitle() {
        // Returns null until the arguments are injected; CheckoutFragment.onResume then leaves the
        // title as it is.
        if (mScreenData != null) {
            return mScreenData.getTitle();
        }
        return null;
    }

}
