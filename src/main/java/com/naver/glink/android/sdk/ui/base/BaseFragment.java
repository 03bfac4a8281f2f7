package com.naver.glink.android.sdk.ui.base;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkState;
import com.naver.glink.android.sdk.api.Response;

/**
 * A screen of the SDK: it hears the event bus while it is resumed, and shows errors in its
 * layout's error view; a tap on the error tries again with reload().
 */
public class BaseFragment extends ListFragment {
    private TextView errorView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every layout of a subclass must hold R.id.error, or setting its listener fails.
        errorView = (TextView) view.findViewById(R.id.error);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error is hidden first, so a new failure of reload() can show it again.
                hideError();
                reload();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment is on the bus only between onResume and onPause, so events posted at other
        // times never reach it.
        SdkState.bus().register(this);
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause(), matching the single register in onResume.
        SdkState.bus().unregister(this);
        super.onPause();
    }

    public void postEvent(Object event) {
        SdkState.bus().post(event);
    }

    /** Shows the server's message, or a generic one when the answer holds none. */
    public void showError(Response response) {
        showError(Response.getErrorMessage(getActivity(), response));
    }

    public void showError(int messageId) {
        showError(getString(messageId));
    }

    private void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    public void hideError() {
        errorView.setVisibility(View.GONE);
    }

    /**
     * Here this only hides the error view.
     */
    public void showContent() {
        hideError();
    }

    /** Loads the cafe and what the screen shows; the screens that need the cafe override it. */
    public void loadCafe() {
    }

    /**
     * A tap on the error view ends up here.
     */
    public void reload() {
        loadCafe();
    }
}
