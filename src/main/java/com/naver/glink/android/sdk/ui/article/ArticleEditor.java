package com.naver.glink.android.sdk.ui.article;

import android.app.Fragment;
import android.content.DialogInterface;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.ui.Dialogs;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.ui.write.WriteFragment;

/**
 * The writer's actions on an article: editing it in the write screen, and deleting it.
 */
public class ArticleEditor {

    /**
     * The write screen opens over the article screen, which stays resumed and so hears the
     * WriteFinishedEvent; back closes it.
     */
    public static void edit(Fragment fragment, int articleId) {
        // Added, not replaced, so the article screen keeps its view and state under the write
        // screen.
        fragment.getFragmentManager().beginTransaction()
                .add(android.R.id.content, WriteFragment.newInstance(articleId))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Called with false it asks first; confirmed, it deletes the article and goes back.
     */
    public static void delete(final Fragment fragment, final int articleId, boolean confirmed) {
        if (!confirmed) {
            Dialogs.showConfirm(fragment.getFragmentManager(), fragment.getString(R.string.delete_confirm_message),
                    new Dialogs.OnConfirmListener() {
                        @Override
                        public void onConfirm(DialogInterface dialog, int which) {
                            // Called again with true, so the confirmed path skips the dialog.
                            delete(fragment, articleId, true);
                        }
                    });
            return;
        }
        GRequests.deleteArticleRequest(articleId).execute(fragment.getActivity(), new RequestListener<Responses.SuccessResponse>() {
            @Override
            public void onSuccess(Responses.SuccessResponse response) {
                // The screen is left only after the delete succeeds.
                TabNavigator.back();
            }

            @Override
            public void onFailure(Responses.SuccessResponse response, VolleyError error) {
                // On failure the article screen stays and the reason is shown.
                Toast.makeText(fragment.getActivity(), Response.getErrorMessage(fragment.getActivity(), response),
                        Toast.LENGTH_LONG).show();
            }
        });
    }
}
