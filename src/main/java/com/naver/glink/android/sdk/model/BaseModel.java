package com.naver.glink.android.sdk.model;

import com.google.gson.Gson;

/**
 * A model that travels as JSON, for example in a fragment's arguments.
 */
public class BaseModel {

    public String toJsonString() {
        // Gson writes the subclass's fields too; null fields are left out by default.
        return new Gson().toJson(this);
    }
}
