/*
 * Shows one member's nickname, fetched from the server when the view is created. The member id
 * travels in the fragment's arguments, so it survives re-creation of the fragment. A null id asks
 * for the signed-in member. On failure, the nickname view shows the error message in place of a
 * name.
 */
package com.naver.glink.android.sdk.ui.profile;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;

/**
 * A member's profile: the nickname of the given member, or of the signed-in one.
 */
public class ProfileFragment extends Fragment {
    /**
     * Argument key; newInstance writes it and onViewCreated reads it back.
     */
    private static final String ARG_MEMBER_ID = "com.naver.glink.ARG_MEMBER_ID";

    /** memberId null shows the signed-in member. */
    public static ProfileFragment newInstance(String memberId) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MEMBER_ID, memberId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final TextView nickname = (TextView) view.findViewById(R.id.nickname);
        // A null stored by newInstance comes back as null here, which picks memberRequest below.
        String memberId = getArguments().getString(ARG_MEMBER_ID);
        (memberId == null ? GRequests.memberRequest() : GRequests.otherMemberRequest(memberId))
                .execute(getActivity(), new RequestListener<Responses.MemberResponse>() {
                    @Override
                    public void onSuccess(Responses.MemberResponse response) {
                        nickname.setText(response.nickname);
                    }

                    @Override
                    public void onFailure(Responses.MemberResponse response, VolleyError error) {
                        // The error text replaces the nickname, so the screen shows why no name
                        // came.
                        nickname.setText(Response.getErrorMessage(nickname.getContext(), response));
                    }
                });
    }
}
