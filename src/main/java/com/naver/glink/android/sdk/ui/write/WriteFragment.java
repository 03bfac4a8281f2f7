/*
 * Edits an existing article. On view creation it asks the server for the article's modify form,
 * fills subject and contents from it, and remembers the menu id. Save builds a WritingArticle from
 * the article id, that menu id and the current text, and sends it. On success the screen pops off
 * the back stack and a WriteFinishedEvent goes out on the SDK bus. A failure of either request
 * shows the error as a long toast and leaves the form as it was.
 */
package com.naver.glink.android.sdk.ui.write;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkState;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;

/**
 * Edits an article: the form fills from the server's modify form; saving posts a
 * WriteFinishedEvent and goes back.
 */
public class WriteFragment extends Fragment {
    private static final String ARG_ARTICLE_ID = "com.naver.glink.ARG_ARTICLE_ID";

    private EditText subject;
    private EditText contents;
    /**
     * Comes from the modify form and stays 0 until that answer arrives.
     */
    private int menuId;

    /**
     * Carries no data; listeners on the bus learn only that a save succeeded.
     */
    public static class WriteFinishedEvent {
    }

    public static WriteFragment newInstance(int articleId) {
        WriteFragment fragment = new WriteFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ARTICLE_ID, articleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_write, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        subject = (EditText) view.findViewById(R.id.subject);
        contents = (EditText) view.findViewById(R.id.contents);
        // Final so the listeners below can read it.
        final int articleId = getArguments().getInt(ARG_ARTICLE_ID);
        GRequests.modifyArticleRequest(articleId).execute(getActivity(), new RequestListener<Responses.WriteArticleResponse>() {
            @Override
            public void onSuccess(Responses.WriteArticleResponse response) {
                menuId = response.menuId;
                subject.setText(response.subject);
                contents.setText(response.contents);
            }

            @Override
            public void onFailure(Responses.WriteArticleResponse response, VolleyError error) {
                toast(response);
            }
        });
        view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the fields at tap time, so edits made after the form loaded are the ones
                // saved.
                save(new WritingArticle(articleId, menuId, subject.getText().toString(), contents.getText().toString()));
            }
        });
    }

    private void save(WritingArticle article) {
        GRequests.saveArticleRequest(article).execute(getActivity(), new RequestListener<Responses.SaveArticleResponse>() {
            @Override
            public void onSuccess(Responses.SaveArticleResponse response) {
                // Leaves the screen first, then posts the event.
                TabNavigator.back();
                SdkState.bus().post(new WriteFinishedEvent());
            }

            @Override
            public void onFailure(Responses.SaveArticleResponse response, VolleyError error) {
                toast(response);
            }
        });
    }

    private void toast(Response response) {
        Toast.makeText(getActivity(), Response.getErrorMessage(getActivity(), response), Toast.LENGTH_LONG).show();
    }
}
